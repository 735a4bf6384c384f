/*
 * Drives in-app billing through Robolectric, from the store sync run at list start to purchase
 * flows started from the issue view, the subscribe menu or a direct call. Unpaid answers come from
 * TestSupport.answerPurchase, and paid ones from answerPaid, which signs a purchase itself.
 * recording wraps an activity's purchase listener, so each flow's result and purchase are
 * collected in order before the app handles them. The signed test runs a local HTTP verifier that
 * confirms only the skus named in its request, and tearDown restores the static key and URL that
 * this test replaces.
 */
package com.zenrera.readerx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenrera.readerx.bill.IabHelper;
import com.zenrera.readerx.bill.IabResult;
import com.zenrera.readerx.bill.Purchase;
import com.zenrera.readerx.sqlite.AdaptiveBook;
import com.zenrera.readerx.sqlite.PurchasedSubscription;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Store sync, buying and subscribing against the store stand-in (answers unpaid; a test answers paid itself). */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    IssueApplication app;
    String appKey;
    String verifyUrl;
    /**
     * JUnit builds a new instance for each test, so both lists start empty; index i of each
     * belongs to the i-th recorded flow, across all activities used in one test.
     */
    final List<IabResult> results = new ArrayList<IabResult>();
    final List<Purchase> purchases = new ArrayList<Purchase>();

    /**
     * The key and URL are static and outlive a single test, so they are saved here for tearDown to
     * put back.
     */
    @Before
    public void setUp() throws IOException {
        TestSupport.server();
        TestSupport.installStore();
        app = (IssueApplication) RuntimeEnvironment.getApplication();
        appKey = IssueApplication.base64EncodedPublicKey;
        verifyUrl = IssueApplication.ServerVerifyPurchaseURL;
    }

    @After
    public void tearDown() {
        IssueApplication.base64EncodedPublicKey = appKey;
        IssueApplication.ServerVerifyPurchaseURL = verifyUrl;
    }

    @Test
    public void storeSyncStoresPricesAndSendsNoPurchaseVerification() throws Exception {
        // A subscription period is stored before the list starts, so the assertion below can see
        // that the sync removed it.
        app.mDatabaseHandler.addPurchasedSubscription(new PurchasedSubscription("2020-01-01 00:00:00", "2030-12-31 23:59:59", "readerx.sub_month"));
        IssueViewActivity view = openIssue(startList(), "readerx.issue_2024_06");

        assertEquals("29,99 €", app.mDatabaseHandler.getSubscription("readerx.sub_year").temporaryPrice);
        // The refused verification of "no purchase" took the stored subscription period away.
        assertEquals(0, app.mDatabaseHandler.getAllPurchasedSubscriptions().size());
        TextView price = (TextView) view.findViewById(R.id.subscribers_only);
        // The issue is not bought, so its price button shows the store price and the download
        // button stays hidden.
        assertEquals(View.VISIBLE, price.getVisibility());
        assertEquals("2,49 €", price.getText().toString());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.download_document).getVisibility());
    }

    @Test
    public void issuePriceAndSubscribeButtonRunPurchaseFlowsToTheUnpaidEnd() throws Exception {
        IssueViewActivity view = openIssue(startList(), "readerx.issue_2026_11");
        // The listener is wrapped after setup, so the flow started by the click reports to the
        // recorder.
        view.mPurchaseFinishedListener = recording(view.mPurchaseFinishedListener);

        view.findViewById(R.id.subscribers_only).performClick();
        // The returned intent's sku extra names the product the click asked to buy.
        assertEquals("readerx.issue_2026_11", TestSupport.answerPurchase(view).getStringExtra("sku"));

        assertEquals(View.VISIBLE, view.findViewById(R.id.subscribe_button_in_document).getVisibility());
        view.findViewById(R.id.subscribe_button_in_document).performClick();
        // Row 1 of the two-row popup is the yearly plan; choosing it closes the popup and starts
        // that flow.
        chooseSubscription(view.subscriptionQuickAction, 1, "Gada abonements", "29,99 €");
        assertEquals("readerx.sub_year", TestSupport.answerPurchase(view).getStringExtra("sku"));

        // Two flows give two results, both cancelled; no request stays active and the issue stays
        // unbought with its price showing.
        assertEquals(2, results.size());
        for (IabResult result : results) {
            assertEquals(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, result.getResponse());
        }
        assertEquals(0, app.mActiveRequestCount);
        assertFalse(view.bookInfo.purchasedProduct);
        assertEquals(View.VISIBLE, view.findViewById(R.id.subscribers_only).getVisibility());
    }

    @Test
    public void subscribeMenuItemRunsSubscriptionFlowToTheUnpaidEnd() throws Exception {
        ItemListActivity list = startList();
        list.mPurchaseFinishedListener = recording(list.mPurchaseFinishedListener);

        list.findViewById(R.id.ID_ACTION_SUBSCRIPTION).performClick();
        // Row 0 is the monthly plan, priced 2,99 €.
        chooseSubscription(list.subscriptionQuickAction, 0, "Mēneša abonements", "2,99 €");
        assertEquals("readerx.sub_month", TestSupport.answerPurchase(list).getStringExtra("sku"));

        assertEquals(1, results.size());
        assertTrue(results.get(0).isFailure());
        // A failed flow stores no subscription period.
        assertEquals(0, app.mDatabaseHandler.getAllPurchasedSubscriptions().size());
    }

    @Test
    public void restorePurchasesRerunsStoreSync() throws Exception {
        startList();
        final AdaptiveBook book = book("readerx.issue_2025_03");
        // Blanking the price turns its reappearance into the sign that the sync ran again.
        book.temporaryPrice = "";
        app.mDatabaseHandler.setBook(book);

        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        Preference restore = settings.findPreference("prefKeyRestorePurchases");
        ListView items = settings.getListView();
        // The restore preference is found by its row in the settings list and clicked there, as a
        // tap would.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i) == restore) {
                items.performItemClick(null, i, i);
            }
        }
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return book.temporaryPrice.length() > 0 && app.mActiveRequestCount == 0;
            }
        });
        // Reading the book back from the database shows that the refreshed price was stored, not
        // just set in memory.
        assertEquals("2,99 €", app.mDatabaseHandler.getBook(book.productID).temporaryPrice);
    }

    @Test
    public void signedPurchasesAreVerifiedOnlyWithTheAppKeyAndUnlockIssues() throws Exception {
        // This key pair acts as the app's signing key; its public half becomes the app key below.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        KeyPair keys = generator.generateKeyPair();
        // Port 0 lets the system pick a free port, which is read back to build the verify URL.
        HttpServer verifier = HttpServer.create(new InetSocketAddress(0), 0);
        verifier.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
                // Answers verified, but lists an issue or a subscription only when its sku occurs
                // in the request body, and gives the subscription a fixed period.
                String answer = "{\"verified\": true, \"products\": ["
                        + (request.contains("readerx.issue_2024_06") ? "{\"product_purchase_id\": \"readerx.issue_2024_06\"}" : "")
                        + "], \"subscriptions\": ["
                        + (request.contains("readerx.sub_month") ? "{\"subscription_purchase_id\": \"readerx.sub_month\", "
                                + "\"date_from\": \"2025-01-01 00:00:00\", \"date_to\": \"2025-12-31 23:59:59\"}" : "") + "]}";
                // The declared length is the string length, which equals the byte count because
                // the answer is plain ASCII.
                exchange.sendResponseHeaders(200, answer.length());
                exchange.getResponseBody().write(answer.getBytes(StandardCharsets.ISO_8859_1));
                exchange.close();
            }
        });
        verifier.start();
        try {
            IssueApplication.base64EncodedPublicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
            IssueApplication.ServerVerifyPurchaseURL = "http://localhost:" + verifier.getAddress().getPort() + "/";
            ItemListActivity list = startList();
            final IssueViewActivity view = openIssue(list, "readerx.issue_2024_06");
            view.mPurchaseFinishedListener = recording(view.mPurchaseFinishedListener);

            // Signed with another key: refused, nothing is sent for verification.
            view.findViewById(R.id.subscribers_only).performClick();
            // The private key of a second, unrelated pair cannot match the app key.
            answerPaid(view, generator.generateKeyPair().getPrivate());
            assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, results.get(0).getResponse());
            // No active request shows that no verification task was started.
            assertEquals(0, app.mActiveRequestCount);

            view.findViewById(R.id.subscribers_only).performClick();
            answerPaid(view, keys.getPrivate());
            // Index 1 holds the second flow, this time signed with the matching key.
            assertTrue(results.get(1).isSuccess());
            // Verification runs in the background, so the checks wait until the request count is
            // back to zero.
            TestSupport.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return app.mActiveRequestCount == 0;
                }
            });
            Purchase purchase = purchases.get(1);
            assertTrue(view.bookInfo.purchasedProduct);
            // The stored hash is derived from the purchase token and order id, with an empty third
            // argument.
            assertEquals(app.mDataProvider.createPurchaseHash(purchase.getToken(), purchase.getOrderId(), ""), view.bookInfo.purchaseHash);
            assertEquals(View.VISIBLE, view.findViewById(R.id.download_document).getVisibility());
            assertEquals(View.INVISIBLE, view.findViewById(R.id.subscribers_only).getVisibility());

            // The list activity has its own listener, wrapped too, so its result is appended after
            // the two from the issue view.
            list.mPurchaseFinishedListener = recording(list.mPurchaseFinishedListener);
            list.onPurchaseSubscriptionButtonClicked("readerx.sub_month");
            answerPaid(list, keys.getPrivate());
            TestSupport.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return app.mActiveRequestCount == 0;
                }
            });
            assertEquals("readerx.sub_month", app.mDatabaseHandler.getAllPurchasedSubscriptions().get(0).subscriptionID);
            // The stored period unlocks one issue while another stays locked, so coverage is
            // decided issue by issue.
            assertTrue(book("readerx.issue_2025_03").activeWithPurchasedSubscription);
            assertFalse(book("readerx.issue_2026_05").activeWithPurchasedSubscription);
        } finally {
            // stop(0) shuts the verifier at once, and the finally block makes it run even when an
            // assertion fails.
            verifier.stop(0);
        }
    }

    /** Answers the purchase screen that the activity opened paid, as the store would, signed with the key. */
    void answerPaid(Activity activity, PrivateKey key) throws Exception {
        // The last intent-sender request carries the request code that the activity's result
        // handler expects back.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // The started purchase screen supplies the package name, sku and payload, so the answer
        // matches what the app asked for.
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The current time makes the order id and token differ between the two paid answers in one
        // test.
        long now = System.currentTimeMillis();
        JSONObject purchase = new JSONObject();
        purchase.put("orderId", "TEST." + now);
        purchase.put("packageName", screen.getStringExtra("packageName"));
        purchase.put("productId", screen.getStringExtra("sku"));
        purchase.put("purchaseTime", now);
        // Purchase state 0 marks the purchase as completed.
        purchase.put("purchaseState", 0);
        purchase.put("developerPayload", screen.getStringExtra("developerPayload"));
        purchase.put("purchaseToken", "token." + now);
        String data = purchase.toString();
        // The signature is computed over the UTF-8 bytes of the exact JSON string sent as
        // INAPP_PURCHASE_DATA, so any change to that string breaks the check.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        Intent answer = new Intent();
        // Response code 0 together with RESULT_OK reports a successful purchase.
        answer.putExtra("RESPONSE_CODE", 0);
        answer.putExtra("INAPP_PURCHASE_DATA", data);
        answer.putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, answer);
    }

    ItemListActivity startList() throws Exception {
        ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        // Waits until the catalogue is loaded with prices and no request is active; book() returns
        // null before the catalogue loads, hence the null check.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The prices land together with the start of the verification task.
                return book("readerx.issue_2024_06") != null && book("readerx.issue_2024_06").temporaryPrice.length() > 0
                        && app.mActiveRequestCount == 0;
            }
        });
        return list;
    }

    IssueViewActivity openIssue(ItemListActivity list, String sku) {
        // The book's index in the app's current list is selected, and the issue-view intent this
        // starts is replayed into a built IssueViewActivity.
        list.onItemSelected(app.getAdaptiveBooks().indexOf(book(sku)));
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(IssueViewActivity.class, intent).setup().get();
    }

    AdaptiveBook book(String sku) {
        // Looks the sku up in app.bookList and returns null when no book has it.
        for (AdaptiveBook book : app.bookList) {
            if (book.productPurchaseID.equals(sku)) {
                return book;
            }
        }
        return null;
    }

    /**
     * Checks that the popup is open with exactly two rows and that the chosen row shows the
     * expected name and price, then clicks that row and expects the popup to close.
     */
    void chooseSubscription(SubscriptionPopup popup, int row, String name, String price) {
        assertTrue(popup.mWindow.isShowing());
        ViewGroup rows = (ViewGroup) popup.mWindow.getContentView();
        assertEquals(2, rows.getChildCount());
        assertEquals(name, ((TextView) rows.getChildAt(row).findViewById(R.id.subscription_name)).getText().toString());
        assertEquals(price, ((TextView) rows.getChildAt(row).findViewById(R.id.subscription_price)).getText().toString());
        rows.getChildAt(row).performClick();
        assertFalse(popup.mWindow.isShowing());
    }

    /**
     * The result and purchase are saved before the app's own listener runs, so the app's handling
     * still takes place.
     */
    IabHelper.OnIabPurchaseFinishedListener recording(final IabHelper.OnIabPurchaseFinishedListener appListener) {
        return new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                results.add(result);
                purchases.add(info);
                appListener.onIabPurchaseFinished(result, info);
            }
        };
    }
}
