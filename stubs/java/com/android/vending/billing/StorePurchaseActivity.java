/*
 * Stand-in for the Play Store's purchase screen, opened by StoreBillingService's buy intents. It
 * takes no payment and answers at once that the user cancelled. Only when a test has given
 * StoreBillingService a signing key does it answer paid, with purchase data signed by that key.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;

public class StorePurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent answer = new Intent();
        PrivateKey key = StoreBillingService.signingKey;
        if (key == null) {
            answer.putExtra("RESPONSE_CODE", 1);
            setResult(RESULT_CANCELED, answer);
        } else {
            try {
                long now = System.currentTimeMillis();
                JSONObject purchase = new JSONObject();
                purchase.put("orderId", "STAND-IN." + now);
                purchase.put("packageName", getIntent().getStringExtra("packageName"));
                purchase.put("productId", getIntent().getStringExtra("sku"));
                purchase.put("purchaseTime", now);
                purchase.put("purchaseState", 0);
                purchase.put("developerPayload", getIntent().getStringExtra("developerPayload"));
                purchase.put("purchaseToken", "token." + now);
                String data = purchase.toString();
                Signature signature = Signature.getInstance("SHA1withRSA");
                signature.initSign(key);
                signature.update(data.getBytes(StandardCharsets.UTF_8));
                answer.putExtra("RESPONSE_CODE", 0);
                answer.putExtra("INAPP_PURCHASE_DATA", data);
                answer.putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
                setResult(RESULT_OK, answer);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        finish();
    }
}
