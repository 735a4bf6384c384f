package com.zenrera.readerx.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenrera.readerx.IssueApplication;
import com.zenrera.readerx.ItemListActivity;
import com.zenrera.readerx.R;

public class GcmIntentService extends JobIntentService {
	/**
	 * Job id shared by every enqueueWork call for this service; it must stay unique among the
	 * app's JobIntentService ids.
	 */
	static final int SERVICE_JOB_ID = 50563;	
	
	public static final int NOTIFICATION_ID = 1;
	public static final String CHANNEL_ID = "messages";
	public static final String CONTENT_AVAILABLE = "content-available";
	public static final String NAME_PDF = "name-pdf";
	public static final String PUBLISH_DATE = "publish-date";
	public static final String ALERT = "alert";
		
	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, GcmIntentService.class, SERVICE_JOB_ID, work);
	}
	
	/**
	 * JobIntentService entry point; it runs on a background thread, so the work below may block.
	 */
	@Override
	protected void onHandleWork(Intent intent){
		onHandleIntent(intent);
	}

	protected void onHandleIntent(Intent intent) {

		Bundle extras = intent.getExtras();

		// The cast assumes the application class is IssueApplication; the GCM client is created
		// once and reused from there.
		final IssueApplication app = (IssueApplication)getApplicationContext();
		if (app.mGcm == null)
			app.mGcm = GoogleCloudMessaging.getInstance(this);
	

		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = app.mGcm.getMessageType(intent);
		// Saved on the application so sendNotification and other code can reuse the manager and
		// the latest intent.
		app.mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		app.mNotificationServiceIntent = intent;
		
		// A null bundle would throw here, so every handled intent must carry extras.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Since it is likely that GCM
			 * will be extended in the future with new message types, just ignore
			 * any message types you're not interested in, or that you don't
			 * recognize.
			 */
              
			
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				sendNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification("Deleted messages on server: "
						+ extras.toString());
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {

				// use content because in documentation in such content send one
				// and content-avaiable is newer and not all gcm service use
				// that key
				if (intent.getIntExtra(CONTENT_AVAILABLE, 0) == 1
						&& (intent.hasExtra(NAME_PDF) || intent
								.hasExtra(PUBLISH_DATE))) {
					// only when has correct flag and data then do something; the refresh task
					// updates the issue list's views, so it is started on the main thread
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							app.mDataProvider.refreshDataQueueLoader();
						}
					});
				
				} else if (intent.hasExtra(ALERT))
					sendNotification(intent.getStringExtra(ALERT));

			}
		}
	}

	// Put the message into a notification and post it.
	// This is just one simple example of what you might choose to do with
	// a GCM message.
	private void sendNotification(String msg) {

		// Set the new notification (make a click on notification bar clear it)

		// Android 8 and newer show a notification only in a channel that the app has made.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((IssueApplication)getApplicationContext()).mNotificationManager.createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getText(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this, CHANNEL_ID);

		// Clicking the notification opens the issue list and removes the notification; each new
		// message replaces the previous one because the id is always NOTIFICATION_ID.
		mBuilder.setContentIntent(
				PendingIntent.getActivity(this, 0, new Intent(this,
						ItemListActivity.class), 0)).setAutoCancel(true)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getText(R.string.app_name))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg);
		((IssueApplication)getApplicationContext()).mNotificationManager
				.notify(NOTIFICATION_ID, mBuilder.build());
	}

}
