package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Play Billing library's client (not served here). Its store answers unpaid: it
 * offers no products, holds no purchases, and a purchase flow never completes by itself. Only a
 * test's own call to addProduct or completePendingFlow changes that. Answers arrive on the main
 * thread, as the real client's do.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final List<ProductDetails> products = new ArrayList<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static BillingClient flowClient;
    private static ProductDetails flowProduct;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the store is empty again. */
    public static void reset() {
        products.clear();
        purchases.clear();
    }

    /** For tests only: the store offers this product from now on. */
    public static void addProduct(ProductDetails details) {
        products.add(details);
    }

    /** For tests only: the user pays in the flow under way, and its client hears of the purchase. */
    public static void completePendingFlow() {
        Purchase purchase = new Purchase(flowProduct);
        purchases.add(purchase);
        BillingClient client = flowClient;
        post(() -> client.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase)));
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Reports setup OK every time without reaching any store, unlike the real client.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product wanted : params.products)
            for (ProductDetails details : products)
                if (details.getProductId().equals(wanted.productId) && details.getProductType().equals(wanted.productType))
                    found.add(details);
        post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener responseListener) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : purchases)
            if (purchase.productType.equals(productType)) owned.add(purchase);
        post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned));
    }

    /**
     * Unlike the real client, no purchase screen opens; the flow is only remembered for
     * completePendingFlow.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        flowClient = this;
        flowProduct = params.productDetailsParamsList.get(0).productDetails;
        return new BillingResult(BillingResponseCode.OK);
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
