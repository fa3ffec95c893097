// Stand-in for Play Billing, which no registry here serves: only the members the app calls.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A purchase read from its JSON: "productIds" (array), "purchaseState" (a PurchaseState value),
 * "purchaseToken" and "acknowledged".
 */
public class Purchase {
    private final List<String> products = new ArrayList<>();
    private final int purchaseState;
    private final String purchaseToken;
    boolean acknowledged;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        JSONArray ids = json.getJSONArray("productIds");
        for (int i = 0; i < ids.length(); i++) products.add(ids.getString(i));
        purchaseState = json.getInt("purchaseState");
        purchaseToken = json.optString("purchaseToken");
        acknowledged = json.optBoolean("acknowledged");
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }
}
