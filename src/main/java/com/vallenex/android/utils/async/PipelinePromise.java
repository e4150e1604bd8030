package com.vallenex.android.utils.async;

import com.vallenex.android.utils.ItvLog;

import java.util.concurrent.Callable;

 /**
 * PipelinePromise is special kind of Promise which holds a single Pipeline task and can reprioritize the
 * task (in case if it is {@link java.util.concurrent.PriorityBlockingQueue}) or cancel a task if it is
 * not already executed
 */
public class PipelinePromise<T> extends Promise<T> {

    private static final String TAG = "PipelinePromise";

    private Pipeline pipeline;

    protected Pipeline.Task task;

    public PipelinePromise(Pipeline pipeline, Callable<Promise<T>> artifice) {
        super(artifice);
        this.pipeline = pipeline;
    }

    @Override
    protected synchronized void request(Pipeline.Priority urgency) {
        // Lower ordinal means more urgent, so this only ever raises maxPriority.
        if (urgency.compareTo(maxPriority) < 0) {
            maxPriority = urgency;
            internalCallback.poke(urgency); // force task reordering if possible
        }
        boolean sendTask = false;
        // Only the first request enqueues; later requests can at most cause a higher-priority
        // resubmission.
        if (status == Status.PENDING) {
            sendTask = true;
            status = Status.RUNNING;
        }
        if (sendTask) {
            doRequest(urgency);
        } else if (status == Status.RUNNING && urgency.compareTo(task.getPriority()) < 0) {
            // resubmit with the higher priority if the queued task can still be cancelled
            ItvLog.d(TAG, "Trying to cancel task");
            // Passing false means a running task is not interrupted; cancel only succeeds while
            // the task is still queued, and then a new Task with the higher priority replaces it.
            if (task.cancel(false)) {
                ItvLog.i(TAG, "Task cancelled!");
                doRequest(urgency);
            }
        }
    }

    @Override
    protected void doRequest(Pipeline.Priority urgency) {
        task = new Pipeline.Task(Promise.upcast(producer), internalCallback, urgency);
        task.setTag(tag);
        pipeline.submit(task);
    }

    @Override
    public synchronized void forgetResult(final Amnesia mode) {
        // A task in flight is kept so it can still be cancelled.
        if (status != Status.RUNNING) {
            if (mode == Amnesia.FULL || (mode == Amnesia.FAILURES_ONLY && !isFullfilled())) {
                task = null;
            }
        }
        super.forgetResult(mode);
    }

    @Override
    protected void doCancel() {
        Pipeline.Task task = this.task;
        if (task != null) {
            task.cancel(true);
        }
    }

}
