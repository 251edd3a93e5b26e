/*
 * Turns a response into a BillingResponse by copying its code and message. It then passes that
 * response, the response's list and the consumer's activity to MainActivity.onSkuDetailsLoaded.
 */
package app.billing;

import com.zalrelio.weatherxs.MainActivity;

import java.util.List;

import app.callbacks.MainActivityConsumer;

public final class PurchasesDispatchRunnable implements Runnable {
	public final SkuDetailsRequest outer;
	public final CityPreferenceChangeListener args;

	public PurchasesDispatchRunnable(SkuDetailsRequest callbacks, CityPreferenceChangeListener response) {
		this.outer = callbacks;
		this.args = response;
	}

	@Override
	public final void run() {
		MainActivityConsumer c = this.outer.listener;
		CityPreferenceChangeListener source = this.args;

		int ci = source.code;
		String sis = (String) source.message;

		// A new BillingResponse is built on each run, so the source object itself is never passed
		// to the activity.
		BillingResponse responseCode = new BillingResponse();
		responseCode.responseCode = ci;
		responseCode.debugMessage = sis;

		List skuDetails = (List) this.args.list;
		MainActivity.onSkuDetailsLoaded(c.activity, responseCode, skuDetails);
	}
}
