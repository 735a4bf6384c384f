/*
 * Adds download state and view bindings to one stored issue. The constructor copies every Book
 * field, works out a group label from the publishing date and checks the local file through
 * resetDocumentState. downloadDocumentStart posts a request and passes the target file and this
 * book to BookAsyncHttpResponseHandler. setDownloadState and setProgress push each change to an
 * optional progress bar, status label and StatusChangedCallbacks listener. The saved file is named
 * by the MD5 hash of the full document URL, with or without a .pdf suffix.
 */
package com.zenrera.readerx.sqlite;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.zenrera.readerx.IssueApplication;
import com.zenrera.readerx.IssueViewActivity;
import com.zenrera.readerx.R;
import com.zenrera.readerx.utils.BookAsyncHttpResponseHandler;
import com.zenrera.readerx.utils.DataProvider;
import com.zenrera.readerx.utils.MD5;
import com.zenrera.readerx.utils.StorageUtils;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdaptiveBook extends Book {
	
	/**
	 * Either the test-issue string for the test issue, or publishingDate reformatted with
	 * IssueApplication.IssueGroupDateFormat.
	 */
	public String publishingDateGroup;
	private Context mContext;
	private volatile DownloadState mDownloadState = DownloadState.NOT_STARTED;
	private volatile int mProgress;
	private volatile TextView mStatusLabel;
	private volatile ProgressBar mProgressBar;
	private AsyncHttpClient mHttpClient;
	private volatile IssueViewActivity.StatusChangedCallbacks mStatusChangedCallbacks;
	
	/**
	 * Copies fields one by one, so a field added to Book must also be added here or the copy keeps
	 * its default.
	 */
	public AdaptiveBook(Book sourceBook, Context context) {
		this.mContext = context;
		this.productID = sourceBook.productID;
		this.productPurchaseID = sourceBook.productPurchaseID;
		this.productName = sourceBook.productName;
		this.descriptionText = sourceBook.descriptionText;
		this.publishingDate = sourceBook.publishingDate;
		this.publishingDateString = sourceBook.publishingDateString;
		this.temporaryPrice = sourceBook.temporaryPrice;
		this.thumbnailURL = sourceBook.thumbnailURL;
		this.documentURL = sourceBook.documentURL;
		this.encodedPassword = sourceBook.encodedPassword;
		this.purchasedProduct = sourceBook.purchasedProduct;
		this.downloadedProduct = sourceBook.downloadedProduct;
		this.activeProduct = sourceBook.activeProduct;
		this.hotProduct = sourceBook.hotProduct;
		this.printing = sourceBook.printing;
		this.emailing = sourceBook.emailing;
		this.fileSize = sourceBook.fileSize;
		this.purchaseHash = sourceBook.purchaseHash;
		this.skuDetails = sourceBook.skuDetails;
		this.activeWithPrintSubscription = sourceBook.activeWithPrintSubscription;
		this.activeWithPurchasedSubscription = sourceBook.activeWithPurchasedSubscription;
		this.isAvailableAsBackIssue = sourceBook.isAvailableAsBackIssue;
		this.isPurchasedAsBackIssue = sourceBook.isPurchasedAsBackIssue;
		
		// Determine Publication Date Group;
		mProgress = 0;
		// Both views start null, so the setDownloadState call made by resetDocumentState at the
		// end of the constructor only updates the state, not any UI.
		mStatusLabel = null;
		mProgressBar = null;
		SimpleDateFormat inputFormat = new SimpleDateFormat(IssueApplication.IssueGroupDateFormat);
		Date dateBook = null;
		SimpleDateFormat dateBookFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");		
		try {
			// For any issue other than the test issue, publishingDate must match yyyy-MM-dd
			// HH:mm:ss (for example 2015-03-01 00:00:00), because a failed parse leaves dateBook
			// null before it is formatted below.
			dateBook = dateBookFormat.parse(this.publishingDate);
		} catch (ParseException e) {e.printStackTrace();}
		// Group TestIssue in his own group
		if (this.productPurchaseID.equalsIgnoreCase(IssueApplication.TestIssueKey))
			this.publishingDateGroup = mContext.getString(R.string.doc_status_test_issue);
		else
			this.publishingDateGroup =  inputFormat.format(dateBook);
		// Check if issue was changed server files
		this.resetDocumentState();		
	}
	
	public void updateStoredBook() {
		// Opens a new DatabaseHandler on each call and writes the whole book through setBook, so
		// in-memory changes such as downloadedProduct are persisted.
		DatabaseHandler dbHandler = new DatabaseHandler(mContext);
		dbHandler.setBook(this);
	}
	
	public TextView getStatusLabel() {return mStatusLabel;}
	public void setStatusLabel(TextView label) {
		mStatusLabel = label;
	}
	
	public ProgressBar getProgressBar() {return mProgressBar;}
	public void setProgressBar(ProgressBar progressBar) {
		mProgressBar = progressBar;
	}
	
	public DownloadState getDownloadState() {return mDownloadState;}
	public void setDownloadState(DownloadState state)  {
		// The listener is told before the field changes, so getDownloadState inside
		// onStatusChangedTo still returns the old state. Setting the same state again sends
		// nothing to the listener.
		if ((mStatusChangedCallbacks != null) && (mDownloadState != state)) {
			mStatusChangedCallbacks.onStatusChangedTo(state);
		}
		
		
		mDownloadState = state;
		if (mDownloadState == DownloadState.DOWNLOADING) {
			if (mProgressBar != null)
				mProgressBar.setVisibility(ProgressBar.VISIBLE);
		} else {
			if (mProgressBar != null)
				mProgressBar.setVisibility(ProgressBar.INVISIBLE);			
			// Later checks overwrite earlier text, so priority runs from lowest to highest: print
			// subscription, subscribed or back issue, test or demo issue, purchased, then
			// downloaded. For example, a purchased issue in state COMPLETE shows the downloaded
			// text.
			if (mStatusLabel != null) {
				mStatusLabel.setText("");
				// Show subscription status if is not downloaded
				if (activeWithPrintSubscription)
					mStatusLabel.setText(mContext.getString(R.string.doc_status_print_subscribed));
				if ((activeWithPurchasedSubscription) || (isPurchasedAsBackIssue))
					mStatusLabel.setText(mContext.getString(R.string.doc_status_subscribed));
				// Always show Test Issue (regardeless downloaded)
				if ((this.productPurchaseID.equalsIgnoreCase(IssueApplication.TestIssueKey)) || (this.productPurchaseID.equalsIgnoreCase(IssueApplication.DemoIssueKey)))
					mStatusLabel.setText(mContext.getString(R.string.doc_status_test_issue));

				// Show purchased status if is not downloaded
				if (this.purchasedProduct) 
					mStatusLabel.setText(mContext.getString(R.string.doc_status_purchased));
				// Show downloaded status
				if (mDownloadState == DownloadState.COMPLETE) {
					mStatusLabel.setText(mContext.getString(R.string.doc_status_downloaded));
					// Fires every time setDownloadState(COMPLETE) runs while a label is bound,
					// even if the state was already COMPLETE, including from resetDocumentState
					// for a file already on disk.
					IssueApplication.registerGaEvent("documentAction", "completeManualDownloadDocument", this.documentURL);
				}				
				mStatusLabel.invalidate();
			}
		}
	}
	
	public void resetDocumentState() {
	    // Determine if document was saved					
		File destination = StorageUtils.getFilesSubDirectory(mContext, ".documents");
		// Looks first for the name without a suffix, then falls back to the .pdf name that
		// downloadDocumentStart writes.
		File destinationFile = new File(destination, MD5.MD5Hash(IssueApplication.ServerDocumentBaseURL + this.documentURL));		
		
		// Miantain older version saves
		if (destinationFile.exists() == false)
		    destinationFile = new File(destination, MD5.MD5Hash(IssueApplication.ServerDocumentBaseURL + this.documentURL) + ".pdf");
		
		// Java reads this as (length == fileSize) != downloadedProduct, which is true when the
		// flag disagrees with the file. For example, fileSize 5000 with a 5000-byte file and
		// downloadedProduct false sets the flag to true and stores the book. A missing file has
		// length 0, so it counts as downloaded only when fileSize is 0.
		if (destinationFile.length() == this.fileSize != this.downloadedProduct) {
			this.downloadedProduct = (destinationFile.length() != this.fileSize ) ? false : true;
			this.updateStoredBook();
		}
		// Update Status
		if (this.downloadedProduct)
			this.setDownloadState(AdaptiveBook.DownloadState.COMPLETE);
		else if (this.getDownloadState() != AdaptiveBook.DownloadState.DOWNLOADING)
			this.setDownloadState(AdaptiveBook.DownloadState.NOT_STARTED);
		// The listener is told again here even when setDownloadState has just notified it or the
		// state did not change, so onStatusChangedTo can fire twice per reset.
		if (mStatusChangedCallbacks != null)
			mStatusChangedCallbacks.onStatusChangedTo(getDownloadState());
	}
	
	public Integer getProgress() {return mProgress;}
	public void setProgress(Integer progress) {
		// Comparing Integer with int unboxes progress, so a null argument throws
		// NullPointerException. Progress reaches the listener only while DOWNLOADING, but the bar
		// and label update in any state; 42 shows as the downloaded text followed by " 42%".
		if (mProgress != progress) {
			mProgress = progress;
			if ((mStatusChangedCallbacks != null) && (mDownloadState == DownloadState.DOWNLOADING)) {
				mStatusChangedCallbacks.onProgressChangedTo(progress);
			}			
			
			if (mProgressBar != null) {
				mProgressBar.setProgress(progress);			
				mProgressBar.invalidate();
			}
			
			if (mStatusLabel != null) {
				mStatusLabel.setText(mContext.getString(R.string.doc_status_downloaded) + " " + progress +"%");
				mStatusLabel.invalidate(); 
			}
		}
	}
	
	public void downloadDocumentStart() {
		// A new client is made on every start, and this is the only place mHttpClient is set, so
		// downloadDocumentStop must come after a start.
		mHttpClient = new AsyncHttpClient();
		mHttpClient.setUserAgent(IssueApplication.ServerAllowedUserAgent);
		mHttpClient.setBasicAuth(IssueApplication.ServerAllowedUserName, IssueApplication.ServerAllowedUserPassword, AuthScope.ANY);
		// The request body carries one form field, user_data, holding a JSON object with the phone
		// data, background 0 and this document's id. The loop below copies each pair into
		// RequestParams.
		final List<NameValuePair> postData = new ArrayList<NameValuePair>();  
		DataProvider dataProvider = new DataProvider(mContext);
		JSONObject jPhoneData = dataProvider.getPhoneData(false);
		JSONObject jUserData = new JSONObject();
		try {
			jUserData.put("phone_data", jPhoneData);
			jUserData.put("background", 0);
			jUserData.put("document_id", this.productID);
		} catch (JSONException e) {e.printStackTrace();}
		postData.add(new BasicNameValuePair("user_data", jUserData.toString()));
		RequestParams rParams = new RequestParams();
		for (int i = 0; i <= (postData.size() - 1); i++)
			rParams.add(postData.get(i).getName(), postData.get(i).getValue());
		
		File destination = StorageUtils.getFilesSubDirectory(mContext, ".documents");
		// Always writes to the .pdf name, while resetDocumentState and deleteDocument also check
		// the name without a suffix.
		File destinationFile = new File(destination, MD5.MD5Hash(IssueApplication.ServerDocumentBaseURL + this.documentURL) + ".pdf");
		// The handler is given this book along with the target file.
		mHttpClient.post(mContext, IssueApplication.ServerDocumentBaseURL + this.documentURL, rParams, new BookAsyncHttpResponseHandler(destinationFile, this) { });
	}
	
	public void downloadDocumentStop() {
		mHttpClient.cancelRequests(mContext, true);
		// Marks FAILED before deleting. If a file is then removed, deleteDocument's
		// resetDocumentState finds it gone and moves the state to NOT_STARTED, because FAILED is
		// not DOWNLOADING; with no file on disk the state stays FAILED.
		this.setDownloadState(AdaptiveBook.DownloadState.FAILED);
		this.deleteDocument();
	}
	
	public void deleteDocument() {
		File destination = StorageUtils.getFilesSubDirectory(mContext, ".documents");
		File destinationFile = new File(destination, MD5.MD5Hash(IssueApplication.ServerDocumentBaseURL + this.documentURL));
		// Tries both possible names. resetDocumentState runs once for each file actually deleted,
		// so deleting neither leaves the flag and state as they were.
		if ((destinationFile.exists()) && (destinationFile.delete()))
			this.resetDocumentState();
		
		destinationFile = new File(destination, MD5.MD5Hash(IssueApplication.ServerDocumentBaseURL + this.documentURL) + ".pdf");
		if ((destinationFile.exists()) && (destinationFile.delete()))
			this.resetDocumentState();
	}
	
	public void setStatusChangedCallbacks(IssueViewActivity.StatusChangedCallbacks callbacks) {
		this.mStatusChangedCallbacks = callbacks;
	}
	
	public enum DownloadState {
		NOT_STARTED,
		DOWNLOADING,
		COMPLETE,
		FAILED;
	}
}
