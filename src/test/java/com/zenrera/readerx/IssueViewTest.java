/*
 * Drives the issue detail screen against the local test server. showList builds the issue list,
 * waits until loading settles and can filter it through the toolbar search. tap clicks the
 * matching grid cell and builds IssueViewActivity from the intent the list started. The helpers
 * share the fields app, list, view and cellLabel, so showList must run before tap, and tap before
 * anything that reads view. The tests then cover the detail fields, the full-screen cover,
 * download with its permission and progress, cancel, opening in the PDF viewer and confirmed
 * deletion.
 */
package com.zenrera.readerx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.artifex.mupdflib.MuPDFActivity;
import com.zenrera.readerx.sqlite.AdaptiveBook;
import com.zenrera.readerx.utils.MD5;
import com.zenrera.readerx.utils.StickyGridHeadersPullToRefresh;
import com.zenrera.readerx.utils.StorageUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.concurrent.Callable;

/** Jobs 5 and 6: an issue tapped in the list opens its view; download, cancel, open and delete. */
@RunWith(RobolectricTestRunner.class)
public class IssueViewTest {

    /**
     * The application under test; the tests read its book list, its count of active requests, its
     * database handler and its data provider.
     */
    private IssueApplication app;
    private ItemListActivity list;
    /**
     * Status label of the cell that tap clicked, kept so tests can check that the grid reflects
     * what happens on the detail screen.
     */
    private TextView cellLabel;
    private IssueViewActivity view;

    /**
     * A null search leaves the grid unfiltered; any other text is submitted as a search query.
     */
    private void showList(String search) throws Exception {
        TestSupport.server();
        app = (IssueApplication) RuntimeEnvironment.getApplication();
        list = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both conditions are required, so the grid is read only once no request is in
                // flight and at least one book is loaded.
                return app.mActiveRequestCount == 0 && app.bookList.size() > 0;
            }
        });
        if (search != null) {
            // The SearchView is taken from the first options menu item; passing true to setQuery
            // submits the text as well as typing it.
            MenuItem item = shadowOf(list).getOptionsMenu().getItem(0);
            ((SearchView) item.getActionView()).setQuery(search, true);
            // Idling the main looper runs the work queued by the submitted query, so the grid
            // shows the filtered issues before tap searches it.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the issue's cell in the grid and starts the screen that the tap asks for. */
    private IssueViewActivity tap(int productId) {
        // The grid is wrapped in a pull-to-refresh view; getRefreshableView returns the inner
        // GridView whose children are the laid-out cells.
        GridView grid = ((StickyGridHeadersPullToRefresh) list.findViewById(R.id.asset_grid)).getRefreshableView();
        // Only cells that are currently laid out are searched, so the issue must be visible; if no
        // cell's tag matches, nothing is clicked and cellLabel keeps its old value.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (cell.getTag() instanceof AdaptiveBook && ((AdaptiveBook) cell.getTag()).productID == productId) {
                cellLabel = (TextView) cell.findViewById(R.id.grid_item_status_label);
                // Child index i becomes an adapter position by adding the first visible position,
                // e.g. child 2 with first visible 3 is position 5; the product id is passed as the
                // row id.
                grid.performItemClick(cell, grid.getFirstVisiblePosition() + i, productId);
            }
        }
        // Under Robolectric the click only records the started intent, so the detail activity is
        // built from it here and stored in view for the other helpers.
        Intent intent = shadowOf(list).getNextStartedActivity();
        return view = Robolectric.buildActivity(IssueViewActivity.class, intent).setup().get();
    }

    /**
     * The downloaded PDF is expected in the .documents subdirectory of the app's files area, named
     * by the MD5 hash of the server base URL joined with the issue's documentURL, plus .pdf.
     */
    private File documentFile() {
        return new File(StorageUtils.getFilesSubDirectory(app, ".documents"),
                MD5.MD5Hash(IssueApplication.ServerDocumentBaseURL + view.bookInfo.documentURL) + ".pdf");
    }

    /**
     * Downloads, cancels and deletes change the state asynchronously, so the tests poll for the
     * expected state instead of asserting it at once.
     */
    private void waitForState(final AdaptiveBook.DownloadState state) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.bookInfo.getDownloadState() == state;
            }
        });
    }

    /** The test issue, downloaded with the storage permission already granted. */
    private void downloadTestIssue() throws Exception {
        // Issue 1 is the test issue, which shows a download button without any purchase.
        showList(null);
        tap(1);
        // The permission is granted before the click so the download starts at once, skipping the
        // request path that downloadAfterPermission... covers.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view.findViewById(R.id.download_document).performClick();
        waitForState(AdaptiveBook.DownloadState.COMPLETE);
    }

    private int visibility(int id) {
        return view.findViewById(id).getVisibility();
    }

    /**
     * Puts the transfer rate of the server returned by TestSupport.server() back to 0 after every
     * test, so a throttle set by one test does not carry into the next.
     */
    @After
    public void fullSpeed() throws Exception {
        TestSupport.server().setTransferRate(0);
    }

    /**
     * The search text has no diacritics, yet the description highlights the accented word ceļojumi
     * in red, so the match ignores accents.
     */
    @Test
    public void tappedIssueShowsCoverDetailsHighlightAndNoDownloadWithoutEntitlement() throws Exception {
        showList("celojumi");
        tap(4);
        AdaptiveBook book = view.bookInfo;
        assertEquals(4, book.productID);
        assertEquals("Septembra numurs 2025", ((TextView) view.findViewById(R.id.product_name_label)).getText().toString());
        TextView date = (TextView) view.findViewById(R.id.publishing_date_label);
        assertEquals(book.publishingDateString, date.getText().toString());
        assertEquals(View.VISIBLE, date.getVisibility());
        assertEquals(view.getString(R.string.doc_label_size) + ": 0.2 MB", ((TextView) view.findViewById(R.id.file_size_label)).getText().toString());
        String html = shadowOf((WebView) view.findViewById(R.id.detailed_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Tālie <span style=\"color:#FF0000;\">ceļojumi</span> pa Latgali un Kurzemi.<br />"));
        final ImageView cover = (ImageView) view.findViewById(R.id.issue_image_view);
        // The cover image loads asynchronously, so the test polls until the ImageView has a
        // drawable.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cover.getDrawable() != null;
            }
        });
        // not bought, no subscription: nothing to download, open or delete
        assertEquals(View.INVISIBLE, visibility(R.id.download_document));
        assertEquals(View.INVISIBLE, visibility(R.id.open_document));
        assertEquals(View.INVISIBLE, visibility(R.id.delete_document));
    }

    @Test
    public void coverOpensFullScreenAndTapClosesIt() throws Exception {
        showList(null);
        // an empty search text highlights nothing and leaves the description whole
        app.setSearchableString("");
        // tap returns the new detail activity, so the cover click can be chained onto it.
        tap(1).findViewById(R.id.issue_image_view).performClick();
        String html = shadowOf((WebView) view.findViewById(R.id.detailed_webview)).getLastLoadDataWithBaseURL().data;
        // The expected text starts right after a ">", so no highlight span was inserted for the
        // empty search.
        assertTrue(html, html.contains(">Bezmaksas testa numurs, lai pārbaudītu lietotni.<br />"));
        // The full-screen cover is a PopupWindow, found through the application shadow; it must
        // fill the screen in both directions and use the left pop-down animation.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, popup.getWidth());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, popup.getHeight());
        assertEquals(R.style.Animations_PopDownMenu_Left, popup.getAnimationStyle());
        final ImageView picture = (ImageView) popup.getContentView().findViewById(R.id.issue_cover_image_view);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return picture.getDrawable() != null;
            }
        });
        // Tapping the enlarged picture is what dismisses the popup.
        picture.performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void downloadAfterPermissionWritesPdfWithProgressAndMarksDownloaded() throws Exception {
        // The download is throttled so that progress values strictly between 0 and 100 can be seen
        // before it completes.
        TestSupport.server().setTransferRate(200000);
        showList(null);
        tap(1);
        assertEquals(View.VISIBLE, visibility(R.id.download_document));
        // Without the permission the click only asks for it, using the storage request code, and
        // the download stays NOT_STARTED.
        view.findViewById(R.id.download_document).performClick();
        assertEquals(MarshMallowPermission.EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE, shadowOf(view).getLastRequestedPermission().requestCode);
        assertEquals(AdaptiveBook.DownloadState.NOT_STARTED, view.bookInfo.getDownloadState());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not deliver the permission answer by itself, so the test grants the
        // permission and then calls the result callback with the same request code.
        view.onRequestPermissionsResult(MarshMallowPermission.EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        final ProgressBar bar = (ProgressBar) view.findViewById(R.id.issue_view_document_progressbar);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bar.getProgress() > 0 && bar.getProgress() < 100;
            }
        });
        assertEquals(View.VISIBLE, bar.getVisibility());
        // While the download runs, the grid cell reads the downloaded-status text, a space and the
        // percentage, e.g. "<downloaded> 42%", where 42 is the bar's current progress.
        assertEquals(view.getString(R.string.doc_status_downloaded) + " " + bar.getProgress() + "%", cellLabel.getText().toString());

        waitForState(AdaptiveBook.DownloadState.COMPLETE);
        // The file on disk must match the size the book reports, which is 205364 bytes for the
        // test issue.
        assertEquals(view.bookInfo.fileSize, documentFile().length());
        assertEquals(205364, documentFile().length());
        assertEquals(view.getString(R.string.doc_status_downloaded), cellLabel.getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.open_document));
        assertEquals(View.VISIBLE, visibility(R.id.delete_document));
        assertEquals(View.INVISIBLE, visibility(R.id.download_document));
        // the list's next load of the books stores what the file says
        app.loadAdaptiveBooks();
        // The database flag is checked only after loadAdaptiveBooks, which is when it gets stored.
        assertTrue(app.mDatabaseHandler.getBook(1).downloadedProduct);
    }

    @Test
    public void cancelStopsDownloadPartWayAndDeletesPartialFile() throws Exception {
        // This slower rate gives the cancel click time to land part way through the download.
        TestSupport.server().setTransferRate(40000);
        // a second issue, bought, so that it may be downloaded
        showList("celojumi");
        // After the "celojumi" filter, the first book is issue 4, which has no entitlement. It is
        // marked purchased and saved, then the books are reloaded and the grid is notified, so
        // both the cell and the detail screen see the purchase.
        AdaptiveBook bought = app.getAdaptiveBooks().get(0);
        bought.purchasedProduct = true;
        app.mDatabaseHandler.setBook(bought);
        app.loadAdaptiveBooks();
        app.mItemListFragment.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        tap(4);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final TextView button = (TextView) view.findViewById(R.id.download_document);
        button.performClick();
        // The test waits for at least 5% progress and bytes on disk, so the cancel has a partial
        // file to remove.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.bookInfo.getProgress() >= 5 && documentFile().length() > 0;
            }
        });
        // While a download runs, the download button doubles as the cancel button.
        assertEquals(view.getString(R.string.doc_button_cancel), button.getText().toString());

        button.performClick();
        Thread.sleep(1000);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A cancelled download ends in the FAILED state rather than NOT_STARTED.
                return view.bookInfo.getDownloadState() == AdaptiveBook.DownloadState.FAILED;
            }
        });
        assertFalse(documentFile().exists());
        assertEquals(view.getString(R.string.doc_button_download), button.getText().toString());
        assertEquals(View.INVISIBLE, visibility(R.id.open_document));
        // The cell falls back to the purchased label, because the purchase still stands.
        assertEquals(view.getString(R.string.doc_status_purchased), cellLabel.getText().toString());
    }

    @Test
    public void openHandsFilePasswordAndSettingsToViewer() throws Exception {
        downloadTestIssue();
        // The preference is read when Open is pressed, so it is set before the click; the reader
        // idle key is left unset, and the viewer gets idleenabled as false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefKeyShowDocumentLinks", true).commit();
        view.findViewById(R.id.open_document).performClick();
        Intent intent = shadowOf(view).getNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(documentFile().getAbsolutePath(), intent.getData().getPath());
        // The viewer receives the decrypted form of the book's encodedPassword, produced by the
        // data provider.
        assertEquals(app.mDataProvider.decriptPassword(view.bookInfo.encodedPassword), intent.getStringExtra("password"));
        assertTrue(intent.getBooleanExtra("linkhighlight", false));
        assertFalse(intent.getBooleanExtra("idleenabled", true));

        // Clearing the log first means the analytics check below sees only what the viewer logged.
        ShadowLog.clear();
        MuPDFActivity reader = Robolectric.buildActivity(MuPDFActivity.class, intent).setup().get();
        // The viewer's first content view is a TextView whose text includes the file size and the
        // two flags it received.
        String shown = ((TextView) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        assertTrue(shown, shown.contains("(205364 bytes)") && shown.contains("Link highlight: true") && shown.contains("Idle enabled: false"));
        boolean reported = false;
        // The check passes if any analytics log entry names the pdfView item with the file name
        // issue1.pdf.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            reported |= item.msg.contains("item_name=pdfView (issue1.pdf)");
        }
        assertTrue(reported);
    }

    @Test
    public void deleteAsksFirstCancelKeepsOkRemoves() throws Exception {
        downloadTestIssue();
        view.findViewById(R.id.delete_document).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(view.getString(R.string.alert_delete_content_message), shadowOf(dialog).getMessage().toString());
        // Choosing the negative button keeps the file and the Open button.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(documentFile().exists());
        assertEquals(View.VISIBLE, visibility(R.id.open_document));

        view.findViewById(R.id.delete_document).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(documentFile().exists());
        assertEquals(AdaptiveBook.DownloadState.NOT_STARTED, view.bookInfo.getDownloadState());
        assertEquals(View.VISIBLE, visibility(R.id.download_document));
        assertEquals(View.INVISIBLE, visibility(R.id.open_document));
        assertEquals(view.getString(R.string.doc_status_test_issue), cellLabel.getText().toString());
        assertFalse(app.mDatabaseHandler.getBook(1).downloadedProduct);
    }
}
