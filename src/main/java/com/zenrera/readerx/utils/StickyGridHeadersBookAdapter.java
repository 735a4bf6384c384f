/*
 * Binds the application's current book list to a sticky-header grid. Each cell shows one book's
 * cover, status label and download progress, and each header shows the book's publishing date
 * group. The adapter keeps no list of its own: every count and lookup reads app.getAdaptiveBooks()
 * on each call. Each bound book is handed its cell's label and progress bar, and the cell's tag
 * records which book holds them, so a recycled cell can take them back from the previous book.
 */
package com.zenrera.readerx.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.zenrera.readerx.IssueApplication;
import com.zenrera.readerx.R;
import com.zenrera.readerx.sqlite.AdaptiveBook;

/**
 * The issue grid over the application's current book list; consecutive books of one publishing
 * date group share a header.
 */
public class StickyGridHeadersBookAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    private final IssueApplication app;
    private final LayoutInflater mInflater;
    private final int mHeaderResId;
    private final int mItemResId;
    private final DisplayImageOptions mOptions;

    public StickyGridHeadersBookAdapter(Context context, int headerResId, int itemResId) {
        app = (IssueApplication) context.getApplicationContext();
        mInflater = LayoutInflater.from(context);
        mHeaderResId = headerResId;
        mItemResId = itemResId;
        // The image loader is a process-wide singleton, so it is given default settings here only
        // if nothing has initialised it yet.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        }
        // Covers are cached in memory and on disk, and decoded as RGB_565, which takes two bytes a
        // pixel instead of the four of ARGB_8888.
        mOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public int getCount() {
        return app.getAdaptiveBooks().size();
    }

    @Override
    public AdaptiveBook getItem(int position) {
        return app.getAdaptiveBooks().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The book's productID serves as the item id.
        return getItem(position).productID;
    }

    @Override
    public long getHeaderId(int position) {
        // Positions whose group strings are equal get equal ids, so consecutive books of one group
        // sit under a single header.
        return getItem(position).publishingDateGroup.hashCode();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(mHeaderResId, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.grid_header_label)).setText(getItem(position).publishingDateGroup);
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(mItemResId, parent, false);
        }
        AdaptiveBook book = getItem(position);

        // A recycled cell stops showing the book it was bound to before.
        AdaptiveBook previous = (AdaptiveBook) convertView.getTag();
        // Taking the views back from the old book keeps its later updates from writing into a cell
        // that now shows another book.
        if (previous != null && previous != book) {
            previous.setStatusLabel(null);
            previous.setProgressBar(null);
        }
        convertView.setTag(book);

        TextView statusLabel = (TextView) convertView.findViewById(R.id.grid_item_status_label);
        ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.grid_item_progressbar);
        book.setStatusLabel(statusLabel);
        book.setProgressBar(progressBar);
        progressBar.setProgress(book.getProgress());
        book.setDownloadState(book.getDownloadState());

        ImageView image = (ImageView) convertView.findViewById(R.id.grid_item_image);
        // The cover URL is the server thumbnail base followed by the book's relative thumbnailURL,
        // and the loader fills the view asynchronously using the options built in the constructor.
        ImageLoader.getInstance().displayImage(IssueApplication.ServerThumbBaseURL + book.thumbnailURL, image, mOptions);
        return convertView;
    }
}
