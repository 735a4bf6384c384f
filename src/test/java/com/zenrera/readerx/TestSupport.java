package com.zenrera.readerx;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import contentserver.ContentServer;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * What the tests share: the content server replacement on the port the app's settings name, and
 * a wait that keeps the main looper running until background work has landed.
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
}
