package com.zenrera.readerx;

import android.os.AsyncTask;

import com.zenrera.readerx.bill.IabHelper;
import com.zenrera.readerx.bill.Purchase;
import com.zenrera.readerx.sqlite.AdaptiveBook;
import com.zenrera.readerx.sqlite.PurchasedSubscription;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a store purchase (or none) to the content server for verification and applies what the
 * server confirms: a bought issue is marked purchased with the purchase's hash, a subscription's
 * periods replace the stored ones. Then the lists are reloaded and the open screens refreshed.
 */
public class VerifyPurchaseTask extends AsyncTask<Void, Void, Void> {
	IssueApplication mApp;
	Purchase mPurchase;

	public VerifyPurchaseTask(IssueApplication app, Purchase purchase) {
		this.mApp = app;
		this.mPurchase = purchase;
	}

	@Override
	protected void onPreExecute() {
		this.mApp.increaseRequests();
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		JSONObject status;
		if (mPurchase == null) {
			status = mApp.mDataProvider.getVerifiedPurchaseStatuss();
		} else {
			status = mApp.mDataProvider.getVerifiedPurchaseStatuss(mPurchase.getOriginalJson(), mPurchase.getItemType(), mPurchase.getSignature());
		}
		JSONArray products = status.optJSONArray("products");
		JSONArray subscriptions = status.optJSONArray("subscriptions");

		// A confirmed issue keeps the hash that ItemListActivity compares with the store's purchase.
		for (int i = 0; mPurchase != null && products != null && i < products.length(); i++) {
			String productPurchaseID = products.optJSONObject(i).optString("product_purchase_id");
			for (AdaptiveBook book : mApp.bookList) {
				if (book.productPurchaseID.equalsIgnoreCase(productPurchaseID)) {
					book.purchasedProduct = true;
					book.purchaseHash = mApp.mDataProvider.createPurchaseHash(mPurchase.getToken(), mPurchase.getOrderId(), "");
					mApp.mDatabaseHandler.setBook(book);
				}
			}
		}

		// Without a purchase every stored period goes, with a subscription purchase those of its
		// SKU; the periods the server confirms are stored again.
		if (mPurchase == null) {
			mApp.mDatabaseHandler.clearPurchasedSubscriptions();
		} else if (mPurchase.getItemType().equalsIgnoreCase(IabHelper.ITEM_TYPE_SUBS)) {
			mApp.mDatabaseHandler.clearPurchasedSubscriptionsWithSku(mPurchase.getSku());
		}
		for (int i = 0; subscriptions != null && i < subscriptions.length(); i++) {
			JSONObject period = subscriptions.optJSONObject(i);
			mApp.mDatabaseHandler.addPurchasedSubscription(new PurchasedSubscription(period.optString("date_from"),
					period.optString("date_to"), period.optString("subscription_purchase_id")));
		}

		this.mApp.loadSubscriptions();
		this.mApp.loadAdaptiveBooks();
		return null;
	}

	@Override
	protected void onPostExecute(Void p) {
		if (this.mApp.mItemListFragment != null) {
			this.mApp.mItemListFragment.notifyDataSetChanged();
		}
		if (this.mApp.mIssueView != null) {
			this.mApp.mIssueView.bookInfo.resetDocumentState();
			this.mApp.mIssueView.updateComponentsForDownloadState(this.mApp.mIssueView.bookInfo.getDownloadState());
		}
		this.mApp.decreaseRequests();
		super.onPostExecute(p);
	}
}
