package app.worker;

import java.util.HashMap;
import java.util.Map;

import tasks.TaskExecutor;

import logging.Logger;

/**
 * Holds the scheduler and executor used for delayed work, plus pending runnables keyed by String.
 */
public class DelayedWorkTracker {
	public static final String TAG = Logger.logTag("DelayedWorkTracker");
	public final LocationRepository scheduler;
	public final TaskExecutor executor;
	public final Map<String, Runnable> pendingRunnables;

	public DelayedWorkTracker(LocationRepository scheduler, TaskExecutor executor) {
		this.scheduler = scheduler;
		this.executor = executor;
		this.pendingRunnables = new HashMap<>();
	}

}
