/*
 * Adds an exec method that runs each task on AsyncTask's shared thread pool, so several tasks can
 * run at once.
 */
package com.vallenex.android;

import android.os.AsyncTask;

public abstract class ParallelTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    @SuppressWarnings("unchecked")
    public AsyncTask<Params, Progress, Result> exec(Params... params) {
        // Naming the executor bypasses the default serial executor that would run tasks one after
        // another.
        return this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
