/*
 * Exercises the issue list screen. Each test starts once TestSupport.server() has been called and
 * the list's first load has finished. The tests check the stored catalogue and its year grouping,
 * a sync that meets an unreadable date, pull to refresh with its last-updated text, tab filtering,
 * search, and the progress item and empty-grid text. waitForLoad polls until no request is active
 * and the grid has stopped refreshing. shownIssueIds checks the grid's book cells against
 * app.getAdaptiveBooks() and returns that list's purchase ids.
 */
package com.zenrera.readerx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenrera.readerx.sqlite.AdaptiveBook;
import com.zenrera.readerx.utils.MD5;
import com.zenrera.readerx.utils.StickyGridHeadersPullToRefresh;
import com.zenrera.readerx.utils.StorageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The issue list against the content server replacement: sync, pull to refresh, tabs, search.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueListTest {

    private IssueApplication app;
    private ItemListActivity activity;
    private StickyGridHeadersPullToRefresh grid;

    @Before
    public void startList() throws Exception {
        TestSupport.server();
        app = (IssueApplication) RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        // The grid is the pull-to-refresh wrapper; the sticky grid and its adapter sit inside it
        // as the refreshable view.
        grid = (StickyGridHeadersPullToRefresh) activity.findViewById(R.id.asset_grid);
        waitForLoad();
    }

    private void waitForLoad() throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.mActiveRequestCount == 0 && !grid.isRefreshing();
            }
        });
    }

    private List<String> shownIssueIds() {
        // The adapter also returns header rows, so only AdaptiveBook items are counted as cells.
        ListAdapter adapter = grid.getRefreshableView().getAdapter();
        List<String> ids = new ArrayList<String>();
        for (AdaptiveBook book : app.getAdaptiveBooks()) {
            ids.add(book.productPurchaseID);
        }
        // the grid shows each book of the app's current list, headers aside
        int items = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof AdaptiveBook) {
                items++;
            }
        }
        // The number of book cells must equal the app list's size; the returned ids come from the
        // app list, not from the grid.
        assertEquals(ids.size(), items);
        return ids;
    }

    private String emptyLabel() {
        return ((TextView) grid.getRefreshableView().getEmptyView().findViewById(R.id.empty_grid_label)).getText().toString();
    }

    @Test
    public void syncStoresCatalogueAndShowsItGroupedByYear() {
        assertEquals(6, app.mDatabaseHandler.getBooksCount());
        assertEquals(6, shownIssueIds().size());
        // test issue first, then newest first, one header a year
        assertEquals(IssueApplication.TestIssueKey, app.bookList.get(0).productPurchaseID);
        assertEquals("[Test issue, 2026, 2025, 2024]", app.getGroupList().toString());
        // The test issue's label, bound by the grid adapter, must show the test-issue status text.
        assertEquals(activity.getString(R.string.doc_status_test_issue), app.bookList.get(0).getStatusLabel().getText().toString());
        assertEquals(2, app.getSubscriptions().size());
    }

    @Test
    public void syncSkipsAnIssueWhoseDateItCannotReadAndStoresTheRest() throws Exception {
        HttpServer catalogue = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        catalogue.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // %d takes the id and %1$d reuses that first argument, so id 7 gets sku
                // readerx.issue_7; %s takes the publishing date.
                String product = "{\"id\": %d, \"android_product_purchase_id\": \"readerx.issue_%1$d\", \"product_name\": \"N\","
                        + " \"description_text\": \"\", \"publishing_date\": \"%s\", \"thumbnail_url\": \"\", \"document_url\": \"\","
                        + " \"encoded_password\": \"\", \"active_product\": 1, \"printing\": 0, \"emailing\": 0, \"document_size\": 1}";
                // Issue 7's date is free text, while issue 8's uses the year-month-day
                // hour:minute:second form.
                byte[] body = ("[{\"productList\": [" + String.format(product, 7, "July 2026") + ", "
                        + String.format(product, 8, "2026-08-01 00:00:00") + "]}]").getBytes("ISO-8859-1");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        catalogue.start();
        // The static URL is pointed at this server, and the finally block restores it so that
        // later tests use the default again.
        String url = IssueApplication.ServerAllDataURL;
        IssueApplication.ServerAllDataURL = "http://localhost:" + catalogue.getAddress().getPort() + "/";
        try {
            // Called directly on the test thread, so the assertions run after the sync has
            // finished.
            app.mDataProvider.synchronizeData();
        } finally {
            IssueApplication.ServerAllDataURL = url;
            catalogue.stop(0);
        }
        // Six books were stored before; issue 7 is skipped and issue 8 is added, which gives 7.
        assertEquals(7, app.mDatabaseHandler.getBooksCount());
        assertEquals("readerx.issue_8", app.mDatabaseHandler.getBook(8).productPurchaseID);
    }

    @Test
    public void pullToRefreshReloadsAndShowsLastUpdated() throws Exception {
        // Removing one book before the refresh makes the restored count of six show that the
        // refresh reloaded the catalogue.
        app.mDatabaseHandler.deleteBook(app.bookList.get(1));
        app.loadAdaptiveBooks();
        // A known placeholder lets the test prove that the refresh wrote a new time.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefKeyLastUpdated", "never").commit();

        pull(grid);
        // The refresh has already begun when the touch sequence ends.
        assertTrue(grid.isRefreshing());
        waitForLoad();

        assertEquals(6, app.bookList.size());
        String lastUpdated = PreferenceManager.getDefaultSharedPreferences(app).getString("prefKeyLastUpdated", "");
        assertNotEquals("never", lastUpdated);
        TextView label = (TextView) grid.findViewById(com.handmark.pulltorefresh.library.R.id.pull_to_refresh_sub_text);
        // The wrapper's sub text must show the reload_last_updated string filled with the stored
        // time.
        assertEquals(activity.getString(R.string.reload_last_updated, lastUpdated), label.getText().toString());
    }

    /**
     * Drags from y=10 to y=1000 in 25 moves of 40 pixels (40, 80 … 1000) and then lifts, enough
     * for the refresh to start, as the test asserts.
     */
    private static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 1000; y += 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 100, 1000, 0));
    }

    @Test
    public void tabsNarrowTheGrid() throws Exception {
        // the test issue's file is complete and issue 2 is bought
        AdaptiveBook test = app.bookList.get(0);
        // The file is named by the MD5 of the full document URL plus .pdf, inside the .documents
        // subfolder.
        File pdf = new File(StorageUtils.getFilesSubDirectory(app, ".documents"), MD5.MD5Hash(IssueApplication.ServerDocumentBaseURL + test.documentURL) + ".pdf");
        RandomAccessFile file = new RandomAccessFile(pdf, "rw");
        // Setting the length to fileSize makes the file complete by size without writing any
        // content.
        file.setLength(test.fileSize);
        file.close();
        AdaptiveBook bought = app.bookList.get(1);
        bought.purchasedProduct = true;
        app.mDatabaseHandler.setBook(bought);
        app.loadAdaptiveBooks();

        // Tab 1 lists downloaded issues and tab 2 bought issues, so each shows just the issue
        // prepared above.
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
        assertEquals("[" + test.productPurchaseID + "]", shownIssueIds().toString());
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(2));
        assertEquals("[" + bought.productPurchaseID + "]", shownIssueIds().toString());

        pdf.delete();
        app.loadAdaptiveBooks();
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
        // Without its file the test issue leaves tab 1, and the grid shows the not-found text.
        assertEquals(0, shownIssueIds().size());
        assertEquals(activity.getString(R.string.doc_list_not_found), emptyLabel());
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(0));
        assertEquals(6, shownIssueIds().size());
    }

    @Test
    public void searchIgnoresAccentsAndCaseAndResets() {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem searchItem = menu.getItem(0);
        SearchView search = (SearchView) MenuItemCompat.getActionView(searchItem);

        // An uppercase query without accents still finds the one issue that contains the word.
        search.setQuery("ZURNALS", true);
        assertEquals("[readerx.issue_2025_03]", shownIssueIds().toString());

        search.setQuery("nekas tāds", true);
        assertEquals(0, shownIssueIds().size());
        // A search with no match shows the not-found text, not the no-data text.
        assertEquals(activity.getString(R.string.doc_list_not_found), emptyLabel());

        // An empty query brings all six issues back even without submitting it.
        search.setQuery("", false);
        assertEquals(6, shownIssueIds().size());

        // the date text matches too: the test issue and June are of 2024
        search.setQuery("2024", true);
        assertEquals(2, shownIssueIds().size());
        // Expanding and then collapsing the search item clears the stored search string and
        // restores the full list.
        searchItem.expandActionView();
        searchItem.collapseActionView();
        assertEquals(null, app.getSearchableString());
        assertEquals(6, shownIssueIds().size());
    }

    @Test
    public void progressItemFollowsRequestsAndEmptyGridSaysNoData() throws Exception {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // The progress item is the menu's last item.
        MenuItem progress = menu.getItem(menu.size() - 1);
        assertFalse(progress.isVisible());
        app.increaseRequests();
        assertTrue(progress.isVisible());
        app.decreaseRequests();
        // Starting from 0, one increase and two decreases leave the count at 0, not at -1, and the
        // item hidden.
        app.decreaseRequests();
        assertEquals(0, app.mActiveRequestCount);
        assertFalse(progress.isVisible());

        // Deleting every row of the book table empties the list, so the grid shows the no-data
        // text instead of the not-found text.
        app.mDatabaseHandler.getWritableDatabase().delete("book", null, null);
        app.loadAdaptiveBooks();
        app.mItemListFragment.notifyDataSetChanged();
        assertEquals(activity.getString(R.string.doc_list_no_data), emptyLabel());
    }
}
