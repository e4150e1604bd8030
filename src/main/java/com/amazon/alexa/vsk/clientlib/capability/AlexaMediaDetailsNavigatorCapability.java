/*
 * Builds the media-details navigation capability. The Builder collects a version and a list of
 * entity-type configurations, and build validates them. The built object nests the entity types
 * under a "configurations" key in its JSON form. The list reaches the base class as its
 * configurations, with "configurations" as the key name and no operations or properties.
 */
package com.amazon.alexa.vsk.clientlib.capability;

import com.amazon.alexa.vsk.clientlib.capability.configuration.MediaDetailsNavigatorConfiguration;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlexaMediaDetailsNavigatorCapability extends AlexaVideoCapability {

    private List<MediaDetailsNavigatorConfiguration> entityTypes;

    private AlexaMediaDetailsNavigatorCapability(String version, List<MediaDetailsNavigatorConfiguration> entityTypes) {
        super("Alexa.MediaDetailsNavigator", version,
                "configurations", null, null, entityTypes);
        this.entityTypes = entityTypes;
    }


    /**
     * Writes {"configurations":{"entityTypes":[...]}}, with each configuration's getValue() in
     * list order. The array sits one level inside an object, not directly on the capability
     * object.
     */
    @Override
    void decorate(JSONObject objectToDecorate) throws JSONException {
        JSONArray entityArray = new JSONArray();
        for (MediaDetailsNavigatorConfiguration configuration: entityTypes) {
            entityArray.put(configuration.getValue());
        }
        JSONObject entityTypesObj = new JSONObject();
        entityTypesObj.put("entityTypes", entityArray);
        objectToDecorate.put("configurations",entityTypesObj );
    }

    public static class Builder {
        private String version;
        private List<MediaDetailsNavigatorConfiguration> entityTypes;
        private static final String VERSION_DEFAULT = "3.0";

        public Builder withVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder withDefaults() {
            this.version = VERSION_DEFAULT;
            // The default declares every enum constant through a fixed-size list.
            this.entityTypes = Arrays.asList(MediaDetailsNavigatorConfiguration.values());
            return this;
        }

        public Builder withEntityTypes(List<MediaDetailsNavigatorConfiguration> entityTypes) {
            // Keeps the caller's list without copying, so changes made to it before build are
            // seen.
            this.entityTypes = entityTypes;
            return this;
        }

        public AlexaMediaDetailsNavigatorCapability build() throws IllegalArgumentException {
            validateObject();
            return new AlexaMediaDetailsNavigatorCapability(version, entityTypes);
        }

        private void validateObject() throws IllegalArgumentException {
            if (version == null) {
                throw new IllegalArgumentException("A version must be provided to construct this object");
            }
            // Rejects both an unset list and an empty one. This check runs only after the version
            // check has passed.
            if (entityTypes == null || entityTypes.size() == 0) {
                throw new IllegalArgumentException("At least one entityType must be provided to construct this object");
            }
        }

    }
}
