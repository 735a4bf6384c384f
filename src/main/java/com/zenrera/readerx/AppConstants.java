package com.zenrera.readerx;

import android.net.Uri;

public class AppConstants {

    /**
     * The issue list's tabs, in the order they are added; the ordinal stands for the tab index.
     */
    public enum IssuesFilter {
        ALL,
        DOWNLOADED,
        PURCHASED
    }

    /**
     * Google services settings provider, asked for the "android_id" row.
     */
    public static final Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
}
