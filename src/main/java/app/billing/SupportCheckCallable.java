/*
 * Implements three Callable jobs, with kind choosing the job. Kind 0 runs the billing connection's
 * version probes and delivers OK or SETUP_FAILED to the connection. Kind 1 delegates to
 * DeferredTask.compute. Kind 2 reads a JSON cache file under the cache's lock and parses it into a
 * CacheEntry, returning null when the file is missing or malformed.
 */
package app.billing;

import com.google.android.gms.internal.play_billing.zza;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import cache.CacheEntry;
import cache.JsonFileCache;
import work.DeferredTask;

public final class SupportCheckCallable implements Callable {

	public final int kind;

	public final Object target;

	public SupportCheckCallable(BillingServiceConnection billing) {
		this.kind = 0;
		this.target = billing;
	}

	public SupportCheckCallable(DeferredTask task) {
		this.kind = 1;
		this.target = task;
	}

	public SupportCheckCallable(JsonFileCache cache) {
		this.kind = 2;
		this.target = cache;
	}

	@Override
	public Object call() throws IOException {
		switch (kind) {
			case 0:
				synchronized (((BillingServiceConnection) target).lock) {
					Objects.requireNonNull((BillingServiceConnection) target);
				}
				int responseCode = 3;
				try {
					String targetPackageName = ((BillingServiceConnection) target).client.e.getPackageName();
					// Counts down from 16 and stops at the first version where the "subs" probe
					// returns 0. If no version from 16 to 3 succeeds, i becomes 0, so both flags
					// set from i below are false. For example, success at 9 makes both true.
					int i = 16;
					// Probe the highest API version that supports subscriptions
					while (true) {
						if (i < 3) {
							i = 0;
							break;
						}
						responseCode = ((BillingServiceConnection) target).client.f.zza(i, targetPackageName, "subs");
						if (responseCode == 0) {
							break;
						}
						i--;
					}
					((BillingServiceConnection) target).client.i = i >= 5;
					((BillingServiceConnection) target).client.h = i >= 3;
					if (i < 3) {
						zza.zza("BillingClient", "In-app billing API does not support subscription on this device.");
					}
					// The "inapp" probe also counts down from 16. j is written only when a probe
					// succeeds, so it keeps its earlier value if none does. This loop's last
					// response code overwrites the subscription result, so the setup outcome
					// depends only on the in-app probe.
					i = 16;
					// Probe the highest API version that supports in-app purchases
					while (true) {
						if (i < 3) {
							break;
						}

						responseCode = ((BillingServiceConnection) target).client.f.zza(i, targetPackageName, "inapp");
						if (responseCode == 0) {
							((BillingServiceConnection) target).client.j = i;
							break;
						}
						i--;
					}
					((BillingServiceConnection) target).client.p = ((BillingServiceConnection) target).client.j >= 16;
					((BillingServiceConnection) target).client.o = ((BillingServiceConnection) target).client.j >= 15;
					((BillingServiceConnection) target).client.n = ((BillingServiceConnection) target).client.j >= 14;
					((BillingServiceConnection) target).client.m = ((BillingServiceConnection) target).client.j >= 10;
					((BillingServiceConnection) target).client.l = ((BillingServiceConnection) target).client.j >= 9;
					((BillingServiceConnection) target).client.k = ((BillingServiceConnection) target).client.j >= 6;
					if (((BillingServiceConnection) target).client.j < 3) {
						zza.zzb("BillingClient", "In-app billing API version 3 is not supported on this device.");
					}
					// On failure the connection state is reset to 0 and the remote handle is
					// cleared. A later setup attempt therefore starts from a disconnected state.
					if (responseCode == 0) {
						((BillingServiceConnection) target).client.a = 2;
					} else {
						((BillingServiceConnection) target).client.a = 0;
						((BillingServiceConnection) target).client.f = null;
					}
				} catch (Exception e) {
					zza.zzb("BillingClient", "Exception while checking if billing is supported; try to reconnect");
					((BillingServiceConnection) target).client.a = 0;
					((BillingServiceConnection) target).client.f = null;
				}
				if (responseCode == 0) {
					BillingServiceConnection.deliverResult((BillingServiceConnection) target, BillingResults.OK);
				} else {
					BillingServiceConnection.deliverResult((BillingServiceConnection) target, BillingResults.SETUP_FAILED);
				}
				return null;
			case 1:
				return ((DeferredTask) target).compute();
			default:
				FileInputStream inputStream = null;
				JsonFileCache cacheEntity = (JsonFileCache) target;
				// Locking on the cache object means reads made through the same cache instance
				// never overlap.
				synchronized (cacheEntity) {
					try {
						inputStream = cacheEntity.context.openFileInput(cacheEntity.fileName);
						// The buffer is sized by available(), and the bytes are decoded as UTF-8.
						// An IOException other than FileNotFoundException propagates out of
						// call(), and the finally block still closes the stream.
						int size = inputStream.available();
						byte[] buffer = new byte[size];
						inputStream.read(buffer, 0, size);
						String jsonString = new String(buffer, "UTF-8");
						JSONObject json = new JSONObject(jsonString);

						//parse json to object and return
						return CacheEntry.fromJson(json);

					} catch (JSONException | FileNotFoundException ex) {
						// Missing or malformed cache file yields no entry
					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
					}
				}
				return null;
		}
	}
}
