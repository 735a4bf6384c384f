package com.zenrera.readerx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.StoreBillingService;
import com.android.vending.billing.StorePurchaseActivity;

import contentserver.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * What the tests share: the content server replacement on the port the app's settings name, the
 * store stand-in installed on the device, and a wait that keeps the main looper running until
 * background work has landed.
 */
public class TestSupport {

    private static ContentServer server;

    public static synchronized ContentServer server() throws IOException {
        if (server == null) {
            // A free port, so that several checkouts can test at once; the settings follow it.
            server = ContentServer.start(0);
            String base = "localhost:" + server.getPort() + "/";
            IssueApplication.ServerAllDataURL = IssueApplication.ServerAllDataURL.replace("localhost:8765/", base);
            IssueApplication.ServerDocumentBaseURL = IssueApplication.ServerDocumentBaseURL.replace("localhost:8765/", base);
            IssueApplication.ServerGcmsApiURL = IssueApplication.ServerGcmsApiURL.replace("localhost:8765/", base);
            IssueApplication.ServerThumbBaseURL = IssueApplication.ServerThumbBaseURL.replace("localhost:8765/", base);
            IssueApplication.ServerVerifyPurchaseURL = IssueApplication.ServerVerifyPurchaseURL.replace("localhost:8765/", base);
            IssueApplication.ServerVerifyRedeemURL = IssueApplication.ServerVerifyRedeemURL.replace("localhost:8765/", base);
        }
        return server;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs the store: its billing service answers the bind intent that IabHelper sends. */
    public static void installStore() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), new StoreBillingService(app));
    }

    /**
     * Lets the store's purchase screen that the activity opened answer, hands the answer back and
     * returns the screen's intent.
     */
    public static Intent answerPurchase(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity store = Robolectric.buildActivity(StorePurchaseActivity.class, screen).create().get();
        shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        return screen;
    }
}
