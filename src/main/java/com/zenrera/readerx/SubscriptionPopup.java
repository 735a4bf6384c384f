package com.zenrera.readerx;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrera.readerx.sqlite.Subscription;

/**
 * Popup listing the app's subscriptions with name, description and store price; choosing one
 * closes it and starts that subscription's purchase in the activity that opened it.
 */
public class SubscriptionPopup extends PopupWindows {
    private Activity mActivity;
    private int mAnimStyle;

    /**
     * The orientation lays out the list: 0 horizontal, 1 vertical.
     */
    public SubscriptionPopup(Activity activity, int orientation) {
        super(activity);
        mActivity = activity;

        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout list = (LinearLayout) inflater.inflate(R.layout.subscription_popup, null);
        list.setOrientation(orientation);
        IssueApplication app = (IssueApplication) activity.getApplicationContext();
        for (final Subscription subscription : app.getSubscriptions()) {
            View row = inflater.inflate(R.layout.subscription_popup_item, list, false);
            ((TextView) row.findViewById(R.id.subscription_name)).setText(subscription.subscriptionName);
            ((TextView) row.findViewById(R.id.subscription_description)).setText(subscription.subscriptionDescription);
            ((TextView) row.findViewById(R.id.subscription_price)).setText(subscription.temporaryPrice);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (mActivity instanceof ItemListActivity) {
                        ((ItemListActivity) mActivity).onPurchaseSubscriptionButtonClicked(subscription.subscriptionID);
                    } else if (mActivity instanceof IssueViewActivity) {
                        ((IssueViewActivity) mActivity).onPurchaseSubscriptionButtonClicked(subscription.subscriptionID);
                    }
                }
            });
            list.addView(row);
        }
        setContentView(list);
    }

    /**
     * 5 drops the popup down from the left.
     */
    public void setAnimStyle(int animStyle) {
        mAnimStyle = animStyle;
    }

    /**
     * Drops down from the anchor; without one (the menu item's view not found) it opens at the
     * top right of the screen.
     */
    public void show(View anchor) {
        preShow();
        if (mAnimStyle == 5) {
            mWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Left);
        }
        if (anchor != null) {
            mWindow.showAsDropDown(anchor);
        } else {
            mWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.TOP | Gravity.RIGHT, 0, 0);
        }
    }
}
