/*
 * Stand-in for the Play Store's purchase screen, opened by StoreBillingService's buy intents. It
 * takes no payment and answers every purchase at once unpaid: the user cancelled.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StorePurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent answer = new Intent();
        answer.putExtra("RESPONSE_CODE", 1);
        setResult(RESULT_CANCELED, answer);
        finish();
    }
}
