package com.bitmovin.player.common

import android.os.Handler
import android.os.Looper

/**
 * Utility class for executing a Runnable on the main thread.
 */
internal object MainThreadExecutor {
    /**
     * Executes the given Runnable on the main thread.
     * If the current thread is the main thread, execute the Runnable directly.
     * Otherwise, post the Runnable to the main thread's message queue for later execution.
     *
     * @param mainHandler The Handler associated with the main thread. This is used to post
     *                     the Runnable to the main thread's message queue if the current thread
     *                     is not the main thread. Passing null will cause the method to do nothing
     *                     if the current thread is not the main thread.
     * @param runnable The Runnable to be executed on the main thread. Passing null will cause
     *                 the method to do nothing.
     */
    fun runOnMainThread(mainHandler: Handler?, runnable: Runnable?) {
        // A null runnable is ignored, even on the main thread.
        if (runnable == null) return

        // On the main thread the runnable runs synchronously, before this call returns, not queued
        // behind pending messages.
        if (isMainThread()) {
            runnable.run()
        } else {
            // With a null handler off the main thread, the runnable is silently dropped.
            mainHandler?.post(runnable)
        }
    }

    /**
     * Checks whether the current thread is the main thread.
     *
     * @return true if the current thread is the main thread, false otherwise.
     */
    private fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
}
