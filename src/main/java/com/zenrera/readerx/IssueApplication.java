/*
 * Holds process-wide app state for the issue reader: static server and feature settings, the issue
 * and subscription lists loaded from the local database, and the filtered view of issues that the
 * list screens read. onCreate must run first, because it records the system language, switches to
 * the saved app language, and builds the data provider and database handler on that localized
 * context before loading subscriptions and books. Search text and the issue filter are applied
 * together by one private rebuild step, and every setter and reload triggers it. A shared request
 * counter shows or hides a refresh menu item. Static helpers send screen, event and purchase
 * events to Firebase Analytics through a lazily created instance.
 */
package com.zenrera.readerx;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.artifex.mupdflib.CallbackApplication;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenrera.readerx.bill.IabHelper;
import com.zenrera.readerx.gcm.GcmServiceUtils;
import com.zenrera.readerx.sqlite.AdaptiveBook;
import com.zenrera.readerx.sqlite.DatabaseHandler;
import com.zenrera.readerx.sqlite.Subscription;
import com.zenrera.readerx.utils.DataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("SameParameterValue")
public class IssueApplication extends Application {

    public static boolean AllHistoryAvailableOnActiveSubscription;
    public static int BackIssueCount;
    public static String DateFormatType;
    public static String DemoIssueKey;
    public static String GA_PROD_PROPERTY_ID;
    public static String GA_TEST_PROPERTY_ID;
    public static String GCM_SENDER_ID;
    public static boolean HideDateFields;
    public static boolean HideInActive;
    public static String IssueGroupDateFormat;
    public static boolean RedeemViewAllowed;
    public static boolean RequestRestorePurchasesOnFirstLaunch;
    public static String ServerAllDataURL;
    public static String ServerAllowedUserAgent;
    public static String ServerAllowedUserName;
    public static String ServerAllowedUserPassword;
    public static String ServerDocumentBaseURL;
    public static String ServerGcmsApiURL;
    public static String ServerThumbBaseURL;
    public static String ServerVerifyPurchaseURL;
    public static String ServerVerifyRedeemURL;
    public static boolean ShowLinkInFooterOfSubscriptionList;
    public static String TestIssueKey;
    public static Double VATValue;
    public static String base64EncodedPublicKey;

    // The app's settings, read process-wide. The content server is the replacement in stubs/,
    // on this machine. No store key is held, so every purchase signature check fails.
    static {
        String server = "http://localhost:8765/";
        AllHistoryAvailableOnActiveSubscription = false;
        BackIssueCount = 3;
        DateFormatType = "month_year";
        DemoIssueKey = "readerx.demo_issue";
        GA_PROD_PROPERTY_ID = "";
        GA_TEST_PROPERTY_ID = "";
        GCM_SENDER_ID = "100000000001";
        HideDateFields = false;
        HideInActive = true;
        IssueGroupDateFormat = "yyyy";
        RedeemViewAllowed = true;
        RequestRestorePurchasesOnFirstLaunch = false;
        ServerAllDataURL = server + "api/all_data";
        ServerAllowedUserAgent = "ReaderX-Android";
        ServerAllowedUserName = "readerx";
        ServerAllowedUserPassword = "readerx-pass";
        ServerDocumentBaseURL = server + "documents/";
        ServerGcmsApiURL = server + "api/gcm";
        ServerThumbBaseURL = server + "thumbs/";
        ServerVerifyPurchaseURL = server + "api/verify_purchase";
        ServerVerifyRedeemURL = server + "api/verify_redeem";
        ShowLinkInFooterOfSubscriptionList = false;
        TestIssueKey = "readerx.test_issue";
        VATValue = 0.21;
        base64EncodedPublicKey = "";
    }


    public IabHelper mHelper;
    /**
     * Count of outstanding requests, changed through increaseRequests and decreaseRequests; it is
     * public, so a direct write skips the menu visibility update.
     */
    public int mActiveRequestCount;
    private MenuItem mCurrentRefreshMenuItem;
    public IssueViewActivity mIssueView;
    public ItemListFragment mItemListFragment;

    /**
     * Every book from the database, replaced wholesale by loadAdaptiveBooks and returned as-is
     * when neither a search nor a filter is active.
     */
    public ArrayList<AdaptiveBook> bookList = new ArrayList<>();
    /**
     * One reused list rebuilt in place by setFilteredBookList, so a reference obtained earlier
     * from getAdaptiveBooks reflects later rebuilds.
     */
    private ArrayList<AdaptiveBook> filteredBookList = new ArrayList<>();

    public ArrayList<Subscription> subscriptionList = new ArrayList<>();
    /**
     * Publishing date groups in database order, rebuilt by loadAdaptiveBooks.
     */
    private List<String> groupList = new ArrayList<>();

    /**
     * Null means no search; any non-null value, even an empty one, makes getAdaptiveBooks return
     * the filtered list.
     */
    private String mSearchableString = null;
    public DataProvider mDataProvider;
    public DatabaseHandler mDatabaseHandler;
    private AppConstants.IssuesFilter issuesFilter = AppConstants.IssuesFilter.ALL;

    public GoogleCloudMessaging mGcm;
    public NotificationManager mNotificationManager;

    public Intent mNotificationServiceIntent = null;


    /**
     * Attaching an item at once syncs its visibility with the current request count.
     */
    public void setRefreshMenuItem(MenuItem item) {
        mCurrentRefreshMenuItem = item;
        updateRefreshMenuItem();
    }

    public void increaseRequests() {
        mActiveRequestCount++;
        updateRefreshMenuItem();
    }

    /**
     * Calls without a matching increase are absorbed: updateRefreshMenuItem clamps the count back to
     * zero, but only while a refresh item is attached.
     */
    public void decreaseRequests() {
        mActiveRequestCount--;
        updateRefreshMenuItem();
    }

    /**
     * The item is visible while at least one request is outstanding; with no item attached, the
     * count is left as it is, even if negative.
     */
    private void updateRefreshMenuItem() {
        if (mCurrentRefreshMenuItem != null) {
            if (mActiveRequestCount <= 0) {
                mActiveRequestCount = 0;
                mCurrentRefreshMenuItem.setVisible(false);
            } else {
                mCurrentRefreshMenuItem.setVisible(true);
            }
        }
    }

    public List<String> getGroupList() {
        return groupList;
    }

    public ArrayList<AdaptiveBook> getAdaptiveBooks() {
        // Only the fully unfiltered case returns the master list; otherwise the filtered list is
        // current, because each setter and loadAdaptiveBooks rebuild it.
        if (mSearchableString == null && issuesFilter == AppConstants.IssuesFilter.ALL) {
            return bookList;
        }
        return filteredBookList;
    }


    /**
     * Reloads books, derives the groups, then rebuilds the filtered list so that it does not keep
     * books from the previous load.
     */
    public void loadAdaptiveBooks() {
        bookList = mDatabaseHandler.getAllBooks();

        String tempDate = "";
        groupList.clear();
        // A group is added each time the value differs, case-insensitively, from the previous
        // book's value, so groups are distinct only when books arrive sorted by group: 2021, 2021,
        // 2020 gives [2021, 2020], but 2021, 2020, 2021 gives three entries.
        for (AdaptiveBook currentBook : bookList) {
            if (!tempDate.equalsIgnoreCase(currentBook.publishingDateGroup)) {
                groupList.add(currentBook.publishingDateGroup);
                tempDate = currentBook.publishingDateGroup;
            }
        }

        setFilteredBookList();
    }

    /**
     * Returns the highest productID among books that are neither the demo nor the test issue, or 0
     * when none qualifies; for IDs 9 (demo), 4 and 7 it returns 7.
     */
    public int getLatestBookId() {
        int result = 0;

        //latest book = book with highest productID value
        for (AdaptiveBook currentBook : bookList) {
            if (currentBook.productID > result) {
                if (!currentBook.productPurchaseID.equalsIgnoreCase(DemoIssueKey) && !currentBook.productPurchaseID.equalsIgnoreCase(TestIssueKey)) {
                    result = currentBook.productID;
                }
            }
        }

        return result;
    }

    private void setFilteredBookList() {
        // filter on description and publishing date text
        filteredBookList.clear();
        if (mSearchableString != null) {
            // accent- and case-insensitive match
            String searchText = mDataProvider.replaceAccents(mSearchableString).toLowerCase(Locale.getDefault());

            for (AdaptiveBook currentBook : bookList) {
                // Book text goes through the same accent replacement and lowercasing as the query,
                // so both sides are compared in one form.
                String desc = mDataProvider.replaceAccents(currentBook.descriptionText).toLowerCase(Locale.getDefault());
                String datePart = mDataProvider.replaceAccents(currentBook.publishingDateString).toLowerCase(Locale.getDefault());

                // A plain substring test on either field: a query of "2020" matches any book whose
                // date string contains it.
                if (desc.indexOf(searchText) >= 0 || datePart.indexOf(searchText) >= 0) {
                    filteredBookList.add(currentBook);
                }
            }
        }
        else {
            filteredBookList.addAll(bookList);
        }

        if (issuesFilter == AppConstants.IssuesFilter.PURCHASED) {
            // Walks backward, so removing index i does not shift the entries that are still to be
            // checked.
            for (int i = filteredBookList.size() - 1; i >= 0; i--) {
                // A book stays if any one of the four ownership flags is set.
                if (!filteredBookList.get(i).activeWithPrintSubscription && !filteredBookList.get(i).activeWithPurchasedSubscription && !filteredBookList.get(i).purchasedProduct && !filteredBookList.get(i).isPurchasedAsBackIssue) {
                    filteredBookList.remove(i);
                }
            }
        }
        else if (issuesFilter == AppConstants.IssuesFilter.DOWNLOADED) {
            for (int i = filteredBookList.size() - 1; i >= 0; i--) {
                if (!filteredBookList.get(i).downloadedProduct) {
                    filteredBookList.remove(i);
                }
            }
        }
    }

    /**
     * Changing the filter keeps the current search and rebuilds the list immediately.
     */
    public void setIssuesFilter(AppConstants.IssuesFilter newFilter) {
        issuesFilter = newFilter;
        setFilteredBookList();
    }

    public AppConstants.IssuesFilter getIssuesFilter() {
        return issuesFilter;
    }

    public void setSearchableString(String searchString) {
        mSearchableString = searchString;
        setFilteredBookList();
    }

    public String getSearchableString() {
        return mSearchableString;
    }

    public void loadSubscriptions() {
        subscriptionList = mDatabaseHandler.getAllSubscriptions();
    }

    public ArrayList<Subscription> getSubscriptions() {
        return subscriptionList;
    }

    /**
     * Applies the saved app language to the given context and returns a wrapper that callers can
     * use as their base context.
     */
    public static ContextWrapper changeLang(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        //get language of the app
        String lang = prefs.getString("prefKeyLanguage", context.getString(R.string.app_default_language));

        // Stores the resource default the first time, so later reads find a saved value.
        if (prefs.getString("prefKeyLanguage", "").equalsIgnoreCase("")) {
            prefs.edit().putString("prefKeyLanguage", lang).commit();
        }

        Resources res = context.getResources();
        // Change locale settings in the app.
        Configuration conf = res.getConfiguration();

        Locale locale;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = conf.getLocales().get(0);
        }
        else {
            //noinspection deprecation
            locale = conf.locale;
        }
        // With an empty language, the configuration is left alone and the wrapper holds the
        // original context.
        if (!lang.equals("")) {
            locale = new Locale(lang);
            // This also changes the JVM default locale, which the lowercasing in
            // setFilteredBookList then uses.
            Locale.setDefault(locale);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                conf.setLocale(locale);

                LocaleList localeList = new LocaleList(locale);
                LocaleList.setDefault(localeList);
            } else {
                //noinspection deprecation
                conf.locale = locale;
            }

            // Newer platforms get a separate localized context; older ones update the shared
            // resources in place.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                context = context.createConfigurationContext(conf);
            }
            else {
                //noinspection deprecation
                res.updateConfiguration(conf, res.getDisplayMetrics());
            }
        }
        return new ContextWrapper(context);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Stored before changeLang runs, because changeLang replaces the default locale and the
        // system language would then be lost.
        sharedPreferences.edit().putString("prefKeyOSLanguage",  Locale.getDefault().getLanguage()).commit();

        //get language of the app
        String lang = sharedPreferences.getString("prefKeyLanguage", getString(R.string.app_default_language));

        if (sharedPreferences.getString("prefKeyLanguage", "").equalsIgnoreCase("")) {
            sharedPreferences.edit().putString("prefKeyLanguage", lang).commit();
        }
        // Everything built below uses this localized context, and the analytics instance is later
        // created from it.
        mContext = changeLang(getApplicationContext());

        mDataProvider = new DataProvider(mContext);
        mDatabaseHandler = new DatabaseHandler(mContext);

        mActiveRequestCount = 0;


        // Needs the handler and provider created just above.
        loadSubscriptions();
        loadAdaptiveBooks();

        // remember the current app version
        String currentAppVersion = mDataProvider.getAppVersionName();
        String previousAppVersion = sharedPreferences.getString("prefKeyAppVersion", "");

        // The version is written only when it differs from the stored one.
        if (!previousAppVersion.equalsIgnoreCase(currentAppVersion)) {
            sharedPreferences.edit().putString("prefKeyAppVersion", currentAppVersion).commit();
        }

        //check specific strings
        if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException(
                    "Please put your app's public key in MainActivity.java. See README.");
        }
        if (getPackageName().startsWith("com.example")) {
            throw new RuntimeException(
                    "Please change the sample's package name! See README.");
        }

        if (GCM_SENDER_ID == null) {
            throw new RuntimeException("GCM Sender ID must be set");
        }

        // Installed last, after the context that getDefaultFirebase relies on has been set, so
        // screen callbacks from the viewer can log.
        CallbackApplication.MuPDFCallbackClass.callback = new Callback();
    }

    /**
     * Bridges screen names reported by the viewer library into registerGaScreenView.
     */
    class Callback implements CallbackApplication.MuPDFCallbackInterface {
        @Override
        public void callbackMethod(String screenName) {
            registerGaScreenView(screenName);
        }
    }

    /**
     * Does nothing without Play services; it requests a background registration only when no
     * registration ID is stored.
     */
    public void registerForGcm() {
        if (GcmServiceUtils.checkPlayServices(this)) {
            if (mGcm == null) {
                mGcm = GoogleCloudMessaging.getInstance(this);
            }

            String regid = GcmServiceUtils.getGcmRegistrationId(this);

            if (regid.length() == 0) {
                GcmServiceUtils.serviceGcmRegisterBackground(this);
            }
        }
    }

    /**
     * Lazily creates the shared instance from the context saved in onCreate, so it must not be
     * called before onCreate; synchronized so that concurrent first calls do not race on the
     * field.
     */
    static synchronized FirebaseAnalytics getDefaultFirebase() {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        }
        return mFirebaseAnalytics;
    }

    static private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Logs a view_item event tagged as a screen.
     */
    public static void registerGaScreenView(String screenName) {
        Bundle params = new Bundle();
        params.putString("item_category", "screen");
        params.putString("item_name", screenName);
        getDefaultFirebase().logEvent("view_item", params);
    }

    /**
     * Logs select_content, mapping type, name and value to content_type, item_name and item_id.
     */
    public static void registerGaEvent(String type, String name, String value) {
        Bundle params = new Bundle();
        params.putString("item_category", "event");
        params.putString("item_id", value);
        params.putString("item_name", name);
        params.putString("content_type", type);
        getDefaultFirebase().logEvent("select_content", params);
    }

    public static void registerGaPurchase(String priceID, String title, String sku, String publisher, Double rate, String currency) {
        Bundle params = new Bundle();
        params.putString("transaction_id", priceID);
        params.putString("item_category", "purchase");
        params.putString("item_name", title);
        params.putString("content_type", publisher);
        // Joins amount and currency into one text value: 4.99 and EUR give "4.99 EUR", while price
        // keeps the number.
        params.putString("value", String.valueOf(rate).concat(" ").concat(currency));
        params.putString("currency", currency);
        params.putDouble("price", rate);
        getDefaultFirebase().logEvent("ecommerce_purchase", params);
    }
}
