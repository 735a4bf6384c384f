/*
 * Base for the app's popups. A subclass builds its view, passes it to setContentView, then calls
 * preShow before showing mWindow itself. preShow refuses to run without a content view and makes
 * the window wrap its content over a transparent background, focusable and closed by outside
 * touches.
 */
package com.zenrera.readerx;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base of the app's popups: holds the PopupWindow and its content view.
 */
public class PopupWindows {
    /**
     * Subclasses reach this directly to set animations and to show it.
     */
    protected PopupWindow mWindow;
    private View mRootView;

    public PopupWindows(Context context) {
        mWindow = new PopupWindow(context);
    }

    /**
     * Prepares the window before it is shown; setContentView must have been called.
     */
    protected void preShow() {
        // mRootView is set only through setContentView, so this catches a show with no content
        // given.
        if (mRootView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }
        // A transparent drawable leaves the content view's own background as the only one visible.
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        mWindow.setTouchable(true);
        // Focusable together with outside-touchable lets a tap outside the popup close it.
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
    }

    public void setContentView(View root) {
        mRootView = root;
        mWindow.setContentView(root);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mWindow.setOnDismissListener(listener);
    }

    public void dismiss() {
        mWindow.dismiss();
    }
}
