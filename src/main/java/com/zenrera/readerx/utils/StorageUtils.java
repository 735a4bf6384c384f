package com.zenrera.readerx.utils;

import android.content.Context;

import java.io.File;

public class StorageUtils {

    /**
     * A folder under the app's external files folder (internal files folder when there is no
     * external storage), created when missing.
     */
    public static File getFilesSubDirectory(Context context, String name) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
