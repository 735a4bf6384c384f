package com.zenrera.readerx.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the GCM messages broadcast to the app and hands each one to GcmIntentService.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GcmIntentService.enqueueWork(context, intent);
        setResultCode(Activity.RESULT_OK);
    }
}
