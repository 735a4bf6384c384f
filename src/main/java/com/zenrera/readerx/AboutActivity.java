/*
 * Shows the app's version text under an action-bar title. Before anything else, the base context
 * is replaced by the one that IssueApplication.changeLang returns. onCreate sets up a tinted back
 * arrow and reads the version name from the application's data provider. Starting the screen
 * reports a screen view named "aboutView", and tapping the arrow closes the screen.
 */
package com.zenrera.readerx;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

/**
 * Shows the application name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        Context context = IssueApplication.changeLang(newBase);
        super.attachBaseContext(context);
        // The returned context's configuration also becomes the activity's override, so the
        // activity's own resources follow it and not only the base context.
        applyOverrideConfiguration(context.getResources().getConfiguration());
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast expects the application object to be an IssueApplication; its mDataProvider
        // supplies the version name below.
        IssueApplication app = (IssueApplication) getApplicationContext();
        setContentView(R.layout.about_view);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_about);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            Drawable upIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_back_api, null);
            if (upIcon != null) {
                // MULTIPLY tints the icon with the action bar colour while keeping its shape and
                // transparency, before it becomes the up indicator.
                upIcon.setColorFilter(getResources().getColor(R.color.actionbar_tint), PorterDuff.Mode.MULTIPLY);
            }
            actionBar.setHomeAsUpIndicator(upIcon);
        }

        TextView versionLabel = (TextView) findViewById(R.id.about_version);
        // The string resource is a format whose placeholder takes the version name.
        versionLabel.setText(getString(R.string.about_version, app.mDataProvider.getAppVersionName()));
    }

    @Override
    protected void onStart() {
        super.onStart();
        IssueApplication.registerGaScreenView("aboutView");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the arrow enabled by DISPLAY_HOME_AS_UP; finish() returns to the
        // screen beneath rather than starting a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
