/*
 * init only writes one info log line; no monitoring agent is started and nothing else is done.
 */
package com.vallenex.android.third_party.dynatrace;

import com.vallenex.android.utils.ItvLog;

/**
 * Starts the application-monitoring agent of a build that ships one. This build ships none (no
 * registry serves it), so there is nothing to start and the app is not monitored.
 */
public class DynatraceInitializerImpl {

    public void init() {
        ItvLog.i("DynatraceInitializer", "No application-monitoring agent in this build");
    }
}
