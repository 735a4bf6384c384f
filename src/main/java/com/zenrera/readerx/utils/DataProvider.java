/*
 * Keeps the app's local catalogue in step with its server and supplies the device identity and
 * request plumbing that syncing needs. refreshDataQueueLoader starts a background task that runs
 * synchronizeData. synchronizeData calls getAllData, which wraps getPhoneData (itself built on
 * getUDID) into a form post sent by responseStringFromUrl, then writes the returned books,
 * subscriptions and print subscriptions into DatabaseHandler. The redeem, purchase and
 * push-registration calls follow the same post-and-parse path. getUDID caches its parts in default
 * SharedPreferences, so later calls and other methods reuse one identifier; smaller helpers cover
 * accent stripping, password decoding, version lookup and connectivity.
 */
package com.zenrera.readerx.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.zenrera.readerx.AppConstants;
import com.zenrera.readerx.IssueApplication;
import com.zenrera.readerx.sqlite.Book;
import com.zenrera.readerx.sqlite.DatabaseHandler;
import com.zenrera.readerx.sqlite.PrintSubscription;
import com.zenrera.readerx.sqlite.Subscription;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.auth.AuthenticationException;
import cz.msebera.android.httpclient.auth.UsernamePasswordCredentials;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.auth.BasicScheme;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.CoreProtocolPNames;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataProvider {

	private IssueApplication app;
	private Context mContext;
	
	/**
	 * Null, empty or under-20-character input returns a fixed fallback string. Otherwise fourteen
	 * characters are taken from fixed slices of the input; index 16 is the highest read, so the
	 * length guard keeps every substring in range. Digits are turned into symbols first and
	 * selected letters into digits second. The order matters: an input '0' becomes '@' while an
	 * 'o' becomes '0' and stays '0', but reversing the passes would turn that new '0' into '@' as
	 * well.
	 */
	public String decriptPassword(String input){
			if(input == null || input.equalsIgnoreCase("") || input.length() < 20){
				return "manaparole123";
			}
			String output = "";
			output += input.substring(1, 2);
			output += input.substring(11, 12);
			output += input.substring(3, 5);
			output += input.substring(15, 17);
			output += input.substring(5, 6);
			output += input.substring(10, 11);
			output += input.substring(8, 9);
			output += input.substring(6, 7);
			output += input.substring(9, 10);
			output += input.substring(0, 3);
			
			output = output.replace("0", "@");
			output = output.replace("1", "(");
			output = output.replace("2", "$");
			output = output.replace("3", "#");
			output = output.replace("4", "_");
			output = output.replace("5", "^");
			output = output.replace("6", ")");
			output = output.replace("7", "[");
			output = output.replace("8", "}");
			output = output.replace("9", "!");
			
			output = output.replace("o", "0");
			output = output.replace("i", "1");
			output = output.replace("d", "2");
			output = output.replace("e", "3");
			output = output.replace("h", "4");
			output = output.replace("s", "5");
			output = output.replace("j", "6");
			output = output.replace("l", "7");
			output = output.replace("a", "8");
			output = output.replace("z", "9");
			
			return output;
	}
	
	/**
	 * Maps each of eleven accented letters (macron, caron or cedilla forms), in upper and lower
	 * case, to its plain ASCII base letter, giving 22 entries that replaceAccents looks up.
	 */
	private final HashMap<Character, Character> accents = new HashMap<Character, Character>() {{
	    put('\u0100', 'A'); put('\u0101', 'a'); put('\u0112', 'E');     
	    put('\u0113', 'e'); put('\u016A', 'U'); put('\u016B', 'u'); 
	    put('\u012A', 'I'); put('\u012B', 'i'); put('\u0160', 'S');
	    put('\u0161', 's'); put('\u0122', 'G'); put('\u0123', 'g');
	    put('\u0136', 'K'); put('\u0137', 'k'); put('\u013B', 'L');     
	    put('\u013C', 'l'); put('\u017D', 'Z'); put('\u017E', 'z');
	    put('\u010C', 'C'); put('\u010D', 'c'); put('\u0145', 'N');          
	    put('\u0146', 'n');  
	}};
	
	public String replaceAccents(String text)
	{
	    char[] chrs = text.toCharArray();
	    
	    Character temp;
	    
	    for (int i = 0; i < chrs.length; i++)
	    {
	       if ((temp = accents.get(chrs[i])) != null)
	           chrs[i] = temp;
	    }
	    
	    return new String(chrs);
	}
	
	
	public String getDefaultUser(){
		return "";
	}
	
	/**
	 * Falls back to 0 when the package manager cannot find this app's own package.
	 */
	public int getAppVersionCode(){		
		int v = 0;
		try {
			v = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		return v;		
	}
	
	/**
	 * Starts from "1.0.0", so that string is returned if the package lookup fails.
	 */
	public String getAppVersionName(){	
		String v = "1.0.0";
		try {
			v = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		return v;
	}	
		
	/**
	 * The hash is MD5 over the server user agent, fixed separator words and the three arguments,
	 * so equal inputs always give the same hash. A null argument is concatenated as the text
	 * "null" rather than failing.
	 */
	public String createPurchaseHash(String orderData, String signature, String developerPayload){
		String hash = "";
		hash = MD5.MD5Hash(IssueApplication.ServerAllowedUserAgent + "-5up3rt0k3n-" + orderData + "-5up3r0rd3r1d-" + signature + "-dat3fr0m-" + developerPayload);
		return hash;
	}
	
	public String getDeveloperPayload(){
		// Goes through the application's shared DataProvider; because getUDID reads its cached
		// value from preferences, this matches what any instance would return once the UDID has
		// been stored.
		return this.app.mDataProvider.getUDID();
	}
	
	public boolean isEmulator(){
		// Only the model name "google_sdk" counts as an emulator here; any other model is treated
		// as a real device.
		if(Build.MODEL.equals("google_sdk")){
			return true;
		}
		return false;
	}
	
	public boolean isConnectedToInternet(){
		// On that emulator the network check is skipped and a connection is assumed.
		if(isEmulator()){
			return true;
		}
		
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // An active network must exist and be both connected and available; failing any one of
	    // these checks gives false.
	    if (netInfo == null) 
	        return false;
	    if (!netInfo.isConnected()) 
	        return false;
	    if (!netInfo.isAvailable())
	        return false;
	    return true;
	}
	
	/**
	 * The context's application context is cast to IssueApplication, so any other application
	 * class would throw ClassCastException here.
	 */
	public DataProvider(Context context){
		this.mContext = context;
		this.app = (IssueApplication) mContext.getApplicationContext();
	}	
	/**
	 * AsyncTask.execute must be called from the main thread; each call starts its own task and
	 * sync.
	 */
	public void refreshDataQueueLoader(){
		RefreshDataTask refreshDataTask = new RefreshDataTask(this.app);					
			
		refreshDataTask.execute();			
				
	}
	/**
	 * Brackets one sync with the application's request counter: it is increased before the
	 * background work and decreased after the UI refresh, so the two calls pair up for each task
	 * that completes.
	 */
	private class RefreshDataTask extends AsyncTask<Void, Void, Void>{		
        IssueApplication mApp; 
        
		public RefreshDataTask( IssueApplication app ) {
			this.mApp = app;
		}
		@Override
        protected void onPreExecute() {            
            this.mApp.increaseRequests();           
            super.onPreExecute();
        }		
		 
        @Override
        protected Void doInBackground(Void... args) {
        	Log.d("syncDataRedeem", "doInBackgr" );
        	// Order matters: synchronizeData writes the server data to the database first, and the
        	// two loads that follow read that freshly written data back into the application.
        	this.mApp.mDataProvider.synchronizeData();
        	this.mApp.loadSubscriptions();
        	this.mApp.loadAdaptiveBooks();
        	
            return null;
        }
        @Override
        protected void onPostExecute(Void p){	
        	Log.d("syncDataRedeem", "onPostExec" );
        
        	// Runs on the main thread. The list fragment and issue view are optional, so each
        	// refresh happens only if that screen currently exists.
        	if(this.mApp.mItemListFragment != null){			
    			this.mApp.mItemListFragment.notifyDataSetChanged();
    		}
    		if(this.mApp.mIssueView != null){
    			// The document state is reset before the download-state controls are redrawn, so
    			// the redraw works from the refreshed book record.
    			this.mApp.mIssueView.bookInfo.resetDocumentState();
    			this.mApp.mIssueView.updateComponentsForDownloadState(this.mApp.mIssueView.bookInfo.getDownloadState());
    		}
    		
    		this.mApp.decreaseRequests();    		
        	super.onPostExecute(p);
        	
        }
    }  
	
	/**
	 * Asks the content provider at AppConstants.URI for "android_id" and reads column 1 of the
	 * first row as a decimal long, returning it in hex; for example "255" gives "ff". A null
	 * cursor, no row, fewer than two columns or a non-numeric value all give "".
	 */
	public String getAndroidStoreId(){
		String[] params = {"android_id"};
		Cursor cursor = mContext.getContentResolver().query(AppConstants.URI, null, null, params, null);
		if (cursor == null)
		    return "";

		try {
		    if (cursor.moveToFirst()) {
		        if (cursor.getColumnCount() >= 2) {
		            try {
		                return Long.toHexString(Long.parseLong(cursor.getString(1)));
		            } catch (NumberFormatException e) {
		                return "";
		            }
		        } else {
		            return "";
		        }
		    } else {
		        return "";
		    }
		} finally {
		    // Closing in finally means the cursor is released on every return path after the null
		    // check, including the early empty-string returns.
		    cursor.close();
		}
	}
	
	public String getUDID(){
		String udid = null;
		String androidID = null;
		String imeiOrWifi = null;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		// A stored non-empty UDID is returned at once, so the rest of the method only runs until
		// both parts have been cached.
		udid = prefs.getString("prefKeyUDID", null);
		if(udid != null && !udid.equalsIgnoreCase("")){
			return udid;
		}
		
		imeiOrWifi = prefs.getString("prefKeyImeiOrWifi", null);
		androidID = prefs.getString("prefKeyAndroidID", null);
		InstanceID.getInstance(mContext).getId();
		
		if(imeiOrWifi == null || imeiOrWifi.equalsIgnoreCase("")){
			//try imei
			Random rand = new Random();
			// Starts from a random MD5 value. On SDK 23 and later no device ID is read, so this
			// random value survives unless a MAC address replaces it.
			imeiOrWifi = MD5.MD5Hash("blabla-" + rand.nextInt(999999999) + "-blabla-" + rand.nextInt(999999999));
			
			int sdkVersion = android.os.Build.VERSION.SDK_INT;
			if ( sdkVersion < 23){
				TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				imeiOrWifi = tm.getDeviceId();
			}
	
			//try mac
			WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);	
			WifiInfo wInfo = wifiManager.getConnectionInfo();
			String macAddress = wInfo.getMacAddress();

			//prefer the MAC when present, otherwise drop an invalid imei
			if( imeiOrWifi == null || imeiOrWifi.indexOf("00000000") >= 0 || imeiOrWifi.equalsIgnoreCase("") || macAddress != null && !macAddress.equalsIgnoreCase("")){
			
				if(macAddress != null && !macAddress.equalsIgnoreCase("")){
					imeiOrWifi = macAddress;
				}else{
					imeiOrWifi = null;
				}
			}
			
			
			// The chosen value is cached, so on later calls even the random value stays stable
			// instead of being regenerated.
			if(imeiOrWifi != null && !imeiOrWifi.equalsIgnoreCase("")){
				prefs.edit().putString("prefKeyImeiOrWifi", imeiOrWifi).commit();
			}
		}
		
		if(androidID == null || androidID.equalsIgnoreCase("")){
			androidID = null;
			
			String deviceID = "";
			String androidStoreID = "";
			deviceID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);			
			androidStoreID = getAndroidStoreId();			
			
			// The secure ANDROID_ID is used unless it is empty or equals one excluded value; then
			// the store ID from getAndroidStoreId is tried. If neither is usable, androidID stays
			// null.
			if(deviceID != null && !deviceID.equalsIgnoreCase("9774d56d682e549c") && !deviceID.equalsIgnoreCase("")){
				androidID = deviceID;
			}else if(androidStoreID != null && !androidStoreID.equalsIgnoreCase("")){
				androidID = androidStoreID;
			}		
						
			if(androidID != null && !androidID.equalsIgnoreCase("")){
				prefs.edit().putString("prefKeyAndroidID", androidID).commit();
			}
		}
		
		// Nulls concatenate as "null", so a hash is always produced. It is cached only when both
		// parts are non-empty; until then each call recomputes it from whatever parts are
		// available at that moment.
		udid = MD5.MD5Hash("zenrera-unique-salt" + androidID + "delimiter" + imeiOrWifi);
		if(imeiOrWifi != null && !imeiOrWifi.equalsIgnoreCase("") && androidID != null && !androidID.equalsIgnoreCase("")){
			prefs.edit().putString("prefKeyUDID", udid).commit();
		}
		
		return udid;
	}
	        
    /**
     * Builds the identity block sent with every server request. preLt is a random number from 0 to
     * 999998, and the hash is MD5 over a fixed prefix, preLt and the UDID. The same preLt and UDID
     * values are also put in the object beside the hash.
     */
    public JSONObject getPhoneData(boolean longData){
    	JSONObject phoneInfo = new JSONObject();
    	String udid = getUDID();
    	String carrierName = "";
    	
    	Random rand = new Random();
    	int preLt = rand.nextInt(999999);
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    	
    	String hash = MD5.MD5Hash("PHONE_DATA_SECRET_PLACEHOLDER-" + preLt + "-" + udid);
    	
    	try {
    		phoneInfo.put("udid", udid);
   		
    		// The long form adds device, app and locale details. The stored preference values
    		// default to "" when unset, and a null carrier name is sent as "".
    		if(longData){
    			phoneInfo.put("phone_name", Build.USER);
            	phoneInfo.put("system_name","Android OS");
            	phoneInfo.put("user_email", this.getDefaultUser());
            	phoneInfo.put("system_version", Build.VERSION.RELEASE + " (" + Build.DISPLAY + ")" );
            	phoneInfo.put("model_name", Build.MANUFACTURER + " (" + Build.PRODUCT + ")" );
            	phoneInfo.put("model_version", Build.MODEL );
            	phoneInfo.put("app_version", prefs.getString("prefKeyAppVersion", ""));
            	phoneInfo.put("phone_locale", prefs.getString("prefKeyOSLanguage", ""));
            	phoneInfo.put("application_locale", prefs.getString("prefKeyLanguage", ""));
            	
            	TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            	carrierName = tm.getNetworkOperatorName();
            	if(carrierName != null){
            		phoneInfo.put("carrier_name", carrierName);
            	} else {
            		phoneInfo.put("carrier_name", "");
            	}
    		}
            // Formatted in the device's default time zone with no zone marker.
            phoneInfo.put("device_datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            phoneInfo.put("prelt", preLt);
            phoneInfo.put("hash", hash);
            
    	}catch (JSONException e) {
			e.printStackTrace();
		} 
    	return phoneInfo;
    }
 
    /**
     * Makes a blocking network call through getAllData and is run from RefreshDataTask's
     * background thread. Subscriptions and print subscriptions are handled only inside the product
     * branch, so an empty or missing productList leaves all three tables untouched.
     */
    public void synchronizeData(){
    	DatabaseHandler db = new DatabaseHandler(this.mContext);
    	JSONObject allData = getAllData();
    	
    	JSONArray productList = new JSONArray();
    	if(!allData.isNull("productList")){
    		try {
    			productList = allData.getJSONArray("productList");
			} catch (JSONException e) {
				e.printStackTrace();				
			}
    	}
    	
    	if(productList.length() > 0){
    		/*
    		 Synchronize Products 
    		 */
     
	    	for (int intBook = 0; intBook < productList.length(); intBook++) {
				try {
					JSONObject product = productList.getJSONObject(intBook);
					
					// Each product's fields are copied onto the book the database returns for its
					// id, then saved back with setBook.
					Book book = db.getBook(product.getInt("id"));
					
					DateFormat publishingDateFormat = null;
					Date publishingDate = null;
					
					// The "day_month_year" setting uses the device's long date format for display;
					// any other value shows only the month name and year.
					if( IssueApplication.DateFormatType.equalsIgnoreCase("day_month_year")){
						publishingDateFormat = android.text.format.DateFormat.getLongDateFormat(mContext.getApplicationContext());
					}else{
						publishingDateFormat = new SimpleDateFormat("MMMM yyyy");
					}
					
					SimpleDateFormat publishingDateFormatWithTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");					
					try {
						publishingDate = publishingDateFormatWithTime.parse(product.getString("publishing_date"));
					} catch (ParseException e) {
						// an issue whose date can't be read is skipped, like one with a missing field
						e.printStackTrace();
						// A product without a readable date is skipped without changing its stored
						// record.
						continue;
					}
					
					book.productID = product.getInt("id"); 					
					book.productPurchaseID = product.getString("android_product_purchase_id");
					book.productName = product.getString("product_name");					
					book.descriptionText = product.getString("description_text");	
					book.publishingDate = product.getString("publishing_date");
					book.publishingDateString = publishingDateFormat.format(publishingDate);					
					book.thumbnailURL = product.getString("thumbnail_url");					
					book.documentURL = product.getString("document_url");					
					book.encodedPassword = product.getString("encoded_password");					
					// Purchased, downloaded and hot flags are assigned to themselves, so they keep
					// their local values and the server does not overwrite them.
					book.purchasedProduct = book.purchasedProduct;
					book.downloadedProduct = book.downloadedProduct;
					book.activeProduct = product.getInt("active_product") == 1 ? true : false;
					book.hotProduct = book.hotProduct;
					book.printing = product.getInt("printing") == 1 ? true : false;
					book.emailing = product.getInt("emailing") == 1 ? true : false;
					// Any missing or mistyped field throws JSONException and skips the rest of
					// this product, so its record is not saved.
					book.fileSize = product.getLong("document_size");
					
					//insert to db
					db.setBook(book);
					
				} catch (JSONException e) {					
					e.printStackTrace();
				}
			}    		
			/*
    		 Synchronize Subscriptions
    		 */
    		
	    	JSONArray subscriptionList = new JSONArray();	    	
	    	if(!allData.isNull("subscriptionList")){
	    		try {
	    			subscriptionList = allData.getJSONArray("subscriptionList");
				} catch (JSONException e) {
					e.printStackTrace();				
				}
	    	}    	
	    	
	    	if(subscriptionList.length() > 0){
		    	for (int intSubscription = 0; intSubscription < subscriptionList.length(); intSubscription++) {
					try {
						JSONObject subscriptionData = subscriptionList.getJSONObject(intSubscription);
												
						// Subscriptions are looked up and updated by purchase id, never cleared,
						// so ones the server stops sending remain stored locally.
						Subscription subscription = db.getSubscription(subscriptionData.getString("subscription_purchase_id"));
						
						subscription.periodLength = subscriptionData.getInt("period_length"); 					
						subscription.sortNr = subscriptionData.getInt("sort_nr");					
						subscription.periodType = subscriptionData.getString("period_type");					
						subscription.subscriptionDescription = subscriptionData.getString("subscription_description");	
						subscription.subscriptionID = subscriptionData.getString("subscription_purchase_id");
						subscription.subscriptionName = subscriptionData.getString("subscription_name");																
						subscription.activeSubscription = subscriptionData.getInt("android_active_subscription") == 1 ? true : false;
						
						//insert to db
						db.setSubscription(subscription);
						
					} catch (JSONException e) {					
						e.printStackTrace();
					}
				}    
	    	}
	    	
	    	
	    	/*
	    	 * Print Subscription
	    	 */
	    	JSONArray printSubscriptions = new JSONArray();	    	
	    	if(!allData.isNull("printSubscriptions")){
	    		try {
	    			printSubscriptions = allData.getJSONArray("printSubscriptions");
				} catch (JSONException e) {
					e.printStackTrace();				
				}
	    	} 
	    	         
	    	// Unlike subscriptions, print subscriptions are wiped and rebuilt each sync, so the
	    	// table mirrors the server list. It is emptied even when that list is missing.
	    	db.clearPrintSubscriptions();
	    	
	    	if(printSubscriptions.length() > 0){
	    		for (int intSubscription = 0; intSubscription < printSubscriptions.length(); intSubscription++) {
					try {
						JSONObject subscriptionData = printSubscriptions.getJSONObject(intSubscription);
												
						PrintSubscription subscription = new PrintSubscription();
						
						subscription.dateFrom = subscriptionData.getString("date_from"); 										
						subscription.dateTo = subscriptionData.getString("date_to");																	
						
						//insert to db
						db.addPrintSubscription(subscription);																				
						
					} catch (JSONException e) {					
						e.printStackTrace();
					}
				} 
	    	}

	    	
    	}
    }
    
    /**
     * Posts the short phone data and the code as one JSON string in the "user_data" form field. An
     * unparseable or empty reply yields an empty JSONObject, never null.
     */
    public JSONObject getVerifiedRedeemStatuss(String redeemCode){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		
		JSONObject phoneInfo = getPhoneData(false);
		
		JSONObject outerObject = new JSONObject();
		
		try {
			outerObject.put("phone_data", phoneInfo);
			outerObject.put("redeem_code", redeemCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}					
				
		params.add(new BasicNameValuePair("user_data", outerObject.toString()));
		
		JSONObject redeemVerification = null;		
		
		try {			
			redeemVerification = new JSONObject(responseStringFromUrl(IssueApplication.ServerVerifyRedeemURL, params));
		} catch (JSONException e) {
			redeemVerification = new JSONObject();
			Log.e("JSON Parser", "Error parsing data "+e.toString());
		} 
		
		return redeemVerification;
	}
    
    /**
     * With all arguments null, purchase_data is sent as an empty object.
     */
    public JSONObject getVerifiedPurchaseStatuss(){    	
    	return getVerifiedPurchaseStatuss(null,null,null);
    }
    
    public JSONObject getVerifiedPurchaseStatuss(String orderData, String purchaseType, String signature){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		
		JSONObject phoneInfo = getPhoneData(false);
		
		JSONObject outerObject = new JSONObject();
		JSONObject orderDataObject = new JSONObject();
		
		try {
			// orderData must be JSON object text. If it fails to parse, the exception is thrown
			// before either put runs, so the posted user_data has neither phone_data nor
			// purchase_data.
			if(orderData != null){
				orderDataObject = new JSONObject(orderData);
				orderDataObject.put("purchaseType", purchaseType);
				orderDataObject.put("signature", signature);
			}

			outerObject.put("phone_data", phoneInfo);
			outerObject.put("purchase_data", orderDataObject);			
		} catch (JSONException e) {
			e.printStackTrace();
		}					
				
		params.add(new BasicNameValuePair("user_data", outerObject.toString()));
		
		JSONObject redeemVerification = null;		
				
		try {
			redeemVerification = new JSONObject(responseStringFromUrl(IssueApplication.ServerVerifyPurchaseURL, params));
		} catch (JSONException e) {
			redeemVerification = new JSONObject();
			Log.e("JSON Parser", "Error parsing data "+e.toString());
		} 
		
		return redeemVerification;
	}
    
    /**
     * Sends the push token with the command "register"; like the other calls, it returns an empty
     * object when the reply does not parse.
     */
    public JSONObject getGcmRegistrationStatuss(String token){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		
		JSONObject phoneInfo = getPhoneData(false);
		
		JSONObject outerObject = new JSONObject();
		
		try {
			outerObject.put("phone_data", phoneInfo);			
			outerObject.put("token", token);
			outerObject.put("cmd", "register");
		} catch (JSONException e) {
			e.printStackTrace();
		}					
				
		params.add(new BasicNameValuePair("user_data", outerObject.toString()));
		
		JSONObject redeemVerification = null;
				
		try {			
			redeemVerification = new JSONObject(responseStringFromUrl(IssueApplication.ServerGcmsApiURL, params));
		} catch (JSONException e) {
			redeemVerification = new JSONObject();
			Log.e("JSON Parser", "Error parsing data "+e.toString());
		} 		
		return redeemVerification;
	}
    
    /**
     * The server reply must be a JSON array whose first element is the data object. Any other
     * reply, including "" after a network failure, yields an empty object, which makes
     * synchronizeData change nothing.
     */
    public JSONObject getAllData(){
		List<NameValuePair> params = new ArrayList<NameValuePair>();	
		
		JSONObject phoneData = getPhoneData(true);
		JSONObject outerObject = new JSONObject();
		
		try {
			outerObject.put("phone_data", phoneData);			
		} catch (JSONException e) {
			e.printStackTrace();
		}					
				
		params.add(new BasicNameValuePair("user_data", outerObject.toString()));
		
		JSONObject allJsonData = null;
				
		try {			
			allJsonData = new JSONArray(responseStringFromUrl(IssueApplication.ServerAllDataURL, params)).getJSONObject(0);
		} catch (JSONException e) {
			allJsonData = new JSONObject();
			Log.e("JSON Parser", "Error parsing data " + e.toString() );
		} 
		return allJsonData;
	}
    
    
    
    private String responseStringFromUrl(String url, List<NameValuePair> postParameters){ 
    	// Allows everything on the calling thread's StrictMode policy, so the network request
    	// below is not blocked even if it runs on the main thread.
    	if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) 
    	{
    	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
    	            .permitAll().build();
    	    StrictMode.setThreadPolicy(policy); 
    	}   	
		
		InputStream is = null;
		
		try {	 
			DefaultHttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, IssueApplication.ServerAllowedUserAgent);

			// The Basic authorization header is computed from the credentials and added to the
			// POST; the GET for the same URL only serves as the request argument that authenticate
			// expects.
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(IssueApplication.ServerAllowedUserName,IssueApplication.ServerAllowedUserPassword);
			
			HttpPost httpPost = new HttpPost(url);
			BasicScheme basic = new BasicScheme();
			
			HttpGet ad = new HttpGet(url);
					
			httpPost.addHeader(basic.authenticate(creds, ad));
	        
	        httpPost.setEntity(new UrlEncodedFormEntity(postParameters));	                         
	        // Any exception here leaves is null; the reader construction below then throws, that
	        // is caught, and the method returns "".
	        HttpResponse httpResponse = httpClient.execute(httpPost);
						
			HttpEntity httpEntity = httpResponse.getEntity();
			is = httpEntity.getContent();
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (AuthenticationException e) {
			e.printStackTrace();
		}
		
		String result = "";
		
		try{
			// The body is decoded as ISO-8859-1 through an 8-character buffer. Every line,
			// including the last, gets a trailing "\n", which the JSON parsers in the callers
			// accept.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			result = sb.toString();
		}catch(Exception e){
			Log.e("Buffer Error", "Error converting result "+e.toString());
		}finally{
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
				
		return result;
	} 
    
}
