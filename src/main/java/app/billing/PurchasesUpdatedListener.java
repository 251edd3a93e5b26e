/*
 * Callback receiving a billing result and the list of updated purchases.
 */
package app.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchasesUpdatedListener {

	void onPurchasesUpdated(BillingResponse result, List<Purchase> purchases);
}
