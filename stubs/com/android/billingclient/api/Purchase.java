package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** Stand-in for the Play Billing library's purchase (see BillingClient); only the store makes one. */
public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String productId;
    final String productType;

    Purchase(ProductDetails details) {
        productId = details.getProductId();
        productType = details.getProductType();
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    /**
     * Always purchased here; real purchases can also be pending.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }
}
