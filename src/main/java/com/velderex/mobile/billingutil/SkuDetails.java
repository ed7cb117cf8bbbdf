/*
 * Parses one product's JSON once, in the constructor, into four fields that the getters return
 * unchanged; nothing is parsed again later.
 */
package com.velderex.mobile.billingutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store listing of one product, read from the billing service's JSON.
 */
public class SkuDetails {
    String mSku;
    String mPrice;
    long mPriceAmountMicros;
    String mPriceCurrencyCode;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        // Only malformed JSON throws; optString and optLong give an empty string or 0 for a
        // missing key, so a listing without price_amount_micros reports 0.
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        // The price in millionths of a unit: 1990000 means 1.99 in mPriceCurrencyCode.
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() { return mSku; }
    public String getPrice() { return mPrice; }
    public long getPriceAmountMicros() { return mPriceAmountMicros; }
    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }
}
