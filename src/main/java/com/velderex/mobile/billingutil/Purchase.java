package com.velderex.mobile.billingutil;

/**
 * An in-app purchase as the billing service reports it, kept as its original JSON.
 */
public class Purchase {
    String mOriginalJson;

    public Purchase(String jsonPurchaseInfo) {
        mOriginalJson = jsonPurchaseInfo;
    }

    public String getOriginalJson() { return mOriginalJson; }
}
