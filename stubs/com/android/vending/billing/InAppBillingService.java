// Stand-in for the Play Store's in-app billing service (IInAppBillingService, billing API v3),
// which no registry serves. It answers in the service's Bundle format, offers only the products a
// test has put in with setProducts (none otherwise) and owns no purchase. Its purchase screen is
// an intent that nothing answers: a purchase exists only when a test delivers that screen's
// result to the activity itself.
package com.android.vending.billing;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class InAppBillingService {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;

    private static final LinkedHashMap<String, String> sProducts = new LinkedHashMap<>();

    /**
     * For tests: the products the store offers from now on, each as the JSON the store describes
     * it with (productId, type, price, price_amount_micros, price_currency_code, title).
     */
    public static synchronized void setProducts(String... skuDetailsJson) {
        sProducts.clear();
        for (String json : skuDetailsJson) {
            try {
                sProducts.put(new JSONObject(json).getString("productId"), json);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    public static synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String json = sProducts.get(sku);
            try {
                if (json != null && type.equals(new JSONObject(json).optString("type", type)))
                    details.add(json);
            } catch (JSONException ignored) {
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    public static synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (!sProducts.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return result;
        }
        Intent intent = new Intent(ACTION_PURCHASE)
                .putExtra("packageName", packageName)
                .putExtra("sku", sku)
                .putExtra("type", type)
                .putExtra("developerPayload", developerPayload);
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT", intent);
        return result;
    }
}
