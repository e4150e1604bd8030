/*
 * Lets an activity be told whether it is resuming because one of the app's own activities closed.
 */
package com.vallenex.android;

/** An activity told whether it resumes because another of the app's own activities closed. */
public interface MinervaActivity {
    void setResumingFromInAppActivity(boolean resumingFromInAppActivity);
}
