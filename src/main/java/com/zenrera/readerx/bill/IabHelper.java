/*
 * Wraps the store's in-app billing service, API version 3, for the rest of the app. startSetup
 * must run first: it binds the service and, on connection, sets mService and mSetupDone, which
 * later queries and purchases rely on. queryInventoryAsync pages through owned purchases and
 * optional SKU details on a background thread and fills an Inventory, skipping any purchase whose
 * signature fails. launchPurchaseFlow records the listener, request code and item type of one
 * purchase, and handleActivityResult completes it when the activity passes the store's answer
 * back. dispose unbinds the service and clears that state.
 */
package com.zenrera.readerx.bill;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (API version 3): binds to it, queries purchases and
 * SKU details, runs the purchase flow and checks each purchase's signature with the app's key.
 */
public class IabHelper {
    /**
     * These are the codes the store puts under RESPONSE_CODE; IabResult counts only 0 as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // The helper's own errors, below the store's codes.
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    /**
     * Item types passed to the service and kept in each Purchase; VerifyPurchaseTask compares
     * against ITEM_TYPE_SUBS.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    static final String TAG = "IabHelper";
    /**
     * Every service call, including both support checks, passes this version.
     */
    static final int API_VERSION = 3;

    /**
     * This becomes true only after the service connects and supports in-app items; dispose sets it
     * back to false.
     */
    public boolean mSetupDone = false;

    boolean mDebugLog = false;
    /**
     * Decided once when the service connects; while false, inventory queries skip subscriptions
     * entirely.
     */
    boolean mSubscriptionsSupported = false;
    Context mContext;
    String mSignatureBase64;
    /**
     * Null until the connection arrives, and again after a disconnect or dispose;
     * launchPurchaseFlow checks it, the query methods use it without checking.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;

    /**
     * These three fields describe the single purchase flow in progress. A new launch overwrites
     * them, and handleActivityResult clears the listener.
     */
    int mRequestCode;
    String mPurchasingItemType;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // Holding the application context keeps binding and unbinding independent of the calling
        // activity's lifetime.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Binds to the store's billing service; the listener hears on the main thread whether billing
     * can be used. Without a store on the device it hears BILLING_UNAVAILABLE.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Connection callbacks arrive on the main thread, so the setup listener hears its result
        // there.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                try {
                    // In-app item support is required; without it the store's code is reported and
                    // mSetupDone stays false.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is optional; its answer is only recorded, never a setup
                    // failure.
                    mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Only the handle is dropped and mSetupDone stays true; launchPurchaseFlow reports
                // billing unavailable until onServiceConnected runs again.
                mService = null;
            }
        };

        // Setting the package makes the bind intent explicit, pointing only at the store's own
        // service.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // The bind is tried only when some service answers the action. A missing service or a
        // refused bind both yield BILLING_UNAVAILABLE, delivered synchronously from this call.
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services != null && !services.isEmpty() && mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            return;
        }
        // Clearing the connection stops dispose from unbinding something that was never bound.
        mServiceConn = null;
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    /**
     * Gets the purchases the store reports (items and, where supported, subscriptions) and, if
     * asked, the SKU details of moreSkus, in the background; the listener runs on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // The inventory belongs to this task; the service calls are synchronous binder calls, so
        // they run on the background thread.
        new AsyncTask<Void, Void, IabResult>() {
            Inventory inv = new Inventory();

            @Override
            protected IabResult doInBackground(Void... params) {
                try {
                    // Purchases of a type are loaded before its details, because querySkuDetails
                    // also asks about every SKU already found among purchases of that type.
                    queryPurchases(inv, ITEM_TYPE_INAPP);
                    if (querySkuDetails) {
                        querySkuDetails(inv, ITEM_TYPE_INAPP, moreSkus);
                    }
                    if (mSubscriptionsSupported) {
                        queryPurchases(inv, ITEM_TYPE_SUBS);
                        if (querySkuDetails) {
                            querySkuDetails(inv, ITEM_TYPE_SUBS, moreSkus);
                        }
                    }
                } catch (IabException e) {
                    // The first failing query stops the rest, and the listener gets that error
                    // with a null inventory.
                    return e.getResult();
                }
                return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            }

            @Override
            protected void onPostExecute(IabResult result) {
                logDebug("Inventory query finished: " + result);
                // Runs on the main thread and hands over the inventory only on success.
                listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
            }
        }.execute();
    }

    /**
     * Each call returns one batch plus a continuation token, and the loop asks again with that
     * token until it comes back null or empty. Example: a batch A,B with token "t1", then a batch
     * C with no token, gives two calls and three purchases.
     */
    void queryPurchases(Inventory inv, String itemType) throws IabException {
        String continueToken = null;
        do {
            Bundle owned;
            try {
                owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            } catch (RemoteException e) {
                throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying purchases.", e);
            }
            int response = getResponseCodeFromBundle(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error querying owned items.");
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists run in parallel: the signature at index i signs the data at index i.
            for (int i = 0; i < dataList.size(); i++) {
                // A purchase that fails verification is logged and left out rather than failing
                // the query, so the inventory simply lacks it.
                if (!verifyPurchase(mSignatureBase64, dataList.get(i), signatureList.get(i))) {
                    Log.w(TAG, "Purchase signature verification failed, not added: " + dataList.get(i));
                    continue;
                }
                try {
                    // The inventory is keyed by SKU, so a later purchase of the same SKU replaces
                    // an earlier one.
                    inv.addPurchase(new Purchase(itemType, dataList.get(i), signatureList.get(i)));
                } catch (JSONException e) {
                    throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing purchase data.", e);
                }
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && continueToken.length() > 0);
    }

    /**
     * Builds one request from moreSkus plus each purchased SKU of this type that is not yet
     * listed. Example: moreSkus [a,b] with purchases of b and c asks for [a,b,c]. The same
     * moreSkus go into both the in-app and the subscription request.
     */
    void querySkuDetails(Inventory inv, String itemType, List<String> moreSkus) throws IabException {
        ArrayList<String> skus = new ArrayList<String>();
        if (moreSkus != null) {
            skus.addAll(moreSkus);
        }
        for (Purchase purchase : inv.mPurchaseMap.values()) {
            if (itemType.equals(purchase.getItemType()) && !skus.contains(purchase.getSku())) {
                skus.add(purchase.getSku());
            }
        }
        // With nothing to ask about, no call is made and this type gets no details.
        if (skus.isEmpty()) {
            return;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details;
        try {
            details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying SKU details.", e);
        }
        int response = getResponseCodeFromBundle(details);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, "Error querying SKU details.");
        }
        // Each entry is a JSON string; one unparsable entry fails the whole query.
        ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
        for (String json : detailsList) {
            try {
                inv.addSkuDetails(new SkuDetails(itemType, json));
            } catch (JSONException e) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing SKU details.", e);
            }
        }
    }

    /**
     * These two overloads only fix the item type before delegating.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Opens the store's purchase screen for the SKU; its answer comes back through the activity's
     * onActivityResult to handleActivityResult, which tells the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        // Only the service handle is checked, not mSetupDone; a failure reaches the listener at
        // once with a null purchase.
        if (mService == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."), null);
            return;
        }
        try {
            // In API version 3, extraData is the developer payload that comes back in the purchase
            // JSON.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
            // The fields are set before the screen starts, because handleActivityResult can match
            // the answer only through them.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            // The store screen reports to the activity's onActivityResult under this request code;
            // the empty fill-in Intent and zero flags change nothing.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // No screen opened, so the listener is dropped and a stray result with this code is
            // not claimed.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the store's answer to a purchase flow started here; returns false for results that
     * belong to someone else.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result is claimed only if it has the stored code while a flow is pending; anything
        // else is left to the activity's own handling.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared before any callback, so each flow is answered once, even if the
        // listener starts a new flow.
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE reads as OK, like any bundle without that key.
        int responseCode = getResponseCodeFromBundle(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        logDebug("Purchase result: " + resultCode + ", response " + getResponseDesc(responseCode));
        if (resultCode != Activity.RESULT_OK || responseCode != BILLING_RESPONSE_RESULT_OK) {
            // A non-OK activity result is reported as USER_CANCELED whatever the store said;
            // otherwise the store's code passes through. Example: RESULT_OK with code 7 reports 7,
            // and RESULT_CANCELED with code 0 reports 1.
            int response = resultCode == Activity.RESULT_OK ? responseCode : BILLING_RESPONSE_RESULT_USER_CANCELED;
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed."), null);
            return true;
        }
        Purchase purchase;
        try {
            // A missing data or signature string is routed into the parse failure, so both cases
            // give BAD_RESPONSE.
            if (purchaseData == null || dataSignature == null) {
                throw new JSONException("No purchase data or signature.");
            }
            // The item type comes from the launch, not from the returned data.
            purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
            // Unlike the other failures, the parsed purchase is handed to the listener here.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
            return true;
        }
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    /**
     * True when the signature is the store's SHA1withRSA signature of signedData under the app's
     * base64 X.509 public key; an empty or unreadable key verifies nothing.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        try {
            // The key is base64 of an X.509 public key. Bad base64 throws IllegalArgumentException
            // and a malformed key an InvalidKeySpecException; both are caught below and verify
            // nothing.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signed bytes are the purchase JSON exactly as received, in UTF-8; any change to
            // that string breaks the check.
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Purchase signature not verified: " + e);
            return false;
        }
    }

    /**
     * A null bundle or a missing key counts as OK; otherwise any Number is accepted, so Integer
     * and Long values both work.
     */
    static int getResponseCodeFromBundle(Bundle b) {
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    /**
     * A second call finds mServiceConn null and skips unbinding; with the listener cleared, a late
     * purchase result is no longer claimed.
     */
    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * The code stays in front of the text; codes not listed print as the number followed by
     * ":Unknown".
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "5:Developer Error";
            case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
            case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return "-1003:Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
            default: return code + ":Unknown";
        }
    }
}
