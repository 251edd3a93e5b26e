/*
 * A Runnable that logs the work id under the tracker's tag and then passes the stored WorkSpec to
 * the tracker's GreedyScheduler, so that a delayed task schedules one piece of work when it runs.
 */
package app.worker;

import androidx.work.impl.model.WorkSpec;

import androidx.work.Logger;

public class ScheduledWorkRunnable implements Runnable {
    public final DelayedWorkTracker tracker;
    public final WorkSpec workSpec;

    public ScheduledWorkRunnable(DelayedWorkTracker tracker, WorkSpec workSpec) {
        this.tracker = tracker;
        this.workSpec = workSpec;
    }

    @Override
    public void run() {
        Logger.get().debug(DelayedWorkTracker.TAG, String.format("Scheduling work %s", workSpec.id));
        tracker.scheduler.schedule(workSpec);
    }
}
