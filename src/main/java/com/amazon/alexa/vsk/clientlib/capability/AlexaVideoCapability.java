/*
 * Holds the data every capability shares and turns it into JSON. A subclass constructor passes an
 * interface name, a version, an optional key name and optional lists. getJSONRepresentation writes
 * the type, interface and version keys, then calls the decorate hook, which subclasses override to
 * add their own keys. The lists are kept for the getters and toString and are not read by the base
 * JSON step.
 */
package com.amazon.alexa.vsk.clientlib.capability;

import com.amazon.alexa.vsk.clientlib.capability.configuration.CapabilityConfiguration;
import com.amazon.alexa.vsk.clientlib.capability.operation.CapabilityOperation;
import com.amazon.alexa.vsk.clientlib.capability.property.SupportedProperty;
import com.amazon.alexa.vsk.clientlib.internal.androidLibHelpers.AlexaClientStringUtils;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AlexaVideoCapability {
    private String capabilityInterfaceName;
    private String version;
    private List<? extends CapabilityOperation> capabilityOperations;
    private List<? extends SupportedProperty> supportedProperties;
    /**
     * Key name a subclass reports for its list. It is stored and returned as is, and
     * getJSONRepresentation does not use it.
     */
    private String apiName;
    private List<? extends CapabilityConfiguration> capabilityConfigurations;


    /**
     * Package-private, so only classes in this package can subclass. No argument is checked here;
     * the nullness annotations are not enforced by this constructor.
     */
    AlexaVideoCapability( @Nonnull String capabilityInterfaceName,
                         @Nonnull String version,
                         @Nullable String apiName,
                         @Nullable List<? extends CapabilityOperation> capabilityOperations,
                         @Nullable List<? extends SupportedProperty> supportedProperties,
                         @Nullable List<? extends CapabilityConfiguration> capabilityConfigurations) {
        this.capabilityInterfaceName = capabilityInterfaceName;
        this.version = version;
        this.capabilityOperations = capabilityOperations;
        this.supportedProperties = supportedProperties;
        this.apiName = apiName;
        this.capabilityConfigurations = capabilityConfigurations;
    }


    /**
     *
     * @return capabilityConfiguration
     */
    public List<? extends CapabilityConfiguration> getCapabilityConfiguration() {
        // Returns the stored reference, or null when the subclass passed none.
        return capabilityConfigurations;
    }

    /**
     *
     * @return capability interface name
     */
    public String getCapabilityInterfaceName() {
        return capabilityInterfaceName;
    }

    /**
     *
     * @return version
     */
    public String getVersion() {
        return version;
    }

    /**
     *
     * @return capability operations
     */
    public List<? extends CapabilityOperation> getCapabilityOperations() {
        return this.capabilityOperations;
    }


    /**
     *
     * @return supported properties
     */
    public List<? extends SupportedProperty> getSupportedProperties() {
        return this.supportedProperties;
    }

    /**
     * Null and empty lists both become empty strings, and non-empty lists use their own toString.
     * The four parts are then passed to join with ":" as the separator.
     */
    @Override
    public String toString() {
        String operationsString = "";
        if (capabilityOperations != null && !capabilityOperations.isEmpty()) {
            operationsString = capabilityOperations.toString();
        }
        String supportedPropertiesString = "";
        if (supportedProperties != null && !supportedProperties.isEmpty()) {
            supportedPropertiesString = supportedProperties.toString();
        }
        return AlexaClientStringUtils.join(":", this.capabilityInterfaceName,
                this.version, operationsString, supportedPropertiesString);
    }

    /**
     *
     * @return api key name
     */
    public String getCapabilityOperationsAPIKeyName() {
        return this.apiName;
    }

    /**
     *
     * @return JSONRepresentation
     * @throws JSONException when building JsonObject from Capability.
     */
    public JSONObject getJSONRepresentation() throws JSONException {
        // The base keys go in first, and decorate runs after them. Because JSONObject.put replaces
        // an existing key, a subclass that writes "type", "interface" or "version" overrides the
        // base values.
        JSONObject jsonRepresentation = new JSONObject();
        jsonRepresentation.put("type", "AlexaInterface");
        jsonRepresentation.put("interface", this.capabilityInterfaceName);
        jsonRepresentation.put("version", this.version);
        decorate(jsonRepresentation);
        return jsonRepresentation;
    }

    /**
     *
     * @param objectToDecorate json to decorate
     * @throws JSONException when building json for capability.
     */
    void decorate(JSONObject objectToDecorate) throws JSONException { }

}
