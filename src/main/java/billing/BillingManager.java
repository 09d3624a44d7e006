/*
 * Connects the Play billing client when constructed and tells the owning activity, which is also
 * the listener, when setup succeeds. After that, queryProductDetails and queryPurchases issue
 * asynchronous queries whose results come back through the listener. Purchases from those queries
 * and from a launched purchase flow both pass through onPurchasesUpdated, which sets the premium
 * flag before forwarding them. release ends the connection.
 */
package billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Collections;
import java.util.List;

/**
 * Connects the billing client for one listening screen, offers the yearly subscription and the
 * lifetime product, and tells whether the user owns either (premium).
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * These product ids pick the listener method in queryProduct and decide premium in
     * onPurchasesUpdated.
     */
    public static final String YEARLY = "premium_yearly";
    public static final String LIFETIME = "premium_lifetime";

    private final BillingListener listener;
    private final BillingClient billingClient;
    /**
     * Set to true when any purchased entry holds either product. Nothing in this class sets it
     * back to false.
     */
    private boolean premium;

    /**
     * The type bound makes one object serve both as the Context for the client and as the
     * listener.
     */
    public <A extends Activity & BillingListener> BillingManager(A activity) {
        listener = activity;
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only an OK setup result notifies the listener; any other response code produces
                // no callback.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) listener.onBillingReady();
            }

            @Override
            public void onBillingServiceDisconnected() {
                listener.onBillingDisconnected();
            }
        });
    }

    public void queryProductDetails() {
        queryProduct(YEARLY, BillingClient.ProductType.SUBS);
        queryProduct(LIFETIME, BillingClient.ProductType.INAPP);
    }

    private void queryProduct(String productId, String productType) {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId).setProductType(productType).build()))
                .build();
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            // Only the first returned entry is used, and an empty list is reported as null.
            ProductDetails details = productDetailsList.isEmpty() ? null : productDetailsList.get(0);
            // The product id, not the product type, chooses which listener method gets the result.
            if (productId.equals(YEARLY)) listener.onSubscriptionDetails(details);
            else listener.onLifetimeDetails(details);
        });
    }

    public void queryPurchases() {
        // There are two separate queries, so onPurchasesUpdated and the listener run once per
        // product type, each time with only that type's purchases.
        billingClient.queryPurchasesAsync(BillingClient.ProductType.SUBS, this::onPurchasesUpdated);
        billingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP, this::onPurchasesUpdated);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A null list becomes an empty one, so neither the loop nor the listener ever sees null.
        if (purchases == null) purchases = Collections.emptyList();
        for (Purchase purchase : purchases) {
            // Pending purchases do not count, and neither do purchases of any other product.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && (purchase.getProducts().contains(YEARLY) || purchase.getProducts().contains(LIFETIME)))
                premium = true;
        }
        listener.onPurchasesUpdated(purchases);
    }

    /**
     * Used for the one-time product, which needs no offer token.
     */
    public void launchPurchase(ProductDetails details, Activity activity) {
        launch(activity, BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build());
    }

    /**
     * A subscription needs the token of one of its offers from the product details.
     */
    public void launchSubscription(ProductDetails details, Activity activity, String offerToken) {
        launch(activity, BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details).setOfferToken(offerToken).build());
    }

    private void launch(Activity activity, BillingFlowParams.ProductDetailsParams product) {
        billingClient.launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(product)).build());
    }

    /**
     * Reflects only the results received so far, so it is false until a query or purchase reports
     * one.
     */
    public boolean isPremium() {
        return premium;
    }

    public void release() {
        billingClient.endConnection();
    }
}
