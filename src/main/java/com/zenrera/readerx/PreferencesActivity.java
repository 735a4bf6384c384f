/*
 * Builds the settings screen from the preferences XML resource, wires four clickable entries to
 * one shared click listener, and keeps each entry's summary text in step with its stored value. In
 * onCreate, the layout and toolbar are set up, then loadPreferences loads the
 * preferences, stores the screen in the static prefScreen and calls initPreferences. prefScreen
 * must be set before either static listener or helper runs. initPreferences writes defaults and
 * fills in summaries by walking categories. The change listener is registered only between
 * onResume and onPause, and it refreshes the summary of whichever key changed. The click listener
 * dispatches on the preference key to restore purchases, open the About or Redeem screens, or
 * compose a feedback email.
 */
package com.zenrera.readerx;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.zenrera.readerx.utils.DataProvider;

public class PreferencesActivity extends PreferenceActivity {

    /**
     * The one XML resource used both to inflate the screen and to seed defaults, so both work from
     * the same set of keys.
     */
    private static int prefs = R.xml.preferences;
    /**
     * Static so the static listeners can reach it; it holds the screen assigned by the most
     * recently created instance.
     */
    private static PreferenceScreen prefScreen;
    IssueApplication app;
    private Toolbar _toolbar;
    private View _shadowView;


    /**
     * Requires prefScreen to be assigned and all four keys to exist in the XML, because a null
     * from findPreference would throw on setOnPreferenceClickListener.
     */
    private static void initPreferences()
    {
        //handling restore store purchases
        prefScreen.findPreference("prefKeyRestorePurchases").setOnPreferenceClickListener(
                sPreferenceClickListener);

        //handling About view
        prefScreen.findPreference("prefKeyAbout").setOnPreferenceClickListener(
                sPreferenceClickListener);

        //handling open redeem code view
        prefScreen.findPreference("prefKeyOpenRedeemView").setOnPreferenceClickListener(
                sPreferenceClickListener);

        //handling feedback
        prefScreen.findPreference("prefKeyFeedback").setOnPreferenceClickListener(
                sPreferenceClickListener);

        // With readAgain false, XML defaults are written only if defaults were never set before,
        // so later runs keep the user's choices; this runs before the summaries so they read
        // values that exist.
        PreferenceManager.setDefaultValues(prefScreen.getContext(), prefs, false);


        // Only the top-level items are visited here; initSummary descends into categories itself.
        for (int i = 0; i < prefScreen.getPreferenceCount(); i++)
            initSummary(prefScreen.getPreference(i));
    }

    /**
     * Shared by four preferences; keys are compared case-insensitively and are distinct, so at
     * most one branch runs, and returning true marks every click as handled.
     */
    private static Preference.OnPreferenceClickListener
            sPreferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {

            if(preference.getKey().equalsIgnoreCase("prefKeyRestorePurchases")) {
                // Expects the application's list fragment and its callbacks to be non-null at the
                // moment of the click.
                IssueApplication app = (IssueApplication)preference.getContext().getApplicationContext();
                app.mItemListFragment.mCallbacks.onDataLoaded();
            }
            if(preference.getKey().equalsIgnoreCase("prefKeyAbout")) {
                // The intent is built on the application context but started from the preference's
                // own context, so the new screen opens from the settings screen.
                Intent aboutActivityIntent = new Intent(preference.getContext().getApplicationContext(), AboutActivity.class);
                preference.getContext().startActivity(aboutActivityIntent);
            }
            if(preference.getKey().equalsIgnoreCase("prefKeyOpenRedeemView")) {
                Intent redeemActivityIntent = new Intent(preference.getContext().getApplicationContext(), RedeemActivity.class);
                preference.getContext().startActivity(redeemActivityIntent);
            }
            if(preference.getKey().equalsIgnoreCase("prefKeyFeedback")) {
                DataProvider mDataProvider = new DataProvider(preference.getContext());
                String udid = mDataProvider.getUDID();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(preference.getContext().getApplicationContext());
                // Falls back to an empty string when the version key was never written.
                String appVersion = pref.getString("prefKeyAppVersion","");
                Intent email = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser to apps that handle email messages.
                email.setType("message/rfc822");

                String bodyTemplate = preference.getContext().getString(R.string.feedback_mail_body);
                // Arguments fill the template in order: app name, device id, manufacturer and
                // product joined with no separator, model, then version. For example, manufacturer
                // "abc" and product "xyz" give "abcxyz".
                String body = String.format(bodyTemplate,
                        preference.getContext().getString(R.string.app_name),
                        udid,
                        Build.MANUFACTURER + Build.PRODUCT ,
                        Build.MODEL,
                        appVersion);
                String subjectTemplate = preference.getContext().getString(R.string.feedback_mail_subject);
                String subject = String.format(subjectTemplate,preference.getContext().getString(R.string.app_name));
                // EXTRA_EMAIL takes an array of recipient addresses, here a single one from
                // resources.
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{preference.getContext().getString(R.string.app_feedbackEmail)});
                email.putExtra(Intent.EXTRA_SUBJECT,subject);
                email.putExtra(Intent.EXTRA_TEXT,body);

                // If nothing can handle the chooser, ActivityNotFoundException is caught and a
                // toast is shown instead.
                try {
                    preference.getContext().startActivity(Intent.createChooser(email, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(preference.getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }

            return true;
        }
    };

    /**
     * Looks the changed key up on the current screen; a key that is not shown yields null, which
     * setSummary ignores.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener
            sPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            setSummary(prefScreen.findPreference(key));
        }
    };

    /**
     * List preferences show the label of the selected entry rather than the stored value, and
     * checkboxes keep their own summary. Any other type is read as a stored string and replaces
     * the summary only when it is non-empty, so the XML summary stays for empty values.
     */
    private static void setSummary(Preference preference)
    {
        if (preference == null)
            return;

        if (preference instanceof ListPreference)
            preference.setSummary(((ListPreference) preference).getEntry());
        else if (preference instanceof CheckBoxPreference)
            return;
        else if( !preference.getSharedPreferences().getString(preference.getKey(), "").equalsIgnoreCase(""))
            preference.setSummary(preference.getSharedPreferences().getString(preference.getKey(), ""));
    }

    /**
     * Only PreferenceCategory is recursed into; any other item, including a nested
     * PreferenceScreen, goes straight to setSummary.
     */
    private static void initSummary(Preference preference) {
        if (preference instanceof PreferenceCategory) {
            PreferenceCategory prefCat = (PreferenceCategory) preference;
            for (int i = 0; i < prefCat.getPreferenceCount(); i++)
                initSummary(prefCat.getPreference(i));
        } else
            setSummary(preference);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The language-adjusted context is attached first and its configuration then applied as an
        // override, so resources resolve in the chosen language.
        Context context = IssueApplication.changeLang(newBase);
        super.attachBaseContext(context);
        applyOverrideConfiguration(context.getResources().getConfiguration());
    }

    @Override
    public void applyOverrideConfiguration (Configuration overrideConfiguration) {
        super.applyOverrideConfiguration(overrideConfiguration);

    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preference_view);

        _toolbar = (Toolbar) findViewById(R.id.abp__toolbar);
        // On API 21 and above, the shadow view is detached from its parent and the reference
        // cleared; on older versions it stays in the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            _shadowView = findViewById(R.id.abp__shadowView);
            ViewGroup rootView = (ViewGroup) _shadowView.getParent();
            rootView.removeView(_shadowView);
            _shadowView = null;
        }

        app = (IssueApplication) getApplicationContext();

        // load the preferences from an XML resource
        loadPreferences();

        // The title and its colour come from resources; the back icon is tinted by MULTIPLY only
        // when it loads, and a null icon is passed through as is.
        _toolbar.setClickable(true);
        _toolbar.setTitle(R.string.title_settings);
        _toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        Drawable icon =  ResourcesCompat.getDrawable(getResources(),R.drawable.ic_back_api, null);
        if (icon != null) {
            icon.setColorFilter(getResources().getColor(R.color.actionbar_tint), PorterDuff.Mode.MULTIPLY);
        }
        _toolbar.setNavigationIcon(icon);
        _toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation arrow simply closes this screen.
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Records the screen view on every start, including returns from the About, Redeem or mail
        // screens.
        IssueApplication.registerGaScreenView("settingView");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so summaries update only while the screen is in
        // the foreground.
        prefScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(sPreferenceChangeListener);
    }

    @Override
    public void onPause() {
        prefScreen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(sPreferenceChangeListener);
        super.onPause();
    }


    /**
     * addPreferencesFromResource must come first so getPreferenceScreen is non-null before
     * initPreferences uses it.
     */
    protected void loadPreferences()  {
        // inflate prefs view
        addPreferencesFromResource(prefs);
        prefScreen = getPreferenceScreen();
        initPreferences();
    }
}
