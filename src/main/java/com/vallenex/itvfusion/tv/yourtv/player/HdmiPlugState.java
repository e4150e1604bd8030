/*
 * Records whether playback was paused or stopped by an HDMI change; both flags stay set until
 * onPlugged clears them together.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

public class HdmiPlugState {
    private boolean pausedByHdmi;
    private boolean stoppedByHdmi;

    public void setPausedByHdmi() {
        this.pausedByHdmi = true;
    }

    public boolean isPausedByHdmi() {
        return pausedByHdmi;
    }


    public void stoppedByHdmi() {
        this.stoppedByHdmi = true;
    }

    public boolean isStoppedByHdmi() {
        return stoppedByHdmi;
    }

    public void onPlugged() {
        this.pausedByHdmi = false;
        this.stoppedByHdmi = false;
    }
}
