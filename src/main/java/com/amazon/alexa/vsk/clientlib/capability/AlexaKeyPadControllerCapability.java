/*
 * Builds the keypad capability. The Builder gathers a version and a list of key operations and
 * rejects a missing version or an empty key list. The built object writes the keys into its JSON
 * form. The same list also reaches the base class as its operations, with "keys" as the operations
 * key name.
 */
package com.amazon.alexa.vsk.clientlib.capability;

import com.amazon.alexa.vsk.clientlib.capability.operation.KeyPadControllerOperation;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlexaKeyPadControllerCapability extends AlexaVideoCapability {

    private List<KeyPadControllerOperation> keys;
    private static final String API_NAME = "keys";

    private AlexaKeyPadControllerCapability( String version, List<KeyPadControllerOperation> keys) {
        super("Alexa.KeypadController", version, API_NAME, keys, null, null);
        this.keys = keys;
    }

    /**
     * Adds a "keys" array holding each operation's getValue() in list order, next to the type,
     * interface and version keys that the base class has already written.
     */
    @Override
    void decorate(JSONObject objectToDecorate) throws JSONException {
        JSONArray keyArray = new JSONArray();
        for (KeyPadControllerOperation keyOperation: keys) {
            keyArray.put(keyOperation.getValue());
        }
        objectToDecorate.put(API_NAME,keyArray);
    }


    public static class Builder {
        private String version;
        private static final String VERSION_DEFAULT = "3";
        private List<KeyPadControllerOperation> keys;

        public Builder withVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder withDefaults() {
            this.version = VERSION_DEFAULT;
            // Arrays.asList gives a fixed-size list over every enum constant, so by default all
            // keys are declared.
            this.keys = Arrays.asList(KeyPadControllerOperation.values());
            return this;
        }

        public Builder withKeys(List<KeyPadControllerOperation> keys) {
            // Stores the caller's list itself, not a copy, so edits made to it before build are
            // seen. A later withDefaults call replaces it.
            this.keys = keys;
            return this;
        }

        public AlexaKeyPadControllerCapability build() throws IllegalArgumentException {
            validateObject();
            return new AlexaKeyPadControllerCapability(version, keys);
        }

        private void validateObject() throws IllegalArgumentException {
            if (version == null) {
                throw new IllegalArgumentException("A version must be provided to construct this object");
            }
            if (keys == null || keys.size() == 0) {
                throw new IllegalArgumentException("At last one supported key must be declared to construct this object");
            }
        }

    }
}
