/*
 * Holds what delayed work scheduling needs: the GreedyScheduler that receives work, the
 * RunnableScheduler that runs delayed tasks, and a map of pending runnables keyed by string, which
 * starts empty.
 */
package app.worker;

import java.util.HashMap;
import java.util.Map;

import androidx.work.RunnableScheduler;
import androidx.work.impl.background.greedy.GreedyScheduler;

import androidx.work.Logger;

public class DelayedWorkTracker {
	public static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");
	public final GreedyScheduler scheduler;
	public final RunnableScheduler executor;
	public final Map<String, Runnable> pendingRunnables;

	public DelayedWorkTracker(GreedyScheduler scheduler, RunnableScheduler executor) {
		this.scheduler = scheduler;
		this.executor = executor;
		this.pendingRunnables = new HashMap<>();
	}

}
