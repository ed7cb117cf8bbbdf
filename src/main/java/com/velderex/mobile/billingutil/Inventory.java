package com.velderex.mobile.billingutil;

import java.util.HashMap;
import java.util.Map;

/**
 * Product details and owned purchases by SKU, as an inventory query returns them.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /** Returns the listing of a product, or null if it is unknown. */
    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

    /** Returns the purchase of a product, or null if it is not owned. */
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
}
