/*
 * Lets the user type or scan an eight-character alphanumeric code, submits it for redemption and
 * reports the result in a dialog. Codes come either from the text field via the use-code button or
 * from the continuous barcode scanner, whose callback copies the scanned text into the field. Both
 * paths meet in activateCode, which validates the code before redeemRequestWithCode sends it. The
 * returned redeem_status stays in responseCode until the dialog closes. dialogDisposed then
 * finishes the screen on success or resumes scanning, and finally clears it. On API 23 and above,
 * showing the scanner waits for the camera permission.
 */
package com.zenrera.readerx;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuItemCompat;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import org.json.JSONObject;

import java.util.List;
import java.util.regex.Pattern;

public class RedeemActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Matches one or more ASCII letters or digits; used with matches(), so the whole string must
     * fit.
     */
    private static Pattern ALPHANUMERIC = Pattern.compile("[A-Za-z0-9]+");
    private AppCompatButton assignCodeButton;
    private EditText redeemText;
    private CompoundBarcodeView barcodeScannerView;
    private AppCompatButton showCodeScannerButton;
    IssueApplication app;
    MenuItem refreshItem;
    /**
     * Written by redeemRequestWithCode and read by dialogDisposed; 0 means no status was obtained.
     */
    private int responseCode;
    MarshMallowPermission marshMallowPermission = new MarshMallowPermission(this);
    /**
     * In continuous mode this fires for every decoded frame and toasts each result. A code is
     * submitted only when its text is non-null and differs, ignoring case, from the field, so one
     * barcode held in view is sent once. For example, with "AB12CD34" in the field, a scan of
     * "ab12cd34" is ignored.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            Toast.makeText(getApplicationContext(), "Scan: "+result.toString(), Toast.LENGTH_LONG).show();
            if(result.getText() != null && !result.getText().equalsIgnoreCase(redeemText.getText().toString()) ) {
                // Scanning stops before the field is filled, so no further frames arrive while the
                // code is processed.
                barcodeScannerView.pause();
                redeemText.setText(result.getText());
                activateCode();
            }
        }

        // Candidate points are ignored; only decoded results matter here.
        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Attaches the language-adjusted context and applies its configuration, so resources load
        // in the chosen language.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (IssueApplication) getApplicationContext();

        // The action bar depends on the theme and may be absent, hence the guard.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.pref_title_redeem_view);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            Drawable upIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_back_api, null);
            if (upIcon != null) {
                upIcon.setColorFilter(getResources().getColor(R.color.actionbar_tint), PorterDuff.Mode.MULTIPLY);
            }
            getSupportActionBar().setHomeAsUpIndicator(upIcon);
        }


        setContentView(R.layout.redeem_view);
        barcodeScannerView = (CompoundBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        // The scanner is given its callback but stays paused and hidden until the scanner button
        // or the permission result reveals it.
        barcodeScannerView.pause();
        barcodeScannerView.decodeContinuous(callback);
        barcodeScannerView.setVisibility(View.GONE);

        assignCodeButton = (AppCompatButton) findViewById(R.id.use_code_button);
        showCodeScannerButton = (AppCompatButton) findViewById(R.id.show_code_scanner_button);
        redeemText = (EditText) findViewById(R.id.redeem_code_input);
        // Walks the whole layout from its root so that touching outside the field hides the
        // keyboard.
        setupAutoHideKeyboard(findViewById(R.id.redeem_parent));
        assignCodeButton.setOnClickListener(this);
        showCodeScannerButton.setOnClickListener(this);

        // getColorStateList(int) is deprecated, which is why onCreate suppresses deprecation
        // warnings.
        assignCodeButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.selector_button_green));
        showCodeScannerButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.selector_button_gray));

        showCodeScannerButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // An untitled item whose action view is an indeterminate progress layout, always shown in
        // the bar and handed to the application.
        refreshItem = menu.add("");
        MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        MenuItemCompat.setShowAsAction(refreshItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        app.setRefreshMenuItem(refreshItem);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IssueApplication.registerGaScreenView("redeemView");
    }

    @Override
    protected void onResume() {
        // refreshItem stays null until onCreateOptionsMenu has run, so the application may receive
        // null here.
        app.setRefreshMenuItem(refreshItem);
        super.onResume();
        barcodeScannerView.resume();
    }

    @Override
    protected void onPause() {
        // Pausing the scanner while the screen is in the background is balanced by resume in
        // onResume.
        super.onPause();
        barcodeScannerView.pause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The home/up arrow set up in onCreate closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by reference equality with the looked-up views; the two ids
        // differ, so at most one branch runs.
        if (v == findViewById(R.id.show_code_scanner_button)) {
            // Below API 23 the camera permission needs no runtime request, so the scanner is shown
            // at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !marshMallowPermission.checkPermissionForCamera()) {
                marshMallowPermission.requestPermissionForCamera();
            }
            else {
                showCodeScannerButton.setVisibility(View.GONE);
                barcodeScannerView.resume();
                barcodeScannerView.setVisibility(View.VISIBLE);
            }
        }
        if (v == findViewById(R.id.use_code_button)) {
            activateCode();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        if (requestCode == MarshMallowPermission.CAMERA_PERMISSION_REQUEST_CODE) {
            // The grant counts only with exactly one result; an empty array, as from a cancelled
            // request, falls to the denial toast.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showCodeScannerButton.setVisibility(View.GONE);
                barcodeScannerView.resume();
                barcodeScannerView.setVisibility(View.VISIBLE);

            } else {
                Toast.makeText(this, "Camera permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }


    private void activateCode() {
        // Paused first so no scan result arrives while the current code is checked and its dialog
        // is open.
        barcodeScannerView.pause();

        // Codes that fail the local format check never reach the data provider and get the same
        // message as server status 1001.
        if (isValidRedeemCode(redeemText.getText().toString())) {
            redeemRequestWithCode(redeemText.getText().toString());
        } else {
            alert(getApplicationContext().getString(R.string.alert_redeem_wrong_code_message));
        }
    }

    private void redeemRequestWithCode(String codeStr) {
        IssueApplication.registerGaEvent("redeemAction", "assigninRedeemCode", codeStr);
        // Expects a non-null JSONObject; optInt gives 0 when redeem_status is missing or not a
        // number, which leads to the cannot-connect message.
        JSONObject json = app.mDataProvider.getVerifiedRedeemStatuss(codeStr);
        responseCode = json.optInt("redeem_status", 0);
        // Only status 1000 reloads the data queue, and it is the only status that later closes
        // this screen.
        if (responseCode == 1000) {
            app.mDataProvider.refreshDataQueueLoader();
            alert(getApplicationContext().getString(R.string.alert_redeem_success_used_message));
        } else if (responseCode == 1001) {
            alert(getApplicationContext().getString(R.string.alert_redeem_wrong_code_message));
        } else if (responseCode == 1002) {
            alert(getApplicationContext().getString(R.string.alert_redeem_used_limited_times_message));
        } else if (responseCode == 1003) {
            alert(getApplicationContext().getString(R.string.alert_redeem_assigned_to_this_device_message));
        } else if (responseCode == 1004) {
            alert( getApplicationContext().getString(R.string.alert_redeem_code_blocked_message));
        } else if (responseCode == 1005) {
            alert( getApplicationContext().getString(R.string.alert_redeem_not_active_message));
        } else if (responseCode == 0) {
            alert( getApplicationContext().getString(R.string.alert_redeem_cannot_connect_message));
        } else {
            alert( getApplicationContext().getString(R.string.alert_redeem_unknown_status_message));
        }
    }

    /**
     * Both the OK button and the dismiss listener, which exists only from API 17, call
     * dialogDisposed. Pressing OK cancels the dialog, which also dismisses it, so dialogDisposed
     * can run twice. The second run sees responseCode already reset to 0.
     */
    private void alert(String message) {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setMessage(message);
        myAlertDialog.setTitle(R.string.alert_redeem_title);
        myAlertDialog.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.cancel();
                }
                dialogDisposed();
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            myAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogDisposed();
                }
            });
        }
        myAlertDialog.create().show();
    }

    private void dialogDisposed() {
        // Success closes the screen; any other status resumes the scanner so another code can be
        // tried.
        if (responseCode == 1000) {
            finish();
        } else {
            barcodeScannerView.resume();
        }
        // Cleared so a later close of this dialog or a later one does not repeat the success path.
        responseCode = 0;
    }

    private boolean isValidRedeemCode(String barcode) {
        // Length is checked before the pattern: "AB12CD34" passes, "AB12CD3" fails on length and
        // "AB12-D34" fails the pattern.
        if (barcode.length() != 8) {
            return false;
        }
        return ALPHANUMERIC.matcher(barcode).matches();
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)
                this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the field's window token, since every view on this screen shares one window.
        if (redeemText != null) {
            inputMethodManager.hideSoftInputFromWindow(redeemText.getWindowToken(), 0);
        }
    }

    /**
     * Every view that is not an EditText gets a touch listener that hides the keyboard and returns
     * false, so the touch is still handled normally. EditTexts are skipped so tapping the field
     * still opens the keyboard. Any touch listener set earlier on a view is replaced.
     */
    private void setupAutoHideKeyboard(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupAutoHideKeyboard(innerView);
            }
        }
    }
}
