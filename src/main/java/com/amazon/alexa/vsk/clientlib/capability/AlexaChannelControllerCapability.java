/*
 * Defines the channel-control capability. A Builder collects a version and an optional list of
 * supported properties, checks that a version is set, and then calls the private constructor. That
 * constructor hands the properties to the base class as its supported properties. There is no
 * decorate override, so the JSON form holds only the type, interface and version keys.
 */
package com.amazon.alexa.vsk.clientlib.capability;

import com.amazon.alexa.vsk.clientlib.capability.property.ChannelControllerSupportedProperty;

import java.util.ArrayList;
import java.util.List;

public class AlexaChannelControllerCapability extends AlexaVideoCapability {

    private List<ChannelControllerSupportedProperty> properties;

    private AlexaChannelControllerCapability(String version, List<ChannelControllerSupportedProperty> properties) {
        super("Alexa.ChannelController", version, null, null, properties, null);
        this.properties = properties;
    }

    public static class Builder {
        private String version;
        private List<ChannelControllerSupportedProperty> properties;
        private static final String VERSION_DEFAULT = "1.0";

        public Builder withVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder withDefaults() {
            this.version = VERSION_DEFAULT;
            return this;
        }



        /**
         * Copies into a new list, so later changes to the caller's list do not reach the builder.
         * A null argument makes addAll throw NullPointerException.
         */
        public Builder withProperties(List<ChannelControllerSupportedProperty> properties) {
            this.properties = new ArrayList<>();
            this.properties.addAll(properties);
            return this;
        }

        /**
         * Properties are optional, so if withProperties was never called, null goes to the
         * constructor and getSupportedProperties returns null.
         */
        public AlexaChannelControllerCapability build() throws IllegalArgumentException {
            validateObject();
            return new AlexaChannelControllerCapability( version, properties);
        }

        private void validateObject() throws IllegalArgumentException {
            if (version == null) {
                throw new IllegalArgumentException("A version must be provided to construct this object");
            }
        }

    }
}
