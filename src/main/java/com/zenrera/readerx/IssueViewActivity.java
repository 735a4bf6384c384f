/*
 * Shows the detail screen for one issue, chosen by list position from the application's book list:
 * cover thumbnail, name, date, size and an HTML description that highlights the current search
 * term. Button visibility is set by updateComponentsForDownloadState, which runs on resume and
 * through the StatusChangedCallbacks object that method hands to the book; progress updates only
 * move the progress bar. Every button goes through one onClick, which downloads or cancels, opens
 * the PDF in MuPDFActivity, deletes after confirmation, shows the subscription popup or starts an
 * in-app purchase. Billing results come back through onActivityResult to the application's helper
 * and then to mPurchaseFinishedListener. The activity registers itself as app.mIssueView on resume
 * and clears that on destroy only while it is still the registered one.
 */
package com.zenrera.readerx;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuItemCompat;

import com.artifex.mupdflib.MuPDFActivity;
import com.zenrera.readerx.bill.IabHelper;
import com.zenrera.readerx.bill.IabResult;
import com.zenrera.readerx.bill.Purchase;
import com.zenrera.readerx.bill.SkuDetails;
import com.zenrera.readerx.sqlite.AdaptiveBook;
import com.zenrera.readerx.sqlite.Subscription;
import com.zenrera.readerx.utils.MD5;
import com.zenrera.readerx.utils.StorageUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

/**
 * Implements View.OnClickListener so that all five action buttons share the single onClick below.
 */
public class IssueViewActivity extends AppCompatActivity implements View.OnClickListener{

	/**
	 * Shared application object, cast in onCreate, holding the book list, billing helper, database
	 * handler, server base URLs and issue keys used throughout.
	 */
	IssueApplication app;
	/**
	 * Set in onCreate from the list position, and fetched again from the list each time
	 * updateComponentsForDownloadState runs.
	 */
	public AdaptiveBook bookInfo;

	private ImageView newBadgeImage;
	private TextView newBadgeLabel;
	private TextView productNameLabel;
	private TextView publishingDateLabel;
	private TextView fileSizeLabel;
	private WebView detailedWebView;
	private AppCompatButton openDocumentButton;
	private AppCompatButton downloadDocumentButton;
	private AppCompatButton deleteDocumentButton;
	private AppCompatButton subscribeInDocumentButton;

	private AppCompatButton subscribersOnlyButton;

	private ProgressBar downloadingProgressBar;
	private ProgressBar downloadingProgressSpinner;
	private ProgressBar loadingSpinner;

	private ImageView imageView;
	protected ImageLoader imageLoader;
	DisplayImageOptions options;

	/**
	 * Index into app.getAdaptiveBooks() from the "position" extra, -1 when absent; onCreate
	 * expects a valid index, while updateComponentsForDownloadState does nothing when it is out of
	 * range.
	 */
	private int mPosition;

	/**
	 * Kept so onResume can dismiss a popup left open when the screen returns to the front.
	 */
	SubscriptionPopup subscriptionQuickAction=null;

	//definition for callbacks to update interface elements on download status changes
	public interface StatusChangedCallbacks {
		/**
		 * Receives the book's new download state; the implementation below redraws all buttons for
		 * it.
		 */
		public void onStatusChangedTo(AdaptiveBook.DownloadState status);
		/**
		 * Receives a download progress value that is passed unchanged to the progress bar.
		 */
		public void onProgressChangedTo(Integer progress);
	}

	/**
	 * The action bar's up arrow (android.R.id.home) closes this screen instead of navigating up.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Indeterminate-progress menu item given to the application; onResume hands it over again so
	 * the application points at this screen's item after returning.
	 */
	MenuItem refreshItem;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		//add refresh button to actionbar
		refreshItem = menu.add("");
		// The item shows a progress layout as its action view rather than a title or icon.
		MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		MenuItemCompat.setShowAsAction(refreshItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		app.setRefreshMenuItem(refreshItem);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with the language chosen by IssueApplication.changeLang, then
		// applies that context's configuration as an override so this activity's resources use it.
		Context context = IssueApplication.changeLang(newBase);
		super.attachBaseContext(context);

		Configuration configuration = context.getResources().getConfiguration();
		applyOverrideConfiguration(configuration);
	}

	@Override
	public void applyOverrideConfiguration(Configuration overrideConfiguration) {
		super.applyOverrideConfiguration(overrideConfiguration);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (IssueApplication) getApplicationContext();

		Intent intent = getIntent();
		// Index into the application's book list; -1 is the default when the extra is missing.
		mPosition = intent.getIntExtra("position", -1);
		bookInfo = app.getAdaptiveBooks().get(mPosition);

		setContentView(R.layout.issue_view);
		// Custom Action Bar

		ActionBar actionBar=getSupportActionBar();
		// Title and up indicator are set only when a support action bar exists.
		if(actionBar!=null) {
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

			// set actionBar title
			if (bookInfo.productPurchaseID.equalsIgnoreCase(app.TestIssueKey)) {
				getSupportActionBar().setTitle(getString(R.string.doc_status_test_issue));
			} else {
				getSupportActionBar().setTitle(bookInfo.publishingDateString);
			}

			// provide compatible way of setting UpActionButton Drawable
			Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_back_api, null);
			if (d != null) {
				d.setColorFilter(getResources().getColor(R.color.actionbar_tint), PorterDuff.Mode.MULTIPLY);
			}
			getSupportActionBar().setHomeAsUpIndicator(d);
		}

		// Image loader setup: two threads at priority NORM_PRIORITY-2 (5-2 = 3), weak in-memory
		// cache, a 30 MB disk cache with MD5 file names, and LIFO order so the newest request is
		// served first.
		ImageLoaderConfiguration configuration=new ImageLoaderConfiguration.Builder(app)
				.threadPriority(Thread.NORM_PRIORITY-2)
				.threadPoolSize(2)
				.memoryCache(new WeakMemoryCache())
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(30 * 1024 * 1024) // 30 Mb
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		ImageLoader.getInstance().init(configuration);

		imageLoader = ImageLoader.getInstance();
		// Per-request options: clear the view before loading, cache on disk, decode as RGB_565 (2
		// bytes per pixel) and fade in over 300 ms.
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300))
				.build();

		imageView=(ImageView)findViewById(R.id.issue_image_view);
		final ProgressBar spinner=(ProgressBar)findViewById(R.id.issue_view_image_progressbar);
		this.loadingSpinner=spinner;
		// The thumbnail URL is ServerThumbBaseURL plus thumbnailURL; the spinner is shown while
		// loading and hidden on both failure and success.
		imageLoader.displayImage(app.ServerThumbBaseURL+bookInfo.thumbnailURL,imageView,options,new SimpleImageLoadingListener(){            
			@Override            
			public void onLoadingStarted(String imageUri,View view){
				if(spinner!=null) spinner.setVisibility(View.VISIBLE);            
			}            
			@Override            
			public void onLoadingFailed(String imageUri,View view,FailReason failReason){
				if(spinner!=null) spinner.setVisibility(View.GONE);
			}            
			@Override            
			public void onLoadingComplete(String imageUri,View view,Bitmap loadedImage){
				if(spinner!=null)spinner.setVisibility(View.GONE);
			}
		});

		// Tapping the cover opens IssueCoverPopup with the same thumbnail URL, anchored to the
		// image frame.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IssueCoverPopup quickAction=new IssueCoverPopup(IssueViewActivity.this);
				String imageUri=app.ServerThumbBaseURL+bookInfo.thumbnailURL;
				quickAction.setImageUri(imageUri);
				quickAction.show(findViewById(R.id.issue_image_view_frame));
			}
		});

		this.openDocumentButton=(AppCompatButton)findViewById(R.id.open_document);
		this.downloadDocumentButton=(AppCompatButton)findViewById(R.id.download_document);
		this.deleteDocumentButton=(AppCompatButton)findViewById(R.id.delete_document);
		this.subscribeInDocumentButton=(AppCompatButton)findViewById(R.id.subscribe_button_in_document);
		this.subscribersOnlyButton=(AppCompatButton)findViewById(R.id.subscribers_only);

		this.productNameLabel=(TextView)findViewById(R.id.product_name_label);
		this.publishingDateLabel=(TextView)findViewById(R.id.publishing_date_label);
		this.fileSizeLabel=(TextView)findViewById(R.id.file_size_label);
		detailedWebView=(WebView)findViewById(R.id.detailed_webview);

		this.downloadingProgressBar=(ProgressBar)findViewById(R.id.issue_view_document_progressbar);
		this.downloadingProgressSpinner=(ProgressBar)findViewById(R.id.downloading_progress_spinner);

		// All buttons route to this activity's onClick, which tells them apart by id.
		openDocumentButton.setOnClickListener(this);
		downloadDocumentButton.setOnClickListener(this);
		deleteDocumentButton.setOnClickListener(this);
		subscribeInDocumentButton.setOnClickListener(this);
		subscribersOnlyButton.setOnClickListener(this);

		// The download button is not tinted here; updateComponentsForDownloadState gives it red or
		// blue depending on the state.
		this.openDocumentButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.selector_button_green));
		this.deleteDocumentButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.selector_button_red));
		this.subscribeInDocumentButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.selector_button_gray));
		this.subscribersOnlyButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.selector_button_ltgray));

		this.productNameLabel.setText(bookInfo.productName);
		this.publishingDateLabel.setText(bookInfo.publishingDateString);
		// The date is hidden, not removed, for the test issue or when HideDateFields is set, so
		// the layout keeps its space.
		if(bookInfo.productPurchaseID.equalsIgnoreCase(app.TestIssueKey)||app.HideDateFields){
			publishingDateLabel.setVisibility(View.INVISIBLE);
		}else {
			publishingDateLabel.setVisibility(View.VISIBLE);
		}

		// Bytes to megabytes with two decimals: 1,500,000 bytes / 1024 / 1024 = 1.4305, times 100
		// = 143.05, rounded to 143, divided by 100 gives "1.43 MB".
		this.fileSizeLabel.setText(getString(R.string.doc_label_size) + ": " + Float.toString(Math.round(bookInfo.fileSize / 1024.0 / 1024.0 * 100.0) / 100.0F) + " MB");

		newBadgeLabel=(TextView)findViewById(R.id.new_badge_label);
		// The "new" badge label gets its rotation animation here but starts hidden, as does the
		// badge image.
		RotateAnimation anim=(RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.badge_rotation);
		newBadgeLabel.setAnimation(anim);
		newBadgeLabel.setVisibility(View.GONE);

		newBadgeImage=(ImageView)findViewById(R.id.new_badge_image);
		newBadgeImage.setVisibility(View.GONE);

		// htmlText is the original description; htmlString collects output with matches wrapped in
		// red spans, and stays empty when no search is active.
		String htmlText=bookInfo.descriptionText;
		String htmlString="";

		if(app.getSearchableString()!=null&&app.getSearchableString().length()>0){
			// The search string and a copy of the description are both folded with replaceAccents
			// and lower-cased, and positions found in the folded copy are used on the original
			// text, so folding must keep the length unchanged.
			String filterText=app.mDataProvider.replaceAccents(app.getSearchableString()).toLowerCase(Locale.getDefault());
			String origText=app.mDataProvider.replaceAccents(bookInfo.descriptionText).toLowerCase(Locale.getDefault());
			// Example: search "cafe" in "Le Café noir" gives folded "le cafe noir", a match at 3,
			// output "Le " + red span "Café", and " noir" left for the next pass.
			while(origText.contains(filterText)){
				int filterPosition=origText.indexOf(filterText);
				htmlString+= htmlText.substring(0,filterPosition);                    
				htmlString+="<span style=\"color:#FF0000;\">";
				htmlString+= htmlText.substring(filterPosition,filterPosition+filterText.length());
				htmlString+="</span>";                    
				// Both copies are trimmed by the same amount after each match, so later indexOf
				// positions stay aligned. An empty search string would match at position 0 forever
				// without shortening either copy, so it is left out above.
				htmlText=htmlText.substring(filterPosition+filterText.length());
				origText=origText.substring(filterPosition+filterText.length());
			}
		}
		// Text after the last match, or the whole description when no search is active.
		htmlString+=htmlText;

		// Wraps the description in a page with a UTF-8 meta tag and a styled body: grey
		// background, Verdana/Tahoma, 14px.
		String result="";
		result+="<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">";

		result+="</head>"; 
		result+="<body style=\"background:#EEEEEE;font-family:Verdana,Tahoma;font-size:14px;\">";

		// Only CRLF pairs become line breaks; lone newlines are left as they are.
		htmlString=htmlString.replaceAll("\r\n","<br />");
		result+=htmlString;

		result+="</body></html>";

		// Loads the page with no base URL and UTF-8 encoding, so relative links in the description
		// have no base to resolve against.
		detailedWebView.loadDataWithBaseURL(null, result, "text/html", "UTF-8",null);
	}

	/**
	 * Fetches the book again by position, hands it this screen's callbacks, then sets progress,
	 * button texts, tints and visibility for the given state. Entitlement means test or demo key,
	 * active print or purchased subscription, purchased product or back issue bought.
	 */
	public void updateComponentsForDownloadState(AdaptiveBook.DownloadState status){

		// Out-of-range positions leave the screen unchanged.
		if(this.mPosition>=0&&this.mPosition<app.getAdaptiveBooks().size()){

			bookInfo=app.getAdaptiveBooks().get(this.mPosition);
			bookInfo.setStatusChangedCallbacks(this.mStatusChangedCallbacks);

			// While downloading, the spinner and bar are visible and the download button turns
			// into a red cancel button; in any other state it is a blue download button.
			if (status==AdaptiveBook.DownloadState.DOWNLOADING) {
				downloadingProgressSpinner.setVisibility(View.VISIBLE);
				downloadingProgressBar.setVisibility(View.VISIBLE);
				downloadDocumentButton.setText(R.string.doc_button_cancel);
				downloadDocumentButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.selector_button_red));
			} else{
				downloadingProgressBar.setVisibility(View.INVISIBLE);
				downloadingProgressSpinner.setVisibility(View.INVISIBLE);
				downloadDocumentButton.setText(R.string.doc_button_download);
				downloadDocumentButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.selector_button_blue));
			}

			// Complete: open is shown only when entitled, delete is shown, and download, subscribe
			// and subscribers-only are hidden.
			if(status==AdaptiveBook.DownloadState.COMPLETE){
				if(bookInfo.productPurchaseID.equalsIgnoreCase(app.TestIssueKey)||bookInfo.productPurchaseID.equalsIgnoreCase(app.DemoIssueKey)||bookInfo.activeWithPrintSubscription||bookInfo.activeWithPurchasedSubscription||bookInfo.purchasedProduct||bookInfo.isPurchasedAsBackIssue){
					openDocumentButton.setVisibility(View.VISIBLE);
				} else{
					openDocumentButton.setVisibility(View.INVISIBLE);
				}
				deleteDocumentButton.setVisibility(View.VISIBLE);
				downloadDocumentButton.setVisibility(View.INVISIBLE);
				subscribeInDocumentButton.setVisibility(View.INVISIBLE);
				subscribersOnlyButton.setVisibility(View.INVISIBLE);

				// onClick's open branch acts only when this flag is true.
				bookInfo.downloadedProduct=true;
			} else{
				openDocumentButton.setVisibility(View.INVISIBLE);
				deleteDocumentButton.setVisibility(View.INVISIBLE);

				downloadDocumentButton.setVisibility(View.VISIBLE);
				// Timestamp format passed to the database checks for an active purchased or print
				// subscription at the current time.
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// Subscribe shows only for an issue offered as a back issue, not yet bought as
				// one, while neither subscription type is active now.
				if(!bookInfo.isAvailableAsBackIssue||bookInfo.isPurchasedAsBackIssue||(app.mDatabaseHandler.isActivePurchasedSubscriptionInDate(sdf.format(new Date()))||app.mDatabaseHandler.isActivePrintSubscriptionIn(sdf.format(new Date())))){
					subscribeInDocumentButton.setVisibility(View.INVISIBLE);
				} else {
					subscribeInDocumentButton.setVisibility(View.VISIBLE);
				}
				// Subscribers-only shows when the book has no product ID or has a temporary price,
				// and the user holds none of the four purchase or subscription flags.
				if((bookInfo.productPurchaseID.equalsIgnoreCase("")||!bookInfo.temporaryPrice.equalsIgnoreCase(""))&&!bookInfo.activeWithPrintSubscription&&!bookInfo.activeWithPurchasedSubscription&&!bookInfo.purchasedProduct&&!bookInfo.isPurchasedAsBackIssue){
					// With a temporary price the button becomes a green, enabled price tag that
					// starts a purchase; without one it is a disabled grey label.
					if(!bookInfo.temporaryPrice.equalsIgnoreCase("")){
						subscribersOnlyButton.setVisibility(View.VISIBLE);
						subscribersOnlyButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.selector_button_green));
						subscribersOnlyButton.setText(bookInfo.temporaryPrice);
						subscribersOnlyButton.setEnabled(true);
					}else{
						subscribersOnlyButton.setVisibility(View.VISIBLE);
						subscribersOnlyButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.selector_button_ltgray));
						subscribersOnlyButton.setText(R.string.doc_button_subscribers_only);
						subscribersOnlyButton.setEnabled(false);
					}
				} else {
					subscribersOnlyButton.setVisibility(View.INVISIBLE);
				}
			}

			// Runs after both branches: without entitlement the download button is hidden whatever
			// was set above.
			if(!(bookInfo.productPurchaseID.equalsIgnoreCase(app.TestIssueKey)||bookInfo.productPurchaseID.equalsIgnoreCase(app.DemoIssueKey)||bookInfo.activeWithPrintSubscription||bookInfo.activeWithPurchasedSubscription||bookInfo.purchasedProduct||bookInfo.isPurchasedAsBackIssue)){
				downloadDocumentButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * A status change redraws the whole screen; a progress change only moves the progress bar.
	 */
	private StatusChangedCallbacks mStatusChangedCallbacks =new StatusChangedCallbacks(){
		@Override
		public void onStatusChangedTo(AdaptiveBook.DownloadState newStatus) {
			updateComponentsForDownloadState(newStatus);
		}
		@Override
		public void onProgressChangedTo(Integer newProgress) {
			downloadingProgressBar.setProgress(newProgress);
		}        
	};

	@Override
	protected void onSaveInstanceState(Bundle outState){
		// Nothing extra is saved; after recreation the position is read again from the launching
		// intent.
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart(){
		super.onStart();
		// Sends an analytics screen view tagged with the document URL.
		app.registerGaScreenView(String.format("issueView (%1$s)",bookInfo.documentURL));
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Registers this screen with the application, redraws for the book's current state, then
		// calls resetDocumentState.
		app.mIssueView=this;
		updateComponentsForDownloadState(bookInfo.getDownloadState());
		bookInfo.resetDocumentState();
		if(this.subscriptionQuickAction!=null) {
			this.subscriptionQuickAction.dismiss();
		}

		app.setRefreshMenuItem(this.refreshItem);
	}

	@Override
	protected void onDestroy(){
		// Lets go of this screen, unless a newer issue view has taken its place.
		if(app.mIssueView==this){
			app.mIssueView=null;
			bookInfo.setStatusChangedCallbacks(null);
		}
		super.onDestroy();
	}

	/**
	 * Created with this activity while its fields are set up, and used by the download branch on
	 * API 23 and later.
	 */
	MarshMallowPermission marshMallowPermission=new MarshMallowPermission(this);
	@Override
	public void onClick(View v){

		// Buttons are matched by comparing the clicked view with a fresh findViewById lookup for
		// each id.
		if(v==findViewById(R.id.download_document)){
			// While downloading, the same button cancels; otherwise it starts a download and logs
			// the matching analytics event.
			if(bookInfo.getDownloadState()==AdaptiveBook.DownloadState.DOWNLOADING){
				bookInfo.downloadDocumentStop();	
				app.registerGaEvent("documentAction", "cancelManualDownloadDocument", bookInfo.documentURL);
			}else{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// Without storage permission a request is made instead of downloading; the
					// download then starts from onRequestPermissionsResult if it is granted.
					if (!marshMallowPermission.checkPermissionForExternalStorage()) {
						marshMallowPermission.requestPermissionForExternalStorage();
					} else {
						bookInfo.downloadDocumentStart();
						app.registerGaEvent("documentAction", "startManualDownloadDocument", bookInfo.documentURL);
					}
				} else {
					bookInfo.downloadDocumentStart();
					app.registerGaEvent("documentAction", "startManualDownloadDocument", bookInfo.documentURL);
				}
			}
		}

		if(v==findViewById(R.id.open_document)){
			// Opening works only after a completed download has set downloadedProduct.
			if(bookInfo.downloadedProduct){

				// Files are named by the MD5 hash of the full document URL; an existing file
				// without the ".pdf" extension is renamed once, and never over an existing .pdf.
				File dir=StorageUtils.getFilesSubDirectory(getApplicationContext(), ".documents");
				File oldFile=new File(dir,MD5.MD5Hash(app.ServerDocumentBaseURL+bookInfo.documentURL));
				File pdfFile=new File(dir,MD5.MD5Hash(app.ServerDocumentBaseURL+bookInfo.documentURL)+".pdf");
				if(oldFile.exists()&&!pdfFile.exists()){
					oldFile.renameTo(pdfFile);
				}

				// Link highlighting and reader idle both default to off when the preferences were
				// never set.
				SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
				boolean showDocumentLinks=sharedPrefs.getBoolean("prefKeyShowDocumentLinks",false);
				boolean enableIdle=sharedPrefs.getBoolean("prefKeyEnableReaderIdle",false);

				Uri uri=Uri.parse(pdfFile.getAbsolutePath());
				Intent intent=new Intent(this,MuPDFActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(uri);
				// The document password is decoded from encodedPassword by the data provider
				// before it is passed to the reader.
				intent.putExtra("password", app.mDataProvider.decriptPassword(bookInfo.encodedPassword));
				intent.putExtra("linkhighlight", showDocumentLinks);
				intent.putExtra("idleenabled", enableIdle);
				intent.putExtra("docname", bookInfo.documentURL);
				startActivity(intent);
			}
		}

		if(v==findViewById(R.id.delete_document)){
			// Deleting asks first: OK deletes the document and logs it, Cancel just closes the
			// dialog.
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.alert_delete_content_message));
			builder.setTitle(R.string.alert_delete_content_title);
			builder.setPositiveButton(R.string.alert_ok,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					if(dialog!=null){
						bookInfo.deleteDocument();
						app.registerGaEvent("documentAction", "deleteDocument", bookInfo.documentURL);
					}
				}
			});
			builder.setNegativeButton(R.string.alert_cancel,	new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					if(dialog!=null){
						dialog.cancel();
					}
				}
			});
			AlertDialog dialog=builder.create();
			dialog.show();
		}

		if(v==findViewById(R.id.subscribe_button_in_document)){
			// A vertical popup anchored to the subscribe button; the reference is kept so onResume
			// can dismiss it.
			subscriptionQuickAction=new SubscriptionPopup(this,LinearLayout.VERTICAL);
			subscriptionQuickAction.setAnimStyle(5);
			subscriptionQuickAction.show(findViewById(R.id.subscribe_button_in_document));
		}

		if(v==findViewById(R.id.subscribers_only)){
			// Only a book with a temporary price starts a purchase, which matches the button being
			// enabled only in that case.
			if(!bookInfo.temporaryPrice.equalsIgnoreCase("")){
					onPurchaseBookButtonClicked(v);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],int[] grantResults) {

		switch(requestCode){
			case MarshMallowPermission.EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE:{
				// The download starts only when exactly one result comes back and it is granted.
				if(grantResults.length==1&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
					bookInfo.downloadDocumentStart();
					app.registerGaEvent("documentAction", "startManualDownloadDocument", bookInfo.documentURL);
				}else{
					// Any other result, including an empty array from a cancelled request, shows a
					// denial toast.
					Toast.makeText(this,"External Storage permission denied",Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent intent) {
		// The billing helper sees every result first; only results it does not handle reach the
		// superclass.
		if(!app.mHelper.handleActivityResult(requestCode,resultCode,intent)){
			super.onActivityResult(requestCode,resultCode,intent);
		}
	}

	/* Purchase Button */
	public void onPurchaseBookButtonClicked(View view) {
		String payload=app.mDataProvider.getDeveloperPayload();
		setWaitScreen(true);
		app.mHelper.launchPurchaseFlow(this,bookInfo.productPurchaseID,10001,mPurchaseFinishedListener,payload);
	}

  	public void onPurchaseSubscriptionButtonClicked(String productSubscriptionID){
		// Devices without subscription support get a toast and no purchase flow.
		if(!app.mHelper.subscriptionsSupported()){
			Toast.makeText(getApplicationContext(),"Subscriptions not supported on your device yet. Sorry!",Toast.LENGTH_LONG).show();
			return;
		}
		String payload=app.mDataProvider.getDeveloperPayload();
		setWaitScreen(true);
		app.mHelper.launchSubscriptionPurchaseFlow(this,productSubscriptionID,10001,mPurchaseFinishedListener,payload);
	}

	/**
	 * On success it starts VerifyPurchaseTask, then, for purchase state 0, looks up the SKU first
	 * in the book list as "inapp" and then in the subscription list as "subs" to log the purchase
	 * to analytics.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener=new IabHelper.OnIabPurchaseFinishedListener(){
		@Override
		public void onIabPurchaseFinished(IabResult result,Purchase purchase){

			// A failed or cancelled flow only clears the wait screen; nothing is verified or
			// logged.
			if(result.isFailure()){
				setWaitScreen(false);
				return;
			}

			VerifyPurchaseTask verifyTask=new VerifyPurchaseTask(app,purchase);
			verifyTask.execute();

			if(purchase.getPurchaseState()==0){

				String purchaseType="singleItemPurchase";
				SkuDetails detailsSku=null;

				for(AdaptiveBook tempBook:app.bookList){
					if(tempBook.productPurchaseID.equalsIgnoreCase(purchase.getSku())){
						try{
							detailsSku=new SkuDetails("inapp",tempBook.skuDetails);
						}catch(JSONException e){
	                        e.printStackTrace();
	                    }
						break;
					}
				}

				// Subscriptions are searched only when no book matched, or when a matching book's
				// stored details failed to parse.
				if(detailsSku==null){
					for(Subscription tempSubscription:app.subscriptionList){
						if(tempSubscription.subscriptionID.equalsIgnoreCase(purchase.getSku())){
							try{
								detailsSku=new SkuDetails("subs",tempSubscription.skuDetails);
								purchaseType="subscriptionPurchase";
							}catch(JSONException e){
								e.printStackTrace();
							}
							break;
						}
					}
				}

				// No analytics event is sent when no SKU details were found; the price is micros
				// divided by one million, so 4,990,000 becomes 4.99.
				if(detailsSku!=null){
					Double priceCurrency = detailsSku.getPriceMicros() / 1000000.0;
					IssueApplication.registerGaPurchase(purchase.getOrderId(),detailsSku.getTitle(),purchase.getSku(),purchaseType,priceCurrency,detailsSku.getCurrencyCode());
				}
			}

			updateUi();
			setWaitScreen(false);
		}
	};

	void setWaitScreen(boolean set){
	}
	/**
	 * Shows a message in a dialog whose single OK button just closes it.
	 */
	void alert(String message){
		AlertDialog.Builder bld=new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton(R.string.alert_ok,null);
		bld.create().show();
	}
	public void updateUi(){
	}

}
