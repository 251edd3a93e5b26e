/*
 * Runs one of three remote billing calls as a Callable, with kind choosing the call. Kinds 0 and 2
 * return whatever their remote call returns. Kind 1 returns null and instead reports its outcome
 * by handing a runnable to BillingClientImpl.d. Note that for kind 2 the repository is stored in
 * extra and the SKU in arg.
 */
package app.billing;

import android.os.Bundle;
import android.os.RemoteException;

import app.callbacks.BillingCallbacks;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.internal.play_billing.zza;

import java.util.Arrays;
import java.util.concurrent.Callable;

public final class QueryTask implements Callable {

	public final int kind;

	public final BillingClientImpl client;

	public final Object arg, extra;

	/**
	 * Acknowledge purchase task
	 */
	public QueryTask(BillingClientImpl client, AcknowledgeRequest token, BillingCallbacks callbacks) {
		this.kind = 1;
		this.client = client;
		this.arg = token;
		this.extra = callbacks;
	}

	/**
	 * Buy intent task
	 */
	public QueryTask(BillingClientImpl client, SkuDetails slug, String key) {
		this.kind = 0;
		this.client = client;
		this.arg = slug;
		this.extra = key;
	}

	/**
	 * Subscription replacement buy intent task
	 */
	public QueryTask(BillingClientImpl client, LocationRepository repo, SkuDetails slug) {
		this.kind = 2;
		this.client = client;
		this.extra = repo;
		this.arg = slug;
	}

	@Override
	public final Object call() throws RemoteException {
		switch (kind) {
			case 0:
				return client.f.zzc(3, client.e.getPackageName(), ((SkuDetails) arg).a(), (String) extra, null);
			case 1:
				final Bundle bundle;
				// An exception from the acknowledge call is not rethrown. It is wrapped in a
				// kind-1 BillingRunnable, and call() returns null.
				try {
					bundle = client.f.zzn(9, client.e.getPackageName(),
							((AcknowledgeRequest) arg).purchaseToken, zza.zzk((AcknowledgeRequest) arg, client.b));
				} catch (Exception e) {
					BillingClientImpl.d(client, new BillingRunnable(this, e));
					return null;
				}
				// On success, the response code and debug message are read from the returned
				// bundle and passed on in an AcknowledgeResultRunnable.
				final int responseCode = zza.zzd(bundle, "BillingClient");
				String debugMessage = zza.zze(bundle, "BillingClient");
				BillingClientImpl.d(client, new AcknowledgeResultRunnable(this, responseCode, debugMessage));
				return null;
			default:
				return client.f.zzf(5, client.e.getPackageName(), Arrays.asList(((LocationRepository) extra).oldSku), ((SkuDetails) arg).a(), "subs", null);
		}
	}
}
