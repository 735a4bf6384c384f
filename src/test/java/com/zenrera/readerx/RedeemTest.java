/*
 * Tests the redeem screen. A code typed into the field is sent with the use-code button, and the
 * reply is shown in an alert whose text the helpers read before pressing OK. One test redeems a
 * print code that unlocks issues 3 and 4, then feeds the same code twice through the scanner
 * callback. The other maps each code state the server reports to its message, and checks which
 * codes are refused before any request is made.
 */
package com.zenrera.readerx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.zenrera.readerx.sqlite.AdaptiveBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class RedeemTest {

    /**
     * Reads the latest dialog straight after the click, so it relies on the reply dialog being
     * shown by then; the first test instead waits on the application before calling closeMessage.
     */
    private static String redeem(RedeemActivity redeem, String code) {
        ((EditText) redeem.findViewById(R.id.redeem_code_input)).setText(code);
        redeem.findViewById(R.id.use_code_button).performClick();
        return closeMessage();
    }

    /** The redeem message's text; OK closes it. */
    private static String closeMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the OK button, such as finishing the screen after a
        // successful redemption.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /**
     * Linear search by product id over the application's current books; returns null if no book
     * has that id.
     */
    private static AdaptiveBook book(IssueApplication app, int id) {
        for (AdaptiveBook book : app.getAdaptiveBooks()) {
            if (book.productID == id) return book;
        }
        return null;
    }

    @Test
    public void printCodeUnlocksItsIssuesAndScannedCodeRedeemsOnce() throws Exception {
        TestSupport.server();
        final IssueApplication app = (IssueApplication) RuntimeEnvironment.getApplication();
        // a device of its own, as the server remembers the devices that used a code
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefKeyUDID", "redeem-" + System.nanoTime()).commit();
        Robolectric.buildActivity(ItemListActivity.class).setup();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return app.mActiveRequestCount == 0 && app.bookList.size() == 6; }
        });
        // Precondition: before the code is used, issue 3 has no print subscription.
        assertFalse(book(app, 3).activeWithPrintSubscription);

        RedeemActivity redeem = Robolectric.buildActivity(RedeemActivity.class).setup().get();
        ((EditText) redeem.findViewById(R.id.redeem_code_input)).setText("PRINT001");
        redeem.findViewById(R.id.use_code_button).performClick();
        // The redemption is asynchronous, so the test polls until requests are done and issue 3
        // carries the subscription.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return app.mActiveRequestCount == 0 && book(app, 3).activeWithPrintSubscription; }
        });
        assertEquals(redeem.getString(R.string.alert_redeem_success_used_message), closeMessage());
        // A successful redemption finishes the redeem screen once OK is pressed.
        assertTrue(redeem.isFinishing());

        // the grid shows 2025's issues (the code's period) as print-subscribed, and they can be downloaded
        for (int id = 1; id <= 6; id++) {
            AdaptiveBook book = book(app, id);
            // Of the six issues, exactly 3 and 4 must carry the print subscription.
            assertEquals(id == 3 || id == 4, book.activeWithPrintSubscription);
            if (book.activeWithPrintSubscription) {
                assertEquals(app.getString(R.string.doc_status_print_subscribed), book.getStatusLabel().getText().toString());
                // The detail screen is opened by the book's index in the application's list, which
                // it reads from the position extra.
                Intent open = new Intent(app, IssueViewActivity.class).putExtra("position", app.getAdaptiveBooks().indexOf(book));
                IssueViewActivity view = Robolectric.buildActivity(IssueViewActivity.class, open).setup().get();
                assertEquals(View.VISIBLE, view.findViewById(R.id.download_document).getVisibility());
            }
        }

        // a scanned code fills the field and is sent once, however many frames show it
        redeem = Robolectric.buildActivity(RedeemActivity.class).setup().get();
        // Reflection reads BarcodeView's private callback field, so scan results can be fed in
        // without a camera.
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        BarcodeCallback scanner = (BarcodeCallback) callback.get(((CompoundBarcodeView) redeem.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView());
        BarcodeResult scan = new BarcodeResult(new Result("PRINT001", null, null, BarcodeFormat.QR_CODE), null);
        // The dialog count is taken before the scans; two identical results must add only one
        // dialog, so the code is sent once.
        int dialogs = ShadowDialog.getShownDialogs().size();
        scanner.barcodeResult(scan);
        scanner.barcodeResult(scan);
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("PRINT001", ((EditText) redeem.findViewById(R.id.redeem_code_input)).getText().toString());
        // This device has already used the code, so the second redemption gets the
        // assigned-to-this-device message and the screen stays open.
        assertEquals(redeem.getString(R.string.alert_redeem_assigned_to_this_device_message), closeMessage());
        assertFalse(redeem.isFinishing());
    }

    @Test
    public void eachCodeStateShowsItsMessage() throws Exception {
        TestSupport.server();
        RedeemActivity redeem = Robolectric.buildActivity(RedeemActivity.class).setup().get();
        // Each row pairs a code with the message expected for it; the code doubles as the
        // assertion's failure text.
        String[][] cases = {
                {"NOSUCH01", redeem.getString(R.string.alert_redeem_wrong_code_message)},
                {"USEDUP01", redeem.getString(R.string.alert_redeem_used_limited_times_message)},
                {"BLOCKED1", redeem.getString(R.string.alert_redeem_code_blocked_message)},
                {"INACTIV1", redeem.getString(R.string.alert_redeem_not_active_message)}};
        for (String[] c : cases) {
            assertEquals(c[0], c[1], redeem(redeem, c[0]));
        }

        // with no server behind the URL: a code of the wrong form is refused without asking it
        String url = IssueApplication.ServerVerifyRedeemURL;
        // Port 1 on localhost has no server. The static URL is restored in finally, so later tests
        // reach the real server even if an assertion fails.
        IssueApplication.ServerVerifyRedeemURL = "http://localhost:1/api/verify_redeem";
        try {
            // The seven-character PRINT01 and the hyphenated PRINT-01 are refused as wrong without
            // a request, while the eight-character PRINT001 is sent and fails to connect.
            assertEquals(redeem.getString(R.string.alert_redeem_wrong_code_message), redeem(redeem, "PRINT01"));
            assertEquals(redeem.getString(R.string.alert_redeem_wrong_code_message), redeem(redeem, "PRINT-01"));
            assertEquals(redeem.getString(R.string.alert_redeem_cannot_connect_message), redeem(redeem, "PRINT001"));
        } finally {
            IssueApplication.ServerVerifyRedeemURL = url;
        }
        // None of these failures closes the redeem screen.
        assertFalse(redeem.isFinishing());
    }
}
