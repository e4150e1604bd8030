/*
 * Builds the UI-control capability. The Builder collects a version, a list of operations and a
 * list of supported properties, and build requires all three to be set and non-empty. The built
 * object writes both lists into its JSON form. Operations go to the base class under the key name
 * "supportedOperations", and properties go as its supported properties.
 */
package com.amazon.alexa.vsk.clientlib.capability;

import com.amazon.alexa.vsk.clientlib.capability.operation.UIControllerOperation;
import com.amazon.alexa.vsk.clientlib.capability.property.UIControllerSupportedProperty;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlexaUIControllerCapability extends AlexaVideoCapability {

    private List<UIControllerOperation> operations;
    private List<UIControllerSupportedProperty> properties;

    private AlexaUIControllerCapability(String version, List<UIControllerOperation> operations, List<UIControllerSupportedProperty> properties) {
        super("Alexa.UIController", version, "supportedOperations", operations, properties, null);
        this.operations = operations;
        this.properties = properties;
    }

    /**
     * Produces {"supportedOperations":[...],"properties":{"supported":[{"name":...},...]}}.
     * Operations use getValue() and properties use getName(), each in list order.
     */
    @Override
    void decorate(JSONObject objectToDecorate) throws JSONException {
        JSONArray operationsArray = new JSONArray();
        for (UIControllerOperation operation: operations) {
            operationsArray.put(operation.getValue());
        }
        objectToDecorate.put("supportedOperations", operationsArray);

        JSONArray propertyArray = new JSONArray();
        for (UIControllerSupportedProperty property: properties) {
            JSONObject propertyObject = new JSONObject();
            propertyObject.put("name", property.getName());
            propertyArray.put(propertyObject);
        }
        JSONObject property = new JSONObject();
        property.put("supported", propertyArray);
        objectToDecorate.put("properties", property);
    }


    public static class Builder {
        private String version;
        private List<UIControllerOperation> operations;
        private List<UIControllerSupportedProperty> properties;
        private static final String VERSION_DEFAULT = "3";

        public Builder withVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder withDefaults() {
            this.version = VERSION_DEFAULT;
            // Declares every operation constant and every property constant through fixed-size
            // lists.
            this.operations = Arrays.asList(UIControllerOperation.values());
            this.properties = Arrays.asList(UIControllerSupportedProperty.values());
            return this;
        }

        public Builder withOperations(List<UIControllerOperation> operations) {
            // Stores the caller's list itself, not a copy.
            this.operations = operations;
            return this;
        }

        public Builder withProperties(List<UIControllerSupportedProperty> properties) {
            // Also stored by reference. A later withDefaults call replaces both lists.
            this.properties = properties;
            return this;
        }

        public AlexaUIControllerCapability build() throws IllegalArgumentException {
            validateObject();
            return new AlexaUIControllerCapability( version, operations, properties);
        }

        /**
         * Checks run in the order version, operations, properties, so only the first failing check
         * is reported.
         */
        private void validateObject() throws IllegalArgumentException {
            if (version == null) {
                throw new IllegalArgumentException("A version must be provided to construct this object");
            }
            if (operations == null || operations.size() == 0) {
                throw new IllegalArgumentException("At least one supported operation must be provided to construct this object");

            }
            if (properties == null || properties.size() == 0) {
                throw new IllegalArgumentException("At least one supported property must be provided to construct this object");
            }
        }

    }
}
