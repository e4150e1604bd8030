/*
 * Builds the playback-control capability. The Builder gathers a version and a list of supported
 * operations, and build rejects a missing version or an empty list. The built object lists the
 * operations under "supportedOperations" in its JSON form. The same list is handed to the base
 * class as its operations, so getCapabilityOperations and toString show it too.
 */
package com.amazon.alexa.vsk.clientlib.capability;

import com.amazon.alexa.vsk.clientlib.capability.operation.PlaybackControllerOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlexaPlaybackControllerCapability extends AlexaVideoCapability {

    private List<PlaybackControllerOperation> supportedOperations;

    private AlexaPlaybackControllerCapability(String version, List<PlaybackControllerOperation> supportedOperations) {
        super("Alexa.PlaybackController", version,
                "supportedOperations", supportedOperations, null, null);
        this.supportedOperations =  supportedOperations;
    }

    /**
     * Adds {"supportedOperations":[...]} beside the base keys, with each operation's getValue() in
     * list order.
     */
    @Override
    void decorate(JSONObject objectToDecorate) throws JSONException {
        JSONArray operationsArray = new JSONArray();
        for (PlaybackControllerOperation playbackControllerOperation: this.supportedOperations) {
            operationsArray.put(playbackControllerOperation.getValue());
        }
        objectToDecorate.put("supportedOperations", operationsArray);
    }


    public static class Builder {
        private String version;
        private List<PlaybackControllerOperation> supportedOperations;
        private static final String VERSION_DEFAULT = "1.0";

        public Builder withVersion(String version) {
            this.version = version;
            return this;
        }



        public Builder withSupportedOperations(List<PlaybackControllerOperation> supportedOperations) {
            // Copies into a new ArrayList, so the builder holds its own list. A null argument
            // throws NullPointerException.
            this.supportedOperations = new ArrayList<>();
            this.supportedOperations.addAll(supportedOperations);
            return this;
        }

        public Builder withDefaults() {
            this.version = VERSION_DEFAULT;
            // Declares every enum constant. Whichever of this method and withSupportedOperations
            // runs last decides the list.
            this.supportedOperations = Arrays.asList(PlaybackControllerOperation.values());
            return this;
        }

        public AlexaPlaybackControllerCapability build() throws IllegalArgumentException {
            validateObject();
            return new AlexaPlaybackControllerCapability( version, supportedOperations);
        }

        private void validateObject() throws IllegalArgumentException {
            if (version == null) {
                throw new IllegalArgumentException("A version must be provided to construct this object");
            }
            // Runs after the version check, so a builder missing both a version and operations
            // reports only the version.
            if (supportedOperations == null || supportedOperations.size() == 0) {
                throw new IllegalArgumentException("At least one operation must be provided to construct this object");
            }
        }

    }
}
