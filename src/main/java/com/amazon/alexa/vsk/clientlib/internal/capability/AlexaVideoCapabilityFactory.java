package com.amazon.alexa.vsk.clientlib.internal.capability;

import com.amazon.alexa.vsk.clientlib.capability.AlexaChannelControllerCapability;
import com.amazon.alexa.vsk.clientlib.capability.AlexaKeyPadControllerCapability;
import com.amazon.alexa.vsk.clientlib.capability.AlexaLauncherCapability;
import com.amazon.alexa.vsk.clientlib.capability.AlexaMediaDetailsNavigatorCapability;
import com.amazon.alexa.vsk.clientlib.capability.AlexaPlaybackControllerCapability;
import com.amazon.alexa.vsk.clientlib.capability.AlexaRecordControllerCapability;
import com.amazon.alexa.vsk.clientlib.capability.AlexaRemoteVideoPlayerCapability;
import com.amazon.alexa.vsk.clientlib.capability.AlexaSeekControllerCapability;
import com.amazon.alexa.vsk.clientlib.capability.AlexaVideoCapability;
import com.amazon.alexa.vsk.clientlib.capability.AlexaVideoRecorderCapability;
import com.amazon.alexa.vsk.clientlib.capability.configuration.MediaDetailsNavigatorConfiguration;
import com.amazon.alexa.vsk.clientlib.capability.operation.CapabilityOperation;
import com.amazon.alexa.vsk.clientlib.capability.operation.KeyPadControllerOperation;
import com.amazon.alexa.vsk.clientlib.capability.operation.PlaybackControllerOperation;
import com.amazon.alexa.vsk.clientlib.capability.operation.UIControllerOperation;
import com.amazon.alexa.vsk.clientlib.capability.property.SupportedProperty;
import com.amazon.alexa.vsk.clientlib.capability.property.UIControllerSupportedProperty;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Factory which helps bind the logic for creating {@link AlexaVideoCapability} instances
 * from capability names.
 */
public class AlexaVideoCapabilityFactory {

    // Capability versions that differ from the default version.
    private static final Map<String, String> CAPABILITY_VERSIONS = new HashMap<>();

    static {
        // Only names listed here get a non-default version, and the lookup is exact-case. Every
        // other name gets CAPABILITY_DEFAULT_VERSION.
        CAPABILITY_VERSIONS.put("Alexa.KeypadController", "3");
        CAPABILITY_VERSIONS.put("Alexa.UIController", "3.0");
        CAPABILITY_VERSIONS.put("Alexa.MediaDetailsNavigator", "3.0");
    }

    private static final String CAPABILITY_DEFAULT_VERSION = "1.0";

    /**
     * Provides an {@link AlexaVideoCapability} instance for the given capability name
     *
     * @param capabilityName Capability namespace of the capability
     * @return An {@link AlexaVideoCapability} instance for the capability name, null if not supported
     */
    public AlexaVideoCapability getVideoCapability(String capabilityName) {

        // The returned version is discarded, so this call has no effect on the capability built
        // below.
        getCapabilityVersion(capabilityName);

        // Matching here is exact and case-sensitive, unlike the private helpers below which use
        // equalsIgnoreCase. A null name throws NullPointerException from the switch rather than
        // returning null.
        switch (capabilityName) {
            case "Alexa.PlaybackController":
                return new AlexaPlaybackControllerCapability.Builder().withDefaults().build();
            case "Alexa.KeypadController":
                return new AlexaKeyPadControllerCapability.Builder().withDefaults().build();
            case "Alexa.ChannelController":
                return new AlexaChannelControllerCapability.Builder().withDefaults().build();
            case "Alexa.RecordController":
                return new AlexaRecordControllerCapability.Builder().withDefaults().build();
            case "Alexa.SeekController":
                return new AlexaSeekControllerCapability.Builder().withDefaults().build();
            case "Alexa.VideoRecorder":
                return new AlexaVideoRecorderCapability.Builder().withDefaults().build();
            case "Alexa.RemoteVideoPlayer":
                return new AlexaRemoteVideoPlayerCapability.Builder().withDefaults().build();
            case "Alexa.Launcher":
                // Launcher is the only capability built with an explicit version instead of the
                // builder defaults.
                return new AlexaLauncherCapability.Builder().withVersion("1.0").build();
            case "Alexa.MediaDetailsNavigator":
                return new AlexaMediaDetailsNavigatorCapability.Builder().withDefaults().build();
            // Any unlisted name, including "Alexa.UIController", yields null even though it has a
            // version entry and operation lists.
            default:
                return null;
        }
    }

    /**
     * This method returns a list of {@link CapabilityOperation}
     * for the given capability name. If a list could not be determined,
     * null is returned.
     *
     * @param capabilityName the name of the capability.
     * @return A list of capability operations or null.
     */
    private List<? extends CapabilityOperation> getCapabilityOperations(String capabilityName) {

        // Each list is a fixed-size view over the enum's values array, so callers cannot add or
        // remove items.
        if ("Alexa.PlaybackController".equalsIgnoreCase(capabilityName)) {
            return Arrays.asList(PlaybackControllerOperation.values());
        } else if ("Alexa.KeypadController".equalsIgnoreCase(capabilityName)) {
            return Arrays.asList(KeyPadControllerOperation.values());
        } else if ("Alexa.UIController".equalsIgnoreCase(capabilityName)) {
            return Arrays.asList(UIControllerOperation.values());
        }

        return null;
    }

    /**
     * This method returns a list of {@link SupportedProperty}
     * for the given capability name. If a list could not be determined,
     * null is returned.
     *
     * @param capabilityName the name of the capability.
     * @return A list of supported properties or null.
     */
    private List<? extends SupportedProperty> getSupportedProperties(String capabilityName) {

        if ("Alexa.UIController".equalsIgnoreCase(capabilityName)) {
            return Arrays.asList(UIControllerSupportedProperty.values());
        }

        return null;
    }

    /**
     * This method returns a list of {@link MediaDetailsNavigatorConfiguration}
     * for the given capability name. If a list could not be determined,
     * null is returned.
     *
     * @param capabilityName the name of the capability.
     * @return A list of supported configurations or null.
     */
    private List<? extends MediaDetailsNavigatorConfiguration> getMediaDetailsNavigatorConfiguration(String capabilityName) {

        if ("Alexa.MediaDetailsNavigator".equalsIgnoreCase(capabilityName)) {
            return Arrays.asList(MediaDetailsNavigatorConfiguration.values());
        }

        return null;
    }

    /**
     * Returns "1.0" for any name not in CAPABILITY_VERSIONS. A null name also gets "1.0", because
     * HashMap accepts null keys.
     */
    String getCapabilityVersion(String capabilityName) {
        if (CAPABILITY_VERSIONS.containsKey(capabilityName)) {
            return CAPABILITY_VERSIONS.get(capabilityName);
        } else {
            return CAPABILITY_DEFAULT_VERSION;
        }
    }
}
