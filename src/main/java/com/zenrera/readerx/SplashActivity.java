/*
 * Shows the splash layout for one second, then closes itself and opens ItemListActivity.
 * attachBaseContext applies the language-adjusted context first, as the other screens do.
 */
package com.zenrera.readerx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Activity {
	   

    @Override
    protected void attachBaseContext(Context newBase) {
        Context context = IssueApplication.changeLang(newBase);
        super.attachBaseContext(context);
        applyOverrideConfiguration(context.getResources().getConfiguration());
    }

    @Override
    public void applyOverrideConfiguration (Configuration overrideConfiguration) {
        super.applyOverrideConfiguration(overrideConfiguration);

    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.splash_view);
	    // The Handler is bound to the main thread's looper. After 1000 ms it finishes the splash
	    // before starting the list screen, so back navigation from the list does not return here.
	    new Handler().postDelayed(new Runnable() {
	    	@Override
	    	public void run() {
	            // Creating an Intent which will  
	        	// call the Main Activity
	    		SplashActivity.this.finish();
	            Intent mainActivityIntent = new Intent(SplashActivity.this,ItemListActivity.class);
	            SplashActivity.this.startActivity(mainActivityIntent);
	    	}
	    }, 1000);
	}
}
