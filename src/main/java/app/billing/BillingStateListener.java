/*
 * Callback contract for billing setup completion and service disconnection.
 */
package app.billing;

public interface BillingStateListener {

	void onBillingSetupFinished(BillingResponse result);

	void onBillingServiceDisconnected();
}
