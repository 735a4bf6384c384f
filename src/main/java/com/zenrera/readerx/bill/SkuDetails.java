/*
 * Parses one product listing from a JSON string into read-only fields and keeps the raw text for
 * getOriginalJson and toString. The item type comes from the caller, or is "inapp" with the
 * one-argument constructor.
 */
package com.zenrera.readerx.bill;

import org.json.JSONException;
import org.json.JSONObject;

// Represents an in-app product's listing details.
public class SkuDetails {
    String mItemType;
    String mSku;
    String mType;
    String mPrice;
    String mTitle;
    String mDescription;
    String mJson;
    String mCurrencyCode;
    Long mPriceMicros;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this("inapp", jsonSkuDetails);
    }
    
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        // Only this parse can throw JSONException, when the text is not a JSON object. Each field
        // below uses opt*, so a missing key gives an empty string, or 0 for the price in micros,
        // instead of an error.
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        // optLong returns a primitive long that is boxed here, so getPriceMicros never returns
        // null. In the micros convention 1990000 stands for 1.99 in the listed currency.
        mPriceMicros = o.optLong("price_amount_micros");
        mCurrencyCode = o.optString("price_currency_code");
    }
    
    public String getSku() { return mSku; }
    public String getType() { return mType; }
    public String getPrice() { return mPrice; }
    
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public String getOriginalJson() {return mJson; }
    
    public String getCurrencyCode() { return mCurrencyCode; }
    public Long getPriceMicros() { return mPriceMicros; }
    
    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
