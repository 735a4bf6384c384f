/*
 * Checks that screen views and a purchase are logged under the FirebaseAnalytics tag. The issue
 * list logs its all and downloaded views, the PDF viewer logs the opened document's name, and
 * registerGaPurchase logs the purchase value together with its currency.
 */
package com.zenrera.readerx;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.artifex.mupdflib.MuPDFActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void screensAndPurchasesAreLogged() throws Exception {
        TestSupport.server();
        ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        assertTrue(logged("view_item item_category=screen item_name=issueList (all)"));
        // Choosing navigation item 1 switches the list to downloaded issues, which must log a
        // second screen name.
        list.getSupportActionBar().setSelectedNavigationItem(1);
        assertTrue(logged("item_name=issueList (downloaded)"));

        // the PDF viewer reports its screen through the callback the application set
        Robolectric.buildActivity(MuPDFActivity.class, new Intent().putExtra("docname", "issue1.pdf")).setup();
        assertTrue(logged("item_name=pdfView (issue1.pdf)"));

        IssueApplication.registerGaPurchase("GPA.1", "Issue", "readerx.issue_2024_06", "singleItemPurchase", 2.99, "EUR");
        assertTrue(logged("value=2.99 EUR"));
    }

    /**
     * Matches by substring, so each assertion can name just part of a logged message.
     */
    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
