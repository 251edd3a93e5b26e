/*
 * Wraps one of fifteen deferred actions in a single Runnable. Each constructor sets an integer
 * kind and stores two objects, and run() switches on kind, casts the objects back to the types
 * that constructor took, and performs that action. The actions cover billing setup and acknowledge
 * results, cancelling a slow future, finishing a job, asset-pack notification and extraction,
 * session release, intent forwarding, old-version cleanup, task listener delivery, provider wiring
 * and event dispatch. The only shared state is inside the objects passed in, and each case locks
 * those objects where it needs to. A case throws ClassCastException if its objects do not have the
 * types its constructor expects.
 */
package app.billing;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Bundle;

import app.callbacks.BillingCallbacks;
import app.callbacks.TaskCompleteListener;

import com.zalrelio.weatherxs.MainActivity;
import com.zalrelio.weatherxs.ShareAppFragment;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.internal.play_billing.zza;
import com.google.android.play.core.assetpacks.AssetPackState;

import java.io.File;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;

import components.ComponentRegistry;
import components.EmptyHandler;
import components.EmptyProviders;
import components.LazyProviderSet;
import components.OnceProvider;
import events.EventSubscriber;
import events.PublishedEvent;
import inject.ProviderHandler;
import inject.ValueProvider;
import packs.AssetPackService;
import packs.CleanupTask;
import packs.CompleteTask;
import packs.ExtractTask;
import packs.ExtractionException;
import packs.ExtractorLoop;
import packs.GeoidHash;
import packs.IntentRelay;
import packs.MergeTask;
import packs.PackCleaner;
import packs.PackStorage;
import packs.SessionEntry;
import packs.SessionStore;
import packs.VerifyTask;
import review.ReviewClient;
import tags.FailureTag;
import tags.SuccessTag;
import tasks.FailureListener;
import tasks.PendingTask;
import tasks.PendingTaskImpl;
import tasks.SuccessListener;
import tasks.TaskListenerHolder;

public final class BillingRunnable implements Runnable {

	/**
	 * Which field holds what depends on kind. Kinds 0, 1, 9, 10 and 11 put the receiver in target
	 * and the payload in argument. Every other kind does the reverse, so each case in run() reads
	 * the fields in its own order.
	 */
	public final Object target, argument;

	/**
	 * Constructors assign values 0 to 14. A value with no explicit case, including 14, falls to
	 * the event-dispatch default.
	 */
	public final int kind;

	/**
	 * Delivers the billing setup result to the state listener
	 */
	public BillingRunnable(BillingServiceConnection client, BillingResponse billingResult) {
		this.kind = 0;
		this.target = client;
		this.argument = billingResult;
	}

	/**
	 * Acknowledge purchase exception
	 */
	public BillingRunnable(QueryTask task, Exception e) {
		this.kind = 1;
		this.target = task;
		this.argument = e;
	}

	/**
	 * Timeout runnable
	 */
	public BillingRunnable(Future future, Runnable timeoutRunnable) {
		this.kind = 2;
		this.argument = future;
		this.target = timeoutRunnable;
	}

	/**
	 * Task completed listener
	 */
	public BillingRunnable(TaskListenerHolder task, PendingTask listener) {
		this.kind = 9;
		this.target = task;
		this.argument = listener;
	}

	/**
	 * Task success listener
	 */
	public BillingRunnable(TaskListenerHolder task, PendingTask result, SuccessTag listener) {
		this.kind = 11;
		this.target = task;
		this.argument = result;
	}

	/**
	 * Task failure listener
	 */
	public BillingRunnable(TaskListenerHolder task, PendingTask result, FailureTag listener) {
		this.kind = 10;
		this.target = task;
		this.argument = result;
	}

	/**
	 * Runs for kind 13.
	 */
	private void addResult() {
		LazyProviderSet set = (LazyProviderSet) argument;
		ValueProvider provider = (ValueProvider) target;
		int state = ComponentRegistry.state;
		// Locking on the set makes the null check and the add one step with respect to any other
		// code that locks the same set.
		synchronized (set) {
			if (set.values == null) {
				// While the set has no values list, the provider is kept unresolved in
				// pendingProviders. Once values exists, the provider is resolved at once with
				// get() and only its value is stored.
				set.pendingProviders.add(provider);
			} else {
				set.values.add(provider.get());
			}
		}
	}

	/**
	 * Runs for kind 11. It passes the task's result to the holder's listener only if a listener is
	 * set, and makes the call while holding the holder's lock.
	 */
	private final void deliverResult() {
		synchronized (((TaskListenerHolder) target).lock) {
			if ((SuccessListener) ((TaskListenerHolder) target).listener != null) {
				((SuccessListener) ((TaskListenerHolder) target).listener)
						.onSuccess(((PendingTask) argument).getResult());
			}
		}
	}

	/**
	 * Finishes the given job without rescheduling it.
	 */
	public BillingRunnable(JobInfoSchedulerService argument, JobParameters jobParameters) {
		kind = 3;
		this.argument = argument;
		this.target = jobParameters;
	}

	/**
	 * Notifies listeners of an asset pack state.
	 *
	 * @param assetPackState state of the asset pack.
	 */
	public BillingRunnable(AssetPackService assetPackStateUpdatedListener, AssetPackState assetPackState) {
		this.kind = 4;
		this.argument = assetPackStateUpdatedListener;
		this.target = assetPackState;
	}

	/**
	 * Runs the extractor loop if the session store accepts the bundle.
	 */
	public BillingRunnable(AssetPackService assetPackStateUpdatedListener, Bundle sizeInfo) {
		this.kind = 5;
		this.argument = assetPackStateUpdatedListener;
		this.target = sizeInfo;
	}

	/**
	 * Runs for kind 12. It installs the given provider as the delegate of a provider that is still
	 * empty.
	 */
	private void provideOnce() {
		OnceProvider arg = (OnceProvider) argument;
		ValueProvider res = (ValueProvider) target;
		int state = ComponentRegistry.state;
		// A second call finds the delegate already replaced and throws IllegalStateException
		// before touching the handler.
		if (arg.delegate != EmptyProviders.EMPTY) {
			throw new IllegalStateException("provide() can be called only once.");
		}
		final ProviderHandler prevListener;
		// The old handler is taken and cleared under the same lock that installs the delegate, so
		// code that locks the provider sees both changes together.
		synchronized (arg) {
			prevListener = arg.handler;
			arg.handler = null;
			arg.delegate = res;
		}
		// The replaced handler must be a non-null EmptyHandler. A null handler throws
		// NullPointerException and any other type throws ClassCastException, and in both cases the
		// delegate is already installed.
		Objects.requireNonNull((EmptyHandler) prevListener);
	}

	public BillingRunnable(OnceProvider provider, ValueProvider s) {
		this.kind = 12;
		this.argument = provider;
		this.target = s;
	}

	public BillingRunnable(LazyProviderSet addResult, ValueProvider s) {
		this.kind = 13;
		this.argument = addResult;
		this.target = s;
	}

	public BillingRunnable(Map.Entry entry, PublishedEvent event) {
		this.kind = 14;
		this.argument = entry;
		this.target = event;
	}

	/**
	 * Forwards an intent to the relay's handler
	 */
	public BillingRunnable(IntentRelay networkAccessState, Intent intent) {
		kind = 7;
		this.argument = networkAccessState;
		this.target = intent;
	}

	public BillingRunnable(SessionStore downloadPacket, SessionEntry entry) {
		kind = 6;
		this.argument = downloadPacket;
		this.target = entry;
	}

	/**
	 * Removes outdated versions of an asset pack
	 */
	public BillingRunnable(PackCleaner cleaner, CleanupTask task) {
		kind = 8;
		this.argument = cleaner;
		this.target = task;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0:
				// The listener is checked and called under the connection's lock, so code that
				// locks the same object cannot swap it between the check and the call. A null
				// listener drops the result.
				synchronized (((BillingServiceConnection) target).lock) {
					if (((BillingServiceConnection) target).listener != null) {
						((BillingServiceConnection) target).listener.onBillingSetupFinished((BillingResponse) argument);
					}
				}
				return;
			case 1: {
				// The prefix is exactly 32 characters, so the builder's capacity fits the message.
				// For example, a 20-character exception text gives a capacity of 52.
				String error = String.valueOf((Exception) argument);
				int length = error.length();
				zza.zzb("BillingClient",
						new StringBuilder(length + 32).append("Error acknowledge purchase; ex: ").append(error)
								.toString());
				BillingCallbacks callbacks = (BillingCallbacks) ((QueryTask) target).extra;
				BillingResponse result = BillingResults.REQUEST_FAILED;
				// The callbacks object must be non-null. The failure is still reported through the
				// static MainActivity.onAcknowledgeResult with REQUEST_FAILED, not through that
				// object.
				Objects.requireNonNull(callbacks);
				MainActivity.onAcknowledgeResult(result);
				return;
			}
			case 2:
				// The future is cancelled with interruption only while it is still running. If it
				// already finished or was cancelled, the timeout runnable is skipped as well.
				if (!((Future) argument).isDone() && !((Future) argument).isCancelled()) {
					((Future) argument).cancel(true);
					zza.zzb("BillingClient", "Async task is taking too long, cancel it!");
					Runnable timeoutRunnable = (Runnable) target;
					if (timeoutRunnable != null) {
						timeoutRunnable.run();
					}
				}
				return;
			case 3: {
				JobService service = (JobInfoSchedulerService) argument;
				JobParameters jobParameters = (JobParameters) target;
				int flag = JobInfoSchedulerService.e;
				// Passing false to jobFinished tells the JobService framework that the job does
				// not need to be rescheduled.
				service.jobFinished(jobParameters, false);
				return;
			}
			case 4:
				((AssetPackService) argument).notifyListeners((AssetPackState) target);
				return;
			case 5: {
				AssetPackService listener = (AssetPackService) argument;
				Bundle sessionState = (Bundle) target;
				SessionStore store = listener.sessionStore;
				// The extractor loop starts only when the session store's execute returns true for
				// this bundle. Otherwise the runnable does nothing.
				if ((Boolean) store.execute(new CityPreferenceChangeListener(store, sessionState, null))) {
					ExtractorLoop loop = listener.extractorLoop;
					Objects.requireNonNull(loop);
					TaggedLogger logger = ExtractorLoop.LOG;
					logger.log(3, "Run extractor loop", new Object[0]);
					// compareAndSet lets only one thread run the loop at a time. A caller that
					// loses the race logs and returns at once, leaving queued tasks to the thread
					// already looping.
					if (loop.running.compareAndSet(false, true)) {
						while (true) {
							GeoidHash task;
							try {
								// The queue is drained until next() returns null.
								task = loop.taskQueue.next();
							} catch (ExtractionException ex) {
								ExtractorLoop.LOG.log(6, "Error while getting next extraction task: %s",
										new Object[]{ex.getMessage()});
								// Failing to fetch a task ends the whole loop, not just one task.
								// The session is marked failed and reported only when the
								// exception carries a session id of zero or more.
								if (ex.sessionId >= 0) {
									loop.storeSupplier.get().markFailed(ex.sessionId);
									loop.reportFailure(ex.sessionId, ex);
								}
								task = null;
							}
							if (task == null) {
								break;
							}
							try {
								// Each task goes to the one handler that matches its runtime type.
								// A task of an unknown type is logged and skipped, and the loop
								// goes on.
								if (task instanceof ExtractTask) {
									loop.extractHandler.handle((ExtractTask) task);
									continue;
								}
								if (task instanceof VerifyTask) {
									loop.verifyHandler.handle((VerifyTask) task);
									continue;
								}
								if (task instanceof MergeTask) {
									loop.mergeHandler.handle((MergeTask) task);
									continue;
								}
								if (task instanceof CleanupTask) {
									loop.cleanupHandler.handle((CleanupTask) task);
									continue;
								}
								if (task instanceof CompleteTask) {
									loop.completeHandler.handle((CompleteTask) task);
									continue;
								}
								ExtractorLoop.LOG.log(6, "Unknown task type: %s", new Object[]{task.getClass().getName()});
							} catch (Exception e) {
								// A handler failure marks only that task's session failed and
								// reports it. The loop then continues with the next task.
								ExtractorLoop.LOG.log(6, "Error during extraction task: %s", new Object[]{e.getMessage()});
								loop.storeSupplier.get().markFailed(task.sessionId);
								loop.reportFailure(task.sessionId, e);
							}
						}
						// Clearing the flag after the queue is drained lets the next caller start
						// a new loop.
						loop.running.set(false);
						return;
					}
					logger.log(5, "runLoop already looping; return", new Object[0]);
				}
				return;
			}
			case 6:
				((SessionStore) argument).release(((SessionEntry) target).sessionId);
				return;
			case 7: {
				IntentRelay relay = (IntentRelay) argument;
				Intent intent = (Intent) target;
				relay.handler.onIntent(relay.context, intent);
				return;
			}
			case 8: {
				PackCleaner cleaner = (PackCleaner) argument;
				CleanupTask task = (CleanupTask) target;
				PackStorage storage = cleaner.storage;
				String packName = task.packName;
				int packVersion = task.packVersion;
				long fileVersion = task.fileVersion;
				// Only the current pack version and file version are kept. With packVersion 3 and
				// fileVersion 7, children named 1 and 2 are deleted and stale.tmp is kept. Inside
				// 3, every entry except 7 is deleted.
				File packDir = storage.getPackDir(packName);
				if (packDir.exists()) {
					// Names are compared as decimal strings, so a directory named 03 does not
					// match version 3 and is deleted.
					for (File versionDir : packDir.listFiles()) {
						if (!versionDir.getName().equals(String.valueOf(packVersion)) && !versionDir.getName().equals("stale.tmp")) {
							PackStorage.deleteRecursively(versionDir);
						} else if (versionDir.getName().equals(String.valueOf(packVersion))) {
							for (File file : versionDir.listFiles()) {
								if (!file.getName().equals(String.valueOf(fileVersion))) {
									PackStorage.deleteRecursively(file);
								}
							}
						}
					}
				}
				return;
			}
			case 9:
				// Runs only if the holder has a listener set. The listener's owner and arg are
				// passed with the finished task to ShareAppFragment.onReviewInfoReady.
				synchronized (((TaskListenerHolder) target).lock) {
					if ((TaskCompleteListener) ((TaskListenerHolder) target).listener != null) {
						TaskCompleteListener listener = (TaskCompleteListener) ((TaskListenerHolder) target).listener;
						PendingTask result = (PendingTask) argument;
						ShareAppFragment.onReviewInfoReady((ReviewClient) listener.owner, (ShareAppFragment) listener.arg, result);
					}
				}
				return;
			case 10:
				// Locks are taken holder first, then task. The exception is read under the task's
				// lock, and the listener is called while the holder's lock is still held.
				synchronized (((TaskListenerHolder) target).lock) {
					if ((FailureListener) ((TaskListenerHolder) target).listener != null) {
						FailureListener listener = (FailureListener) ((TaskListenerHolder) target).listener;
						PendingTaskImpl task = (PendingTaskImpl) (PendingTask) argument;
						Exception exception;
						synchronized (task.lock) {
							exception = task.exception;
						}
						listener.onFailure(exception);
					}
				}
				return;
			case 11:
				deliverResult();
				return;
			case 12:
				provideOnce();
				return;
			case 13:
				addResult();
				return;
			// Kind 14 and any unmatched kind land here. The entry's key must be an
			// EventSubscriber, and it receives the event.
			default: {
				Map.Entry entry = (Map.Entry) argument;
				PublishedEvent event = (PublishedEvent) target;
				((EventSubscriber) entry.getKey()).onEvent(event);
				return;
			}
		}
	}
}
