package com.vallenex.android.third_party.loggly;

/** Sends the app's error reports to the log collection service. */
public interface LogglyClient {

    /** Queues the report; it is sent in the background, and lost if sending fails. */
    void send(LogglyModel model);

    /** whether the URL is the collection service's own (its failures are not reported to it) */
    boolean isOwnUrl(String url);
}
