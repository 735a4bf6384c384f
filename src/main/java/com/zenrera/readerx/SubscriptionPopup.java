package com.zenrera.readerx;

import android.app.Activity;
import android.view.View;

// SKELETON: to be replaced.
public class SubscriptionPopup extends PopupWindows {
    public SubscriptionPopup(Activity activity, int orientation) {
        super(activity);
    }

    public void setAnimStyle(int animStyle) {
    }

    public void show(View anchor) {
    }
}
