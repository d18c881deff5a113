package ru.dalretra.android.support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.ZenActivity;
import ru.dalretra.android.billing.IabResult;
import ru.dalretra.android.billing.SkuDetails;
import ru.dalretra.android.controlaouth.DalreTraAPI;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Subscriptions sold through the store. A purchase is paid for in the store's purchase screen;
 * its receipt is then sent to the app's server, which alone extends the user's paid period.
 */
public class SubscriptionManager {
    private static final int REQUEST_CODE = 10001;
    private static final int API_VERSION = 3;
    private static final String TYPE_SUBS = "subs";
    private static final String TYPE_INAPP = "inapp";
    private static final String FOREVER_PRODUCT_ID = "10yearssubscription";
    /**
     * The products on sale, shortest first. The store may also offer each one at a reduced price
     * under its name with SALE_SUFFIX; that one is then sold in its place.
     */
    private static final String[] PRODUCT_IDS = {"SubscriptionR1Months", "SubscriptionR6Months",
            "SubscriptionR1Years", FOREVER_PRODUCT_ID};
    private static final String SALE_SUFFIX = "Sale";
    private static final Pattern PERIOD_PATTERN = Pattern.compile("(\\d+)(day|week|month|year)s?");

    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_REMOTE_EXCEPTION = -1001;
    private static final int RESPONSE_BAD_RESPONSE = -1002;
    private static final int RESPONSE_SEND_INTENT_FAILED = -1004;
    private static final int RESPONSE_USER_CANCELLED = -1005;
    private static final int RESPONSE_UNKNOWN_PURCHASE_RESPONSE = -1006;

    private static ArrayList<AvailableProduct> sProducts;
    private static ArrayList<OnProductsFetchedListener> sFetchListeners = new ArrayList<>();
    private static boolean sFetching;
    private static AvailableProduct sPurchaseProduct;
    private static OnProductsPurchasedListener sPurchaseListener;

    public static class AvailableProduct {
        public SkuDetails product;
        /**
         * The regular product that a sale product replaces, or null.
         */
        public SkuDetails replacedProduct;
        public int count;
        public String period;
        /**
         * Title by language code.
         */
        public Map<String, String> title;
    }

    public interface OnProductsFetchedListener {
        void onProductsFetched(IabResult result, ArrayList<AvailableProduct> products);
    }

    public interface OnProductsPurchasedListener {
        void onProductsPurchased(IabResult result, AvailableProduct product, Long paidTill);
    }

    public static void getAvailableProductsIfNeeded() {
        if (sProducts == null)
            getAvailableProducts((OnProductsFetchedListener) null);
    }

    /**
     * The products of the last successful fetch, or null.
     */
    public static ArrayList<AvailableProduct> getAvailableProducts() {
        return sProducts;
    }

    /**
     * Asks the store for the products; the listener is told on the main thread, with null products
     * when the store failed. Listeners that arrive during a fetch wait for it.
     */
    public static void getAvailableProducts(OnProductsFetchedListener listener) {
        synchronized (SubscriptionManager.class) {
            if (listener != null)
                sFetchListeners.add(listener);
            if (sFetching)
                return;
            sFetching = true;
        }
        DalreTra.runInBackground(new Runnable() {
            @Override
            public void run() {
                HashMap<String, SkuDetails> details = new HashMap<>();
                int response = fetchDetails(TYPE_SUBS, details);
                if (response == RESPONSE_OK)
                    response = fetchDetails(TYPE_INAPP, details);
                final IabResult result = new IabResult(response);
                final ArrayList<AvailableProduct> products = response == RESPONSE_OK ? getProducts(details) : null;
                DalreTra.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<OnProductsFetchedListener> listeners;
                        synchronized (SubscriptionManager.class) {
                            // An empty answer is not kept, so the next screen asks again.
                            if (products != null && products.size() > 0)
                                sProducts = products;
                            listeners = sFetchListeners;
                            sFetchListeners = new ArrayList<>();
                            sFetching = false;
                        }
                        for (OnProductsFetchedListener l : listeners)
                            l.onProductsFetched(result, products);
                    }
                });
            }
        });
    }

    private static String getType(String productId) {
        return FOREVER_PRODUCT_ID.equals(productId) ? TYPE_INAPP : TYPE_SUBS;
    }

    private static int fetchDetails(String type, HashMap<String, SkuDetails> details) {
        ArrayList<String> ids = new ArrayList<>();
        for (String id : PRODUCT_IDS)
            if (getType(id).equals(type)) {
                ids.add(id);
                ids.add(id + SALE_SUFFIX);
            }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", ids);
        Bundle answer = InAppBillingService.getSkuDetails(API_VERSION, DalreTra.getContext().getPackageName(), type, query);
        int response = getResponseCode(answer);
        if (response != RESPONSE_OK)
            return response;
        ArrayList<String> list = answer.getStringArrayList("DETAILS_LIST");
        if (list == null)
            return RESPONSE_BAD_RESPONSE;
        try {
            for (String json : list) {
                SkuDetails sku = new SkuDetails(type, json);
                details.put(sku.getSku(), sku);
            }
        } catch (JSONException e) {
            DalreTra.reportException(e);
            return RESPONSE_BAD_RESPONSE;
        }
        return RESPONSE_OK;
    }

    /**
     * Count and period come from the product name: "SubscriptionR6Months" is 6 months,
     * "10yearssubscription" 10 years.
     */
    private static ArrayList<AvailableProduct> getProducts(HashMap<String, SkuDetails> details) {
        ArrayList<AvailableProduct> products = new ArrayList<>();
        for (String id : PRODUCT_IDS) {
            SkuDetails regular = details.get(id);
            SkuDetails sale = details.get(id + SALE_SUFFIX);
            if (regular == null && sale == null)
                continue;
            AvailableProduct product = new AvailableProduct();
            product.product = sale != null ? sale : regular;
            product.replacedProduct = sale != null ? regular : null;
            Matcher matcher = PERIOD_PATTERN.matcher(id.toLowerCase());
            if (matcher.find()) {
                product.count = Integer.parseInt(matcher.group(1));
                product.period = matcher.group(2);
            }
            // The store gives the title in one language only; it also serves as the fallback.
            product.title = new HashMap<>();
            product.title.put(Locale.getDefault().getLanguage(), product.product.getTitle());
            product.title.put("en", product.product.getTitle());
            products.add(product);
        }
        return products;
    }

    /**
     * Opens the store's purchase screen; the result arrives through handleActivityResult. A store
     * refusal is told to the listener at once.
     */
    public static void purchase(AvailableProduct product, OnProductsPurchasedListener listener) {
        ZenActivity activity = DalreTra.getCurrentActivity();
        SkuDetails sku = product.product;
        Bundle answer = InAppBillingService.getBuyIntent(API_VERSION, activity.getPackageName(), sku.getSku(), sku.getType(),
                String.valueOf(Profile.getRoleId()));
        int response = getResponseCode(answer);
        if (response != RESPONSE_OK) {
            listener.onProductsPurchased(new IabResult(response), product, null);
            return;
        }
        sPurchaseProduct = product;
        sPurchaseListener = listener;
        try {
            activity.startActivityForResult((Intent) answer.getParcelable("BUY_INTENT"), REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            DalreTra.reportException(e);
            sPurchaseProduct = null;
            sPurchaseListener = null;
            listener.onProductsPurchased(new IabResult(RESPONSE_SEND_INTENT_FAILED), product, null);
        }
    }

    /**
     * Takes the result of the purchase screen; false for any other request. A paid purchase is
     * sent to the server with its signature, and the listener gets the paid-till date the server
     * answers with.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || sPurchaseListener == null)
            return false;
        final AvailableProduct product = sPurchaseProduct;
        final OnProductsPurchasedListener listener = sPurchaseListener;
        sPurchaseProduct = null;
        sPurchaseListener = null;

        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onProductsPurchased(new IabResult(RESPONSE_USER_CANCELLED), product, null);
        } else if (resultCode != Activity.RESULT_OK) {
            listener.onProductsPurchased(new IabResult(RESPONSE_UNKNOWN_PURCHASE_RESPONSE), product, null);
        } else if (data == null) {
            listener.onProductsPurchased(new IabResult(RESPONSE_BAD_RESPONSE), product, null);
        } else if (getResponseCode(data.getExtras()) != RESPONSE_OK) {
            listener.onProductsPurchased(new IabResult(getResponseCode(data.getExtras())), product, null);
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || signature == null) {
                listener.onProductsPurchased(new IabResult(RESPONSE_UNKNOWN_PURCHASE_RESPONSE), product, null);
            } else {
                DalreTraAPI.prolong(purchaseData, signature)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(paidTill -> listener.onProductsPurchased(new IabResult(RESPONSE_OK), product, paidTill),
                                error -> {
                                    DalreTra.reportException(error);
                                    listener.onProductsPurchased(new IabResult(RESPONSE_REMOTE_EXCEPTION), product, null);
                                });
            }
        }
        return true;
    }

    /**
     * The store leaves the code out when it is 0, and may send it as a long.
     */
    private static int getResponseCode(Bundle bundle) {
        Object code = bundle != null ? bundle.get("RESPONSE_CODE") : null;
        if (code == null)
            return RESPONSE_OK;
        return ((Number) code).intValue();
    }
}
