/*
 * Builds the objects shared for background work: one HTTP communicator and three prioritized
 * pipelines whose worker counts are based on the processor count. The network pipeline gets twice
 * that count, the cpu pipeline gets the count itself, and the serial pipeline gets a single
 * worker.
 */
package com.vallenex.android;

import android.content.Context;

import com.vallenex.android.backoffice.EdgeUrlCommunicator;
import com.vallenex.android.offline.OfflineResponseCache;
import com.vallenex.android.utils.async.Pipeline;

import java.util.concurrent.TimeUnit;

public class Bus {
    private static final int DEFAULT_WORKERS = 3;
    public final EdgeUrlCommunicator http;
    public final Pipeline network;
    public final Pipeline serial;
    public final Pipeline cpu;

    public Bus(Context context,
               int globalTimeoutInSeconds,
               OfflineResponseCache fileCache) {
        // With 4 processors, for example, the network pipeline gets 8 workers and the cpu pipeline
        // gets 4.
        int workers = Runtime.getRuntime().availableProcessors();
        http = new EdgeUrlCommunicator(context, globalTimeoutInSeconds, fileCache);
        network = new Pipeline(
                "NET",
                new Pipeline.Options().setPrioritized(true).setWorkers(workers * 2));
        serial = new Pipeline(
                "SERIAL",
                new Pipeline.Options().setPrioritized(true).setWorkers(1));
        cpu = new Pipeline(
                "CPU",
                new Pipeline.Options().setPrioritized(true).setWorkers(workers));
    }

    /**
     * The cpu pipeline is shut down first with a 5 second timeout, then network and serial with 30
     * seconds each.
     */
    public void shutdown() {
        cpu.shutdown(5, TimeUnit.SECONDS);
        network.shutdown(30, TimeUnit.SECONDS);
        serial.shutdown(30, TimeUnit.SECONDS);
    }
}
