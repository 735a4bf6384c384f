/*
 * Checks push registration and the handling of push messages. Registration stores an id together
 * with the app version and an expiry time one week ahead. getGcmRegistrationId returns an empty
 * string when the stored version or the expiry no longer fits. A broadcast with the receive action
 * schedules a job for GcmIntentService. handle runs that service's work on a separate thread and
 * rethrows any failure on the test thread. The three message kinds then refresh the book list,
 * post an alert notification and post a send-error notification.
 */
package com.zenrera.readerx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zenrera.readerx.gcm.GcmIntentService;
import com.zenrera.readerx.gcm.GcmServiceUtils;
import com.zenrera.readerx.sqlite.AdaptiveBook;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    final IssueApplication app = (IssueApplication) RuntimeEnvironment.getApplication();

    @Test
    public void registrationIsStoredForThisVersionAndAWeek() throws Exception {
        ContentServer server = TestSupport.server();
        // Play services are missing under Robolectric: registerForGcm stops at its check
        app.registerForGcm();
        shadowOf(Looper.getMainLooper()).idle();
        // Because registration stopped at its check, the server holds no token for this device's
        // UDID.
        assertNull(server.tokenFor(app.mDataProvider.getUDID()));

        // Background registration is asynchronous, so the test polls until a non-empty id is
        // stored, then checks that it equals the token the server kept.
        GcmServiceUtils.serviceGcmRegisterBackground(app);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GcmServiceUtils.getGcmRegistrationId(app).length() > 0;
            }
        });
        assertEquals(server.tokenFor(app.mDataProvider.getUDID()), GcmServiceUtils.getGcmRegistrationId(app));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // left is the stored expiry minus now; 604800000 ms is seven days, and up to 60000 ms (one
        // minute) of it may already have passed since storing.
        long left = prefs.getLong("prefKeyGcmServerExpirationTime", 0) - System.currentTimeMillis();
        assertTrue(left > 604800000L - 60000 && left <= 604800000L);

        // A stored version of 2 that differs from the app's version 1 makes the getter return an
        // empty string.
        prefs.edit().putInt("prefKeyGcmAppVersion", 2).commit();
        assertEquals("", GcmServiceUtils.getGcmRegistrationId(app));
        // With the version matched again but the expiry 1 ms in the past, the getter still returns
        // an empty string.
        prefs.edit().putInt("prefKeyGcmAppVersion", 1).putLong("prefKeyGcmServerExpirationTime", System.currentTimeMillis() - 1).commit();
        assertEquals("", GcmServiceUtils.getGcmRegistrationId(app));
    }

    @Test
    public void messagesReachTheServiceFromTheReceiver() throws Throwable {
        TestSupport.server();
        Robolectric.buildActivity(ItemListActivity.class).setup();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.bookList.size() == 6 && app.mActiveRequestCount == 0;
            }
        });
        // The refresh is detected by identity: the application replaces bookList with a new list
        // object, so the old reference is kept to compare against.
        final ArrayList<AdaptiveBook> before = app.bookList;

        Intent refresh = gcm().putExtra("content-available", 1).putExtra("name-pdf", "issue7.pdf");
        // The broadcast reaches the app's receiver, and idling the looper lets it enqueue the job;
        // the first pending job must target GcmIntentService.
        app.sendBroadcast(refresh);
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(GcmIntentService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        // the job's work, on a worker thread as JobIntentService runs it, with the issue list showing
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
        handle(service, refresh);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.bookList != before && app.mActiveRequestCount == 0;
            }
        });

        // An alert message posts a notification with the alert text; its content intent opens the
        // issue list.
        handle(service, gcm().putExtra("alert", "New issue out"));
        Notification note = notification();
        assertEquals("New issue out", shadowOf(note).getContentText());
        assertEquals(ItemListActivity.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
        // Android 8 and newer show it only in a channel that the app has made
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(note.getChannelId()));

        handle(service, gcm().putExtra("message_type", "send_error").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        // The send-error notification uses the same NOTIFICATION_ID, so notification() now returns
        // it in place of the alert.
        assertTrue(shadowOf(notification()).getContentText().toString().startsWith("Send error: "));
    }

    static Intent gcm() {
        // A fresh intent each time, so extras from one message never leak into the next.
        return new Intent("com.google.android.c2dm.intent.RECEIVE");
    }

    Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    /**
     * onHandleWork is not public, so it is reached by reflection on a new thread, like a
     * worker-thread job; the array holds any throwable because the anonymous Runnable can only
     * capture final locals; join waits, and the rethrow makes a failure in the worker fail the
     * test.
     */
    static void handle(final GcmIntentService service, final Intent intent) throws Throwable {
        final Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(new Runnable() {
            public void run() {
                try {
                    ReflectionHelpers.callInstanceMethod(service, "onHandleWork", ClassParameter.from(Intent.class, intent));
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        });
        worker.start();
        worker.join();
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
