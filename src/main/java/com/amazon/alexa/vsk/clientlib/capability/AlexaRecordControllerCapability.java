/*
 * Builds the record-control capability, which carries only an interface name and a version. The
 * Builder holds a version, and build throws IllegalArgumentException when none was set. With no
 * decorate override, the JSON form has just the type, interface and version keys.
 */
package com.amazon.alexa.vsk.clientlib.capability;

public class AlexaRecordControllerCapability extends AlexaVideoCapability {


    private AlexaRecordControllerCapability(String version) {
        super("Alexa.RecordController", version, null, null, null, null);
    }

    public static class Builder {
        private String version;
        private static final String VERSION_DEFAULT = "1.0";

        public Builder withVersion(String version) {
            this.version = version;
            return this;
        }

        /**
         * Sets "1.0". A withVersion call made afterwards overrides it, and the last call wins
         * either way.
         */
        public Builder withDefaults() {
            this.version = VERSION_DEFAULT;
            return this;
        }

        public AlexaRecordControllerCapability build() throws IllegalArgumentException {
            validateObject();
            return new AlexaRecordControllerCapability(version);
        }

        private void validateObject() throws IllegalArgumentException {
            if (version == null) {
                throw new IllegalArgumentException("A version must be provided to construct this object");
            }
        }
    }
}
