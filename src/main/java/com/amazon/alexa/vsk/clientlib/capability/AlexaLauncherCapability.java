/*
 * Builds the launcher capability, whose JSON form depends on its version. With version "3.1", the
 * Builder requires catalog and target settings, and decorate writes a properties block and a
 * configuration block from them. With any other version, build uses the public constructor, which
 * leaves both collections empty, and decorate adds nothing beyond the base keys. Validation runs
 * inside build before either constructor is chosen.
 */
package com.amazon.alexa.vsk.clientlib.capability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlexaLauncherCapability extends AlexaVideoCapability {

    /**
     * Catalog source ids; each one becomes one object in the configuration's catalogs array.
     */
    private List<String> catalogs;
    /**
     * Maps each target name to its identifier; each entry becomes one object in the
     * configuration's targets array.
     */
    private Map<String, String> targets;

    private AlexaLauncherCapability(String version, List<String> catalogs, Map<String, String> targets) {
        super("Alexa.Launcher", version, null, null, null, null);
        this.catalogs = catalogs;
        this.targets = targets;
    }

    /**
     * Public path that leaves catalogs and targets empty. decorate() never reads them unless the
     * version is "3.1".
     */
    public AlexaLauncherCapability(String version) {
        super("Alexa.Launcher", version, null, null, null, null);
        this.catalogs = new ArrayList<>();
        this.targets = new HashMap<>();
    }

    private static final String CATALOGS_KEY = "catalogs";
    private static final String SOURCEID_KEY = "sourceId";
    private static final String IDENTIFIER_KEY = "identifier";
    private static final String SUPPORTED_PROPERTY_KEY = "target";
    private static final String TARGETS_KEY = "targets";

    @Override
    void decorate(JSONObject objectToDecorate) throws JSONException {
        // Compares against the exact string "3.1", so a value such as "3.10" skips all output. The
        // version must be non-null here, or equals throws NullPointerException.
        if (getVersion().equals("3.1")) {
            //properties
            JSONObject propertiesObject = new JSONObject();
            // Declares a single supported property named "target", giving
            // {"supported":[{"name":"target"}]} under "properties".
            JSONArray supportedArray = new JSONArray();
            JSONObject supportedObject = new JSONObject();
            supportedObject.put("name", SUPPORTED_PROPERTY_KEY);
            supportedArray.put(supportedObject);
            propertiesObject.put("supported", supportedArray);
            objectToDecorate.put("properties", propertiesObject);

            //configuration
            JSONObject configObject = new JSONObject();

            //catalog
            JSONArray catalogArray = new JSONArray();
            // For catalogs ["a","b"], this yields [{"sourceId":"a"},{"sourceId":"b"}] in list
            // order.
            for (String catalog: catalogs) {
                JSONObject catalogObject = new JSONObject();
                catalogObject.put(SOURCEID_KEY, catalog);
                catalogArray.put(catalogObject);
            }
            configObject.put(CATALOGS_KEY, catalogArray);

            //target
            JSONArray targetArray = new JSONArray();
            // Follows HashMap key order, which is unspecified, so the order of the target objects
            // in the array can differ between runs. Each object carries "name" and "identifier".
            for (String name: targets.keySet()) {
                JSONObject targetObject = new JSONObject();
                targetObject.put("name", name);
                targetObject.put(IDENTIFIER_KEY, targets.get(name));
                targetArray.put(targetObject);
            }
            configObject.put(TARGETS_KEY, targetArray);
            objectToDecorate.put("configuration", configObject);
        }
    }


    public static class Builder {
        private String version;
        private List<String> catalogs;
        private Map<String, String> targets;
        private static final String VERSION_DEFAULT = "3.1";

        public Builder withVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder withCatalogs(List<String> catalogs) {
            // Copies the list so the builder keeps its own. A null argument throws
            // NullPointerException from addAll.
            this.catalogs = new ArrayList<>();
            this.catalogs.addAll(catalogs);
            return this;
        }

        public Builder withTargets(Map<String, String> targets) {
            // Copies every entry into a new HashMap, so the builder does not share the caller's
            // map. A null map fails at keySet().
            this.targets = new HashMap<>();
            for (String target: targets.keySet()) {
                this.targets.put(target, targets.get(target));
            }
            return this;
        }

        public Builder withDefaults() {
            this.version = VERSION_DEFAULT;
            return this;
        }

        public AlexaLauncherCapability build() throws IllegalArgumentException {
            validateObject();
            // Only the "3.1" path keeps the gathered catalogs and targets. Other versions drop
            // them, even if they were set.
            if (version.equals("3.1")) {
                return new AlexaLauncherCapability(version, catalogs, targets);
            } else {
                return new AlexaLauncherCapability(version);
            }
        }

        private void validateObject() throws IllegalArgumentException {
            if (version == null) {
                throw new IllegalArgumentException("A version must be provided to construct this object");
            }
            // For "3.1", both collections must have been set, and at least one must be non-empty.
            // Catalogs ["a"] with an empty target map pass; two empty collections throw.
            if (version.equals("3.1")) {
                if (catalogs == null || targets == null) {
                    throw new IllegalArgumentException("Both catalog and target configurations must be present to construct this object");
                }
                if (catalogs.size() == 0 && targets.size() == 0) {
                    throw new IllegalArgumentException("At least one target or catalog must be provided to construct this object");
                }
            }
        }

    }
}
