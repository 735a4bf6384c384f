/*
 * Shows the issue grid held by ItemListFragment and drives it through three action-bar tabs that
 * set the application's issue filter, a search view that sets its search string, and menu items
 * for a subscription popup, settings and a progress indicator. All shared state lives on the
 * IssueApplication object: the fragment reference, the billing helper, the book and subscription
 * lists and the pending request count. When the fragment reports that data has loaded,
 * startIabHelper either reloads books locally in debuggable builds or sets up billing and queries
 * the store inventory. The inventory listener then copies prices and purchase states into the
 * lists and database and starts verification tasks. The purchase listener verifies each new
 * purchase and reports completed ones to analytics.
 */
package com.zenrera.readerx;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;

import com.zenrera.readerx.bill.IabHelper;
import com.zenrera.readerx.bill.IabResult;
import com.zenrera.readerx.bill.Inventory;
import com.zenrera.readerx.bill.Purchase;
import com.zenrera.readerx.bill.SkuDetails;
import com.zenrera.readerx.sqlite.AdaptiveBook;
import com.zenrera.readerx.sqlite.Subscription;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Implements the fragment's Callbacks so grid clicks and finished loads reach this activity, and
 * the tab listener so tab changes reach onTabSelected.
 */
public class ItemListActivity extends AppCompatActivity
	implements ItemListFragment.Callbacks, ActionBar.TabListener {

	/**
	 * Replaced by a new popup on each subscribe click; kept so onResume can dismiss a popup left
	 * open from an earlier visit.
	 */
	SubscriptionPopup subscriptionQuickAction;

    IssueApplication app;
    /**
     * Progress item built in onCreateOptionsMenu; onResume also hands it to the application, and
     * it is still null there if the menu has not been built yet.
     */
    MenuItem refreshItem;

	@Override
	public void onItemSelected(int position) {
		// Only the grid position travels in the intent; IssueViewActivity has to map it to a book
		// itself.
		Intent detailIntent = new Intent(this, IssueViewActivity.class);
        detailIntent.putExtra("position", position);
        startActivity(detailIntent);
	}

    @Override
    public void onDataLoaded() {
        // The fragment's GetDataTask calls this after every load, pull-to-refresh included, so the
        // billing setup or inventory query runs again each time.
        startIabHelper();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped with the application's language before attaching, and its
        // configuration is then applied as an override so this activity's resources resolve in
        // that language too.
        base = IssueApplication.changeLang(base);
        super.attachBaseContext(base);

        applyOverrideConfiguration(base.getResources().getConfiguration());
    }

    @Override
	public void applyOverrideConfiguration (Configuration overrideConfiguration) {
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @SuppressWarnings("deprecation")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast works only while the manifest's application class is IssueApplication.
        app = (IssueApplication) getApplicationContext();
        setContentView(R.layout.issues_item_list);

        // Looked up before the tabs are added, because onTabSelected, the search listeners and
        // startIabHelper all call into this shared reference.
        app.mItemListFragment = (ItemListFragment) getSupportFragmentManager().findFragmentById(R.id.item_list);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_issues);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

            Drawable myBackIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_back_api, null);
            if (myBackIcon != null) {
                // MULTIPLY tints the back icon with the action-bar colour, the same way the search
                // and settings icons are tinted below.
                myBackIcon.setColorFilter(getResources().getColor(R.color.actionbar_tint), PorterDuff.Mode.MULTIPLY);
            }
            getSupportActionBar().setHomeAsUpIndicator(myBackIcon);

            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            // Each tab's tag is the IssuesFilter value that onTabSelected casts back and stores on
            // the application.
            actionBar.addTab(actionBar.newTab().setText(R.string.filter_all).setTag(AppConstants.IssuesFilter.ALL)
                    .setTabListener(this));
            actionBar.addTab(actionBar.newTab().setText(R.string.filter_downloaded)
                    .setTag(AppConstants.IssuesFilter.DOWNLOADED).setTabListener(this));
            actionBar.addTab(actionBar.newTab().setText(R.string.filter_purchased)
                    .setTag(AppConstants.IssuesFilter.PURCHASED).setTabListener(this));
        }

        if (savedInstanceState != null) {
            // Restores the index written by onSaveInstanceState; 0, the All tab, is the default.
            actionBar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
        }

        // A new helper is created on every onCreate and stored on the application; onDestroy
        // disposes it and clears the field.
        app.mHelper = new IabHelper(this, IssueApplication.base64EncodedPublicKey);

        // Debug logging only for debuggable builds.
        if ((getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            app.mHelper.enableDebugLogging(true);
        } else {
            app.mHelper.enableDebugLogging(false);
        }

        // Registration for push messages is delegated to the application object.
        app.registerForGcm();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports a screen view on every start, labelled by the currently selected tab.
        gaiTrackScreen(getSupportActionBar().getSelectedNavigationIndex());
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this.subscriptionQuickAction != null) {
            this.subscriptionQuickAction.dismiss();
        }
        // Passes the progress item to the application again after each resume.
        app.setRefreshMenuItem(refreshItem);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to reselect the same tab.
        outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // SearchView search
        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getString(R.string.doc_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String searchString) {
				// The list is filtered only when a query is submitted, not while the user types.
				app.setSearchableString(searchString);
				app.mItemListFragment.notifyDataSetChanged();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the text field removes the filter at once; any other edit waits for
                // submit.
                if (newText.length() == 0) {
					app.setSearchableString(null);
					app.mItemListFragment.notifyDataSetChanged();
                }
                return true;
            }
        });

        Drawable myIcon = getResources().getDrawable(R.drawable.ic_search_api);
        myIcon.setColorFilter(getResources().getColor(R.color.actionbar_tint), PorterDuff.Mode.MULTIPLY);
        MenuItem searchMenuItem = menu.add(R.string.doc_search).setIcon(myIcon);
        // Collapsing the search view also clears the filter, so the grid returns to the unfiltered
        // tab contents.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
				app.setSearchableString(null);
				app.mItemListFragment.notifyDataSetChanged();
                return true;
            }
        });

        MenuItemCompat.setActionView(searchMenuItem, searchView);
        // Shown as an icon that expands into the search view and collapses back.
        MenuItemCompat.setShowAsAction(searchMenuItem, MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
                | MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Subscription
        final MenuItem subscribeMenuItem = menu.add(0, R.id.ID_ACTION_SUBSCRIPTION, 0, R.string.doc_subscribe);

        subscribeMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The popup is anchored to the action-bar view of this item, found through the id
                // given to it when it was added.
                subscriptionQuickAction = new SubscriptionPopup(ItemListActivity.this, LinearLayout.VERTICAL);
                subscriptionQuickAction.setAnimStyle(5);
                subscriptionQuickAction.show(findViewById(R.id.ID_ACTION_SUBSCRIPTION));
                return true;
            }
        });
        MenuItemCompat.setShowAsAction(subscribeMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Settings
        Drawable myIcon1 = getResources().getDrawable(R.drawable.ic_gear);
        myIcon1.setColorFilter(getResources().getColor(R.color.actionbar_tint), PorterDuff.Mode.MULTIPLY);
        MenuItem settingsMenuItem = menu.add(R.string.title_settings).setIcon(myIcon1);
        settingsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startActivity(new Intent(ItemListActivity.this, PreferencesActivity.class));
                return true;
            }
        });
        MenuItemCompat.setShowAsAction(settingsMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Indicator
        refreshItem = menu.add("");
        // An empty-title item whose action view is an indeterminate progress bar; the application
        // keeps the reference.
        MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        MenuItemCompat.setShowAsAction(refreshItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        app.setRefreshMenuItem(refreshItem);
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragTransaction) {
		app.setIssuesFilter((AppConstants.IssuesFilter) tab.getTag());
		app.mItemListFragment.notifyDataSetChanged();
        // onStart passes the selected tab index instead of an ordinal, so both calls give the same
        // label only while the tab order matches the IssuesFilter order.
        gaiTrackScreen(((AppConstants.IssuesFilter) tab.getTag()).ordinal());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragTransaction) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (!app.mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// The helper handles the result of the purchase flow started with request code 10001;
			// any other result goes to the default handling.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
		if (app.mHelper != null) {
			// After dispose the field is nulled, so billing code elsewhere sees no helper until
			// the next onCreate.
			app.mHelper.dispose();
		}
		app.mHelper = null;
	}

    /**
     * Debuggable builds skip billing: only when no requests are pending do they reload books,
     * refresh the grid and resync an open issue view. Other builds collect every non-empty product
     * ID from the books and every non-empty subscription ID, then query the inventory, running
     * setup first if it has not finished. For example, books with IDs "a" and "" plus a
     * subscription "s" give the list [a, s]. Duplicate IDs are not removed.
     */
    public void startIabHelper() {
		if ((getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			Log.d("app startup", "Debug mode IabHelper can not be started in emulator debug mode.");

            // If there are no active tasks, we just assume it's all done loading.
			if (app.mActiveRequestCount == 0) {
				app.loadAdaptiveBooks();
				if (app.mItemListFragment != null) {
					app.mItemListFragment.notifyDataSetChanged();
				}

				// If there was an active issueView, refresh it so it will know who owns it.
				if (app.mIssueView != null) {
                    // Resets the open issue view's document state, then updates its components to
                    // match the book's current download state.
                    app.mIssueView.bookInfo.resetDocumentState();
					app.mIssueView.updateComponentsForDownloadState(app.mIssueView.bookInfo.getDownloadState());
                }
            }
        } else {
			// Setup already finished during an earlier load, so the inventory can be queried at
			// once.
			if (app.mHelper.mSetupDone) {
				ArrayList<String> allSkuList = new ArrayList<String>();
				for (AdaptiveBook book : app.bookList) {
                    if (book.productPurchaseID != null && !book.productPurchaseID.equalsIgnoreCase(""))
                        allSkuList.add(book.productPurchaseID);
                }
				for (Subscription subscription : app.subscriptionList) {
                    if (subscription.subscriptionID != null && !subscription.subscriptionID.equalsIgnoreCase(""))
                        allSkuList.add(subscription.subscriptionID);
                }
				// True asks for SKU details, such as prices, along with the purchases of the
				// listed IDs.
				app.mHelper.queryInventoryAsync(true, allSkuList, mGotInventoryListener);
			} else {
				app.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
						// A failed setup ends here without a query, so stored prices and purchase
						// states stay as they are.
						if (!result.isSuccess()) {
                            return;
                        }

						ArrayList<String> allSkuList = new ArrayList<String>();
						for (AdaptiveBook book : app.bookList) {
                            if (book.productPurchaseID != null && !book.productPurchaseID.equalsIgnoreCase(""))
                                allSkuList.add(book.productPurchaseID);
                        }
						for (Subscription subscription : app.subscriptionList) {
                            if (subscription.subscriptionID != null && !subscription.subscriptionID.equalsIgnoreCase(""))
                                allSkuList.add(subscription.subscriptionID);
                        }
						app.mHelper.queryInventoryAsync(true, allSkuList, mGotInventoryListener);
					}
				});
			}
		}
	}

    public void onPurchaseSubscriptionButtonClicked(String subscriptionSku) {
        // Devices without subscription support get a toast, and the purchase flow is not started.
        if (!app.mHelper.subscriptionsSupported()) {
            Toast toast = Toast.makeText(getApplicationContext(), "Subscriptions not supported on your device yet. Sorry!", Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        String payload = app.mDataProvider.getDeveloperPayload();
        setWaitScreen(true);
        // Uses the "subs" item type and request code 10001; the outcome comes back through
        // onActivityResult to mPurchaseFinishedListener.
        app.mHelper.launchPurchaseFlow(this, subscriptionSku, "subs", 10001, mPurchaseFinishedListener, payload);
    }

    public void updateUi() {
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(ItemListActivity.this);
        bld.setMessage(message);
        bld.setNeutralButton(R.string.alert_ok, null);
        bld.create().show();
    }

    void gaiTrackScreen(int tabIndex) {
        // Maps the index to a label: the DOWNLOADED ordinal gives "issueList (downloaded)", the
        // PURCHASED ordinal gives "issueList (purchased)" and any other index gives "issueList
        // (all)".
        IssueApplication.registerGaScreenView(String.format("issueList (%1$s)",
                tabIndex == AppConstants.IssuesFilter.DOWNLOADED.ordinal() ? "downloaded"
                : tabIndex == AppConstants.IssuesFilter.PURCHASED.ordinal() ? "purchased" : "all"));
    }

    void setWaitScreen(boolean set) {
    }

    /**
     * A failed query changes nothing. For each book, a changed store price or details JSON is
     * written to the list and the database. A store purchase whose hash differs from the stored
     * one is verified again, and a book still marked purchased without a store purchase loses that
     * mark. Each subscription with a store purchase is verified without any hash check.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                return;
            } else {
                for (int i = 0; i < app.bookList.size(); i++) {
					AdaptiveBook book = ItemListActivity.this.app.bookList.get(i);

					SkuDetails skuDetails = inventory.getSkuDetails(book.productPurchaseID);
					// Books unknown to the store keep their stored price and details.
					if (skuDetails != null) {
						if (!book.temporaryPrice.equalsIgnoreCase(skuDetails.getPrice())
								|| !book.skuDetails.equalsIgnoreCase(skuDetails.getOriginalJson())) {
							book.temporaryPrice = skuDetails.getPrice();
							book.skuDetails = skuDetails.getOriginalJson();
							app.bookList.set(i, book);
							app.mDatabaseHandler.setBook(book);
						}
					}

					Purchase purchase = inventory.getPurchase(book.productPurchaseID);
					if (purchase != null) {
                        // The hash is built from the token, the order ID and an empty string,
                        // compared ignoring case; a matching hash means the purchase was already
                        // verified, so no task runs.
                        if (app.mDataProvider.createPurchaseHash(purchase.getToken(), purchase.getOrderId(), "").equalsIgnoreCase(book.purchaseHash) == false) {
							VerifyPurchaseTask verifyTask = new VerifyPurchaseTask(app, purchase);
                            verifyTask.execute();
                        }
                    } else {
						// The store no longer reports this purchase, so the purchased flag and
						// hash are cleared locally and saved.
						if (book.purchasedProduct == true) {
							book.purchaseHash = "";
							book.purchasedProduct = false;
							app.bookList.set(i, book);
							app.mDatabaseHandler.setBook(book);
						}
					}
				}
				// Makes sure one verification task always runs: if no subscription purchase was
				// found, a task is started with a null purchase.
				boolean verifyTaskExecuted = false;
				for (Subscription subscription : app.subscriptionList) {
					SkuDetails skuDetails = inventory.getSkuDetails(subscription.subscriptionID);
					// Do not indicate a price until fetched from store.
					if (skuDetails != null) {
						if (!subscription.temporaryPrice.equalsIgnoreCase(skuDetails.getPrice())
								|| !subscription.skuDetails.equalsIgnoreCase(skuDetails.getOriginalJson())) {
							subscription.temporaryPrice = skuDetails.getPrice();
							subscription.skuDetails = skuDetails.getOriginalJson();
							// The subscription object is changed in place, so only the database
							// write is needed, with no list set call as for books.
							app.mDatabaseHandler.setSubscription(subscription);
						}
					}

					Purchase purchase = inventory.getPurchase(subscription.subscriptionID);
					if (purchase != null) {
						VerifyPurchaseTask verifyTask = new VerifyPurchaseTask(app, purchase);
                        verifyTask.execute();
                        verifyTaskExecuted = true;
                    }
                }
                if (verifyTaskExecuted == false) {
					VerifyPurchaseTask verifyTask = new VerifyPurchaseTask(app, null);
                    verifyTask.execute();
                }
            }
        }
    };

    /**
     * A failed purchase only clears the wait screen. A successful one is always sent for
     * verification. Completed purchases are then matched to stored SKU details, books first and
     * then subscriptions, and reported to analytics.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                setWaitScreen(false);
                return;
            }
            // Pass the purchase data on for validation and handling.
            VerifyPurchaseTask verifyTask = new VerifyPurchaseTask(app, purchase);
            verifyTask.execute();
            // 0 is the purchased state; other states are verified but not reported.
            if (purchase.getPurchaseState() == 0) {
                String type = "singleItemPurchase";
                SkuDetails skuDetails = null;
				for (AdaptiveBook book : app.bookList) {
					if (book.productPurchaseID.equalsIgnoreCase(purchase.getSku()) == true) {
                        try {
                            // A parse failure leaves skuDetails null while still stopping the book
                            // loop at the first match.
                            skuDetails = new SkuDetails("inapp", book.skuDetails);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                // Subscriptions are searched only when no book matched or the matching book's JSON
                // failed to parse.
                if (skuDetails == null) {
					for (Subscription subscription : app.subscriptionList) {
						if (subscription.subscriptionID.equalsIgnoreCase(purchase.getSku()) == true) {
                            try {
                                skuDetails = new SkuDetails("subs", subscription.skuDetails);
                                type = "subscriptionPurchase";
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }
                if (skuDetails != null) {
                    // Converts micros to units, for example 2990000 micros become 2.99.
                    Double purchasePriceDouble = skuDetails.getPriceMicros() / 1000000.0;

                    IssueApplication.registerGaPurchase(purchase.getOrderId(), skuDetails.getTitle(), purchase.getSku(), type,
                            purchasePriceDouble, skuDetails.getCurrencyCode());
                }
            }
			updateUi();
            // Clears the wait screen on the success path as well as on the failure path.
            setWaitScreen(false);
        }
    };

}
