/*
 * Opens the settings screen through the issue list's Settings menu item and taps entries by key,
 * as list item clicks. It checks each entry's effect: two check boxes flip the preferences the PDF
 * viewer uses, and the redeem and about entries start their screens. The feedback entry builds a
 * chooser for an email with device details, and the toolbar back arrow closes the screen. A second
 * test checks that a chosen language changes the entry's summary and the strings of the next
 * screen.
 */
package com.zenrera.readerx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The settings screen, opened from the issue list's Settings menu item. */
    private static PreferencesActivity openSettings() throws Exception {
        TestSupport.server();
        ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        MenuBuilder menu = (MenuBuilder) shadowOf(list).getOptionsMenu();
        // The menu item is found by its title in the current language, then invoked the same way a
        // menu tap would be.
        for (int i = 0; i < menu.size(); i++) {
            if (list.getString(R.string.title_settings).equals(menu.getItem(i).getTitle().toString())) {
                menu.performItemAction(menu.getItem(i), 0);
            }
        }
        // Under Robolectric the menu action only records an intent, so the settings activity is
        // built from it, and the looper is idled so its list is filled.
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** Taps the entry with the key, as a user would in the list; returns the next screen asked for. */
    private static Intent tap(PreferencesActivity settings, String key) {
        // The adapter's items are the Preference objects; a match is clicked by position, with no
        // view passed.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        // Idling 100 ms lets the click's delayed work run; the result is null when the entry
        // started no screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void settingsScreenAndItsEntries() throws Exception {
        PreferencesActivity settings = openSettings();
        Toolbar toolbar = (Toolbar) settings.findViewById(R.id.abp__toolbar);
        assertEquals("Settings", toolbar.getTitle().toString());

        // the check boxes set what Open hands the PDF viewer (IssueViewActivity reads these keys)
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // Both check boxes start unchecked; a tap toggles each one, so after one tap both are
        // true.
        assertTrue(!prefs.getBoolean("prefKeyShowDocumentLinks", true) && !prefs.getBoolean("prefKeyEnableReaderIdle", true));
        tap(settings, "prefKeyShowDocumentLinks");
        tap(settings, "prefKeyEnableReaderIdle");
        assertTrue(prefs.getBoolean("prefKeyShowDocumentLinks", false) && prefs.getBoolean("prefKeyEnableReaderIdle", false));

        assertEquals(RedeemActivity.class.getName(), tap(settings, "prefKeyOpenRedeemView").getComponent().getClassName());

        Intent about = tap(settings, "prefKeyAbout");
        AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The About screen shows the app name and the version string "Version 1.0.0".
        assertEquals("ReaderX", ((TextView) aboutScreen.findViewById(R.id.about_app_name)).getText().toString());
        assertEquals("Version 1.0.0", ((TextView) aboutScreen.findViewById(R.id.about_version)).getText().toString());
        boolean logged = false;
        // Opening About must log an analytics entry naming the aboutView item.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            logged |= item.msg.contains("item_name=aboutView");
        }
        assertTrue(logged);

        Intent chooser = tap(settings, "prefKeyFeedback");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in its EXTRA_INTENT extra.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("ReaderX feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        String udid = ((IssueApplication) settings.getApplication()).mDataProvider.getUDID();
        // The "Device: " line joins the manufacturer and product with no separator between them.
        for (String part : new String[]{"ReaderX", "Device ID: " + udid, "Device: " + Build.MANUFACTURER + Build.PRODUCT, "Model: " + Build.MODEL, "Version: 1.0.0"}) {
            assertTrue(part, body.contains(part));
        }

        // the back arrow closes the screen
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The toolbar's navigation back arrow is its ImageButton child.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(settings.isFinishing());
    }

    @Test
    public void chosenLanguageAppliesToTheNextScreen() throws Exception {
        PreferencesActivity settings = openSettings();
        Preference language = settings.findPreference("prefKeyLanguage");
        assertEquals("English", language.getSummary().toString());
        tap(settings, "prefKeyLanguage");
        // The second item in the language dialog is Latvian, so the summary changes to Latviešu.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Latviešu", language.getSummary().toString());

        // A list activity created after the choice shows the Latvian title and tab text, so the
        // language applies to screens built from then on.
        ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        assertEquals("Numuri", list.getSupportActionBar().getTitle().toString());
        assertEquals("Visi", list.getSupportActionBar().getTabAt(0).getText().toString());
    }
}
