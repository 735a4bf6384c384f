package com.zenrera.readerx;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zenrera.readerx.utils.StickyGridHeadersBookAdapter;
import com.zenrera.readerx.utils.StickyGridHeadersPullToRefresh;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.text.DateFormat;
import java.util.Date;

/**
 * A fragment representing a grid of Items. Grid items can be given an
 * 'activated' state upon selection.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class ItemListFragment extends Fragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<StickyGridHeadersGridView> {
    /**
     * The pull-to-refresh wrapper around the sticky-header grid.
     */
    private StickyGridHeadersPullToRefresh mGridView;
    private StickyGridHeadersBookAdapter mAdapter;

    private TextView emptyGridTextView;
	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * currently visible top item position.
	 */
    private static final String KEY_LIST_POSITION = "key_list_position";

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * The current Visible List Item
	 */
	private int mFirstVisible;

	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = GridView.INVALID_POSITION;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(int position);

		/**
		 * Callback for when data has been loaded.
		 */
		public void onDataLoaded();
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(int position) {
        }

		@Override
		public void onDataLoaded() {
		}
    };

    IssueApplication app;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
    public ItemListFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;

    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.issues_grid_fragment, container, false);
		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
        mCallbacks.onItemSelected(position);
	}

    public void notifyDataSetChanged() {
		// The same empty view shows two messages: no books at all, or no books matching the
		// current filter or search.
		if (app.bookList.size() == 0) {
            emptyGridTextView.setText(R.string.doc_list_no_data);
        } else {
            emptyGridTextView.setText(R.string.doc_list_not_found);
        }

        // This has to run after onViewCreated, because mAdapter and emptyGridTextView are set
        // there. The activity calls it from tab and search changes.
        mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_LIST_POSITION, mGridView.getRefreshableView().getFirstVisiblePosition());
		if (mActivatedPosition != GridView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}
    
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The application is captured here rather than in onAttach. Before the view exists,
		// notifyDataSetChanged has no app.
		this.app = (IssueApplication) getActivity().getApplicationContext();

		mGridView = (StickyGridHeadersPullToRefresh) view.findViewById(R.id.asset_grid);
        // Set OnItemClickListener so we can be notified on item clicks
        mGridView.setOnItemClickListener(this);
        mGridView.setOnRefreshListener(this);

		// Configure labels
        mGridView.getLoadingLayoutProxy().setPullLabel(getString(R.string.reload_pull_down));
        mGridView.getLoadingLayoutProxy().setRefreshingLabel(getString(R.string.reload_loading));
        mGridView.getLoadingLayoutProxy().setReleaseLabel(getString(R.string.reload_release));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mGridView.getContext().getApplicationContext());
        // The stored time of the last update fills the label's format. Until a value has been
        // stored, the empty default is used.
        mGridView.getLoadingLayoutProxy().setLastUpdatedLabel(String.format(mGridView.getContext().getString(R.string.reload_last_updated), prefs.getString("prefKeyLastUpdated", "")));
        

		mAdapter = new StickyGridHeadersBookAdapter(getActivity(), R.layout.issues_grid_header, R.layout.issues_grid_item);
        mGridView.setAdapter(mAdapter);

        // KEY_LIST_POSITION is written by onSaveInstanceState with the first visible position.
        if (savedInstanceState != null) {
			mFirstVisible = savedInstanceState.getInt(KEY_LIST_POSITION);
        }

        mGridView.setSelection(mFirstVisible);

		// If the user has previously chosen a list item, reactivate it now.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState
                    .getInt(STATE_ACTIVATED_POSITION));
        }
        
        // Register the Empty View
        LayoutInflater li = LayoutInflater.from(getActivity());
        // Inflated without a parent, and the label is looked up before the view becomes the grid's
        // empty view.
        View emptyGridFrame = li.inflate(R.layout.issues_grid_empty, null);
        emptyGridTextView = (TextView) emptyGridFrame.findViewById(R.id.empty_grid_label);
        mGridView.setEmptyView(emptyGridFrame);

        // Loads data on every view creation, including recreation after a configuration change.
        new GetDataTask(mGridView).execute();
        this.setHasOptionsMenu(true);
    }
    
	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, the grid will automatically
		// give items the 'activated' state when touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Choice mode is applied only on Honeycomb and later. On older versions the call does
            // nothing.
            mGridView.setChoiceMode(activateOnItemClick ? GridView.CHOICE_MODE_SINGLE : GridView.CHOICE_MODE_NONE);
        }
    }
    
    private float calculatePixelsFromDips(float dipValue) {
        Resources r = getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
        return px;
    }

	private void setActivatedPosition(int position) {
		// Clearing unchecks the position that was activated before, then saves the invalid
		// position.
		if (position == GridView.INVALID_POSITION) {
			mGridView.setItemChecked(mActivatedPosition, false);
        } else {
			mGridView.setItemChecked(position, true);
        }

		mActivatedPosition = position;
    }
    
	@Override
	public void onRefresh(PullToRefreshBase<StickyGridHeadersGridView> refreshView) {
		// Reload the data on pull-to-refresh.
        new GetDataTask(refreshView).execute();
    }

	/**
	 * Loads the catalogue from the server when connected, reloads the application's lists and
	 * shows the time of the last update; the request count drives the progress item meanwhile.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private final PullToRefreshBase<StickyGridHeadersGridView> mRefreshView;

		GetDataTask(PullToRefreshBase<StickyGridHeadersGridView> refreshView) {
			mRefreshView = refreshView;
		}

		@Override
		protected void onPreExecute() {
			app.increaseRequests();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (app.mDataProvider.isConnectedToInternet()) {
				app.mDataProvider.synchronizeData();
				PreferenceManager.getDefaultSharedPreferences(app).edit()
						.putString("prefKeyLastUpdated", DateFormat.getDateTimeInstance().format(new Date())).commit();
			}
			app.loadSubscriptions();
			app.loadAdaptiveBooks();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			String lastUpdated = PreferenceManager.getDefaultSharedPreferences(app).getString("prefKeyLastUpdated", "");
			mRefreshView.getLoadingLayoutProxy().setLastUpdatedLabel(String.format(mRefreshView.getContext().getString(R.string.reload_last_updated), lastUpdated));
			mRefreshView.onRefreshComplete();
			app.decreaseRequests();
			notifyDataSetChanged();
			mCallbacks.onDataLoaded();
		}
	}

}
