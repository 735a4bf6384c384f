package com.zenrera.readerx;

import android.os.AsyncTask;

import com.zenrera.readerx.bill.Purchase;

// SKELETON: to be replaced.
public class VerifyPurchaseTask extends AsyncTask<Void, Void, Void> {
    public VerifyPurchaseTask(IssueApplication app, Purchase purchase) {
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }
}
