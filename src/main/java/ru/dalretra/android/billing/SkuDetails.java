package ru.dalretra.android.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * A product as the store describes it (one element of its DETAILS_LIST).
 */
public class SkuDetails {
    private final String mType;
    private final String mSku;
    private final String mPrice;
    private final BigDecimal mPriceAmount;
    private final String mCurrencyCode;
    private final String mTitle;

    public SkuDetails(String itemType, String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        mType = itemType;
        mSku = object.getString("productId");
        mPrice = object.optString("price");
        mPriceAmount = new BigDecimal(object.getLong("price_amount_micros")).divide(new BigDecimal(1000000));
        mCurrencyCode = object.getString("price_currency_code");
        mTitle = object.optString("title");
    }

    public String getType() {
        return mType;
    }

    public String getSku() {
        return mSku;
    }

    public BigDecimal getPriceAmount() {
        return mPriceAmount;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    /**
     * The currency as the formatted price shows it, e.g. "руб" of "149,00 руб."; the currency
     * code when the price has nothing but digits.
     */
    public String getPriceCurrency() {
        String currency = mPrice.replaceAll("[\\d.,\\s\u00A0]", "");
        return currency.length() > 0 ? currency : mCurrencyCode;
    }

    /**
     * The store appends the application name in parentheses; it is left out.
     */
    public String getTitle() {
        return mTitle.replaceAll("\\s*\\([^()]*\\)$", "");
    }
}
