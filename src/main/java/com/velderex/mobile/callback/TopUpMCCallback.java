/*
 * Reports the chosen payment gateway and list position, with billing data given as a map and as
 * JSON objects.
 */
package com.velderex.mobile.callback;

import java.util.Map;

import org.json.JSONObject;

public interface TopUpMCCallback {
    void onPaymentClicked(String paymentGateway, int position, Map<String, Object> jsonBillingData, JSONObject jsonArrBillingData, JSONObject jsonArrData);
}
