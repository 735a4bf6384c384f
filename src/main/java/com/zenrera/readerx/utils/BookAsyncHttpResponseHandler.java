/*
 * Downloads a book into a file through the async HTTP library's file handler and mirrors each
 * callback into the given AdaptiveBook. The book is DOWNLOADING from start through progress,
 * COMPLETE on success, and FAILED on failure or cancel, where the document is also deleted.
 */
package com.zenrera.readerx.utils;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.zenrera.readerx.sqlite.AdaptiveBook;

import cz.msebera.android.httpclient.Header;

import java.io.File;

public class BookAsyncHttpResponseHandler extends FileAsyncHttpResponseHandler {

    private final AdaptiveBook mBookInfo;

    public AdaptiveBook getBook()
    {
        return mBookInfo;
    }

    public BookAsyncHttpResponseHandler(File file, AdaptiveBook bookInfo) {
        super(file);
        mBookInfo = bookInfo;
    }

    @Override
    public void onStart() {
        mBookInfo.setDownloadState(AdaptiveBook.DownloadState.DOWNLOADING);
        super.onStart();
    }

    @Override
    public void onProgress(long bytesWritten, long totalSize) {
        mBookInfo.setDownloadState(AdaptiveBook.DownloadState.DOWNLOADING);
        // Multiplying by 1.0f makes the division floating-point; for example, 512 of 2048 bytes
        // gives 25, and Math.round picks the nearest whole percent.
        mBookInfo.setProgress(Math.round(bytesWritten * 1.0f * 100 / totalSize));
        super.onProgress(bytesWritten, totalSize);
    }

    @Override
    public void onCancel() {
        // The library's own cancel handling runs before the book is marked FAILED and its document
        // deleted.
        super.onCancel();

        mBookInfo.setDownloadState(AdaptiveBook.DownloadState.FAILED);
        mBookInfo.deleteDocument();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File response) {
        mBookInfo.setDownloadState(AdaptiveBook.DownloadState.COMPLETE);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        mBookInfo.setDownloadState(AdaptiveBook.DownloadState.FAILED);
    }
}
