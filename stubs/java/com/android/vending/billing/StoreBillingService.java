/*
 * Stand-in for the Play Store's billing service (the host that IabHelper binds to with
 * "com.android.vending.billing.InAppBillingService.BIND"): billing and subscriptions are
 * supported, SKU details come from the price list in /store/prices.tsv, it owns no purchases, and
 * its buy intents open StorePurchaseActivity, which answers every purchase unpaid.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StoreBillingService extends IInAppBillingService.Stub {

    private final Context mContext;
    private final List<String[]> mPrices = new ArrayList<String[]>();
    private String[] mColumns;

    public StoreBillingService(Context context) {
        mContext = context.getApplicationContext();
        try (InputStream in = StoreBillingService.class.getResourceAsStream("/store/prices.tsv")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (mColumns == null) {
                    mColumns = line.split("\t");
                } else {
                    mPrices.add(line.split("\t"));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read /store/prices.tsv", e);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        List<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<String>();
        for (String[] row : mPrices) {
            if (row[1].equals(type) && skus != null && skus.contains(row[0])) {
                try {
                    JSONObject json = new JSONObject();
                    for (int i = 0; i < mColumns.length; i++) {
                        json.put(mColumns[i], mColumns[i].equals("price_amount_micros") ? Long.parseLong(row[i]) : row[i]);
                    }
                    details.add(json.toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent screen = new Intent(mContext, StorePurchaseActivity.class);
        screen.putExtra("packageName", packageName);
        screen.putExtra("sku", sku);
        screen.putExtra("developerPayload", developerPayload);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }
}
