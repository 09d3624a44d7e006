package billing;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * What a screen hears from its BillingManager; each call comes on the main thread.
 */
public interface BillingListener {
    /**
     * Called only when setup ends with OK. A failed setup calls nothing.
     */
    void onBillingReady();

    void onBillingDisconnected();

    /** The yearly subscription's details, or null when the store has none. */
    void onSubscriptionDetails(ProductDetails details);

    /** The lifetime product's details, or null when the store has none. */
    void onLifetimeDetails(ProductDetails details);

    /**
     * Never gets null: an empty list stands in. Called once per purchase query.
     */
    void onPurchasesUpdated(List<Purchase> purchases);
}
