package com.zenrera.readerx.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenrera.readerx.IssueApplication;

import java.io.IOException;
import java.sql.Timestamp;

import org.json.JSONObject;

public class GcmServiceUtils {

	/**
	 * Check the device to make sure it has the Google Play Services APK.
	 */
	public static boolean checkPlayServices( Context context) {
		// Only SUCCESS counts as available; any other code, including ones the user could resolve,
		// gives false.
		int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

		if (resultCode != ConnectionResult.SUCCESS) {
			return false;
		}

		return true;
	}
	

	/**
	 * Registration blocks, so it runs off the main thread; the result string is built but
	 * onPostExecute ignores it.
	 */
	public static void serviceGcmRegisterBackground(final Context context) {

		new AsyncTask<Object, Object, Object>() {
			@Override
			protected String doInBackground(Object... params) {
				String regid;

				IssueApplication app = (IssueApplication)context.getApplicationContext();
				try {
					if (app.mGcm == null)
						app.mGcm = GoogleCloudMessaging.getInstance(context);

					// TODO re-use variables, make system to map saved
					// registration ids to available for user id
					String registrationId = app.mGcm.register(IssueApplication.GCM_SENDER_ID); // blocks
																	// call
					regid = "Device registered, registration id=" + registrationId;

					// The id is stored only when the server answer has "failure" set to false; a
					// missing key counts as failure, so nothing is saved.
					JSONObject jResponse = app.mDataProvider.getGcmRegistrationStatuss(registrationId);

					if (!jResponse.optBoolean("failure", true))
						setGcmRegistrationId(context, registrationId);
				} catch (IOException ex) {
					// No retry is made here; the id stays unsaved until registration is started
					// again.
					regid = "Error :" + ex.getMessage();
					// If there is an error, don't just keep trying to register.
					// Require the user to click a button again, or perform
					// exponential back-off.
				}

				return regid;
			}

			@Override
			protected void onPostExecute(Object msg) {
			}
		}.execute(null, null, null);
	}

	// Store registration id after check app version

	private static void setGcmRegistrationId(Context context, String regid) {

		// Stores the id together with the app version and an expiry time; getGcmRegistrationId
		// rejects the id when either one no longer matches.
		IssueApplication app = (IssueApplication)context.getApplicationContext();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(app);

		int appVersion = app.mDataProvider.getAppVersionCode();

		Log.v("GCM functionality", "Saving regId on app version "
				+ appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("prefKeyGcmRegistrationId", regid);
		editor.putInt("prefKeyGcmAppVersion", appVersion);

		// Registration expires after one week
		long expirationTime = System.currentTimeMillis()
				+ 604800000L;

		Log.v("GCM functionality", "Setting registration expiry time to "
				+ new Timestamp(expirationTime));

		editor.putLong("prefKeyGcmServerExpirationTime",
				expirationTime);

		// commit writes synchronously, which is acceptable because this is called from the
		// background task.
		editor.commit();
	}

	// Returns the stored GCM id, or empty if none is saved, the app version changed or it expired

	public static String getGcmRegistrationId( Context context) {

		IssueApplication app = (IssueApplication)context.getApplicationContext();
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(app);

		// An empty string means "not registered" to callers, so it is used for every rejection
		// below.
		String registrationId = prefs.getString("prefKeyGcmRegistrationId", "");
		
		if (registrationId.length() == 0) {
			Log.v("GCM functionality", "Registration not found.");
			return "";
		}

		// Check if app was updated; if so, it must clear registration id to
		// avoid a race condition if GCM sends a message

		int registeredVersion = prefs.getInt(
				"prefKeyGcmAppVersion", Integer.MIN_VALUE);

		int currentVersion = app.mDataProvider.getAppVersionCode();

		if (registeredVersion != currentVersion || isGcmRegistrationExpired( context)) {
			Log.v("GCM functionality",
					"App version changed or registration expired." );
			return "";
		}

		return registrationId;
	}
	//get if is expired
	private static boolean isGcmRegistrationExpired( Context context) {
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
        // With no stored time the default of -1 is always in the past, so the registration counts
        // as expired.
        long expirationTime = prefs.getLong("prefKeyGcmServerExpirationTime",
                -1);

        return System.currentTimeMillis() > expirationTime;
        
	}
}
