/*
 * Wraps a sticky-header grid in the pull-to-refresh library's adapter-view base and fixes the pull
 * direction to vertical. The inner grid is built from the same layout attributes as the wrapper. A
 * few selection and checking calls are forwarded to that grid, so callers can make them on the
 * wrapper.
 */
package com.zenrera.readerx.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

/**
 * Pull to refresh around a grid with sticky group headers; the grid takes the layout's grid
 * attributes.
 */
public class StickyGridHeadersPullToRefresh extends PullToRefreshAdapterViewBase<StickyGridHeadersGridView> {

    public StickyGridHeadersPullToRefresh(Context context) {
        super(context);
    }

    public StickyGridHeadersPullToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected StickyGridHeadersGridView createRefreshableView(Context context, AttributeSet attrs) {
        StickyGridHeadersGridView gridView = new StickyGridHeadersGridView(context, attrs);
        // This id is taken from the pull-to-refresh library's resources, not the app's, as the R
        // import shows.
        gridView.setId(R.id.gridview);
        return gridView;
    }

    /**
     * This and the next two methods pass straight through to the wrapped grid view.
     */
    public void setSelection(int position) {
        getRefreshableView().setSelection(position);
    }

    public void setChoiceMode(int choiceMode) {
        getRefreshableView().setChoiceMode(choiceMode);
    }

    public void setItemChecked(int position, boolean value) {
        getRefreshableView().setItemChecked(position, value);
    }
}
