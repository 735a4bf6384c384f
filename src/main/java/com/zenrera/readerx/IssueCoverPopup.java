/*
 * Shows an issue cover full screen in a popup window. The caller sets the image URI, then show
 * loads that image through the shared image loader into the inflated cover layout and opens the
 * window over the whole screen. Tapping the image closes the window, and the window's dismiss
 * callback is passed on to the caller's listener.
 */
package com.zenrera.readerx;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.nostra13.universalimageloader.core.ImageLoader;

public class IssueCoverPopup extends PopupWindows implements PopupWindow.OnDismissListener {

	public interface OnActionItemClickListener {
		public abstract void onItemClick(IssueCoverPopup source, int pos, int actionId);
	}

	private View mRootView;
	private LayoutInflater mInflater;
	private OnDismissListener mDismissListener;

	private boolean mDidAction;

    private String mImageUri;


	public IssueCoverPopup(Context context) {
		super(context);

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setRootViewId(R.layout.issue_cover_view);
	}

	/**
	 * Inflated without a parent, so the layout params are set explicitly to fill the window.
	 */
	public void setRootViewId(int id) {
		mRootView = (ViewGroup) mInflater.inflate(id, null);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		setContentView(mRootView);
	}

    /**
     * Must be set before show, which reads it when loading the image.
     */
    public void setImageUri(String uri) {
        mImageUri = uri;
    }

	public void show(View anchor) {
		preShow();


        mWindow.setWidth(WindowManager.LayoutParams.FILL_PARENT);
        mWindow.setHeight(WindowManager.LayoutParams.FILL_PARENT);

        int[] location = new int[2];

		anchor.getLocationOnScreen(location);

		// Reset on every show; the caller's dismiss listener is notified only while this is false.
		mDidAction = false;

		mRootView.measure(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);

		mWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Left);

        ImageView image = (ImageView) mRootView.findViewById(R.id.issue_cover_image_view);
        ImageLoader.getInstance().displayImage(mImageUri, image);

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWindow.dismiss();
            }
        });

		// The offsets undo the anchor's position: an anchor at (100, 300) with height 50 drops
		// down from (100, 350), and offsets (-100, -350) move the window to the screen origin.
		mWindow.showAsDropDown(anchor, -1 * location[0], -1 * (anchor.getHeight() + location[1]));
	}

	/**
	 * Hooks this popup into the window's dismiss event, then keeps the caller's listener so that
	 * onDismiss can pass the event on.
	 */
	public void setOnDismissListener(IssueCoverPopup.OnDismissListener listener) {
		setOnDismissListener(this);
		mDismissListener = listener;
	}

	@Override
	public void onDismiss() {
		if (!mDidAction && mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}

	public interface OnDismissListener {
		public abstract void onDismiss();
	}
}
