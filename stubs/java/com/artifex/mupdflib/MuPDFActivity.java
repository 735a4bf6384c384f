/*
 * Stand-in for the MuPDF viewer (a renderer, not rebuilt here): a plain screen that shows the file,
 * document name and options it was handed, and reports its screen through CallbackApplication.
 */
package com.artifex.mupdflib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

public class MuPDFActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String path = intent.getData() != null ? intent.getData().getPath() : "";
        File file = new File(path);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText("File: " + path + " (" + file.length() + " bytes)"
                + "\nDocument: " + intent.getStringExtra("docname")
                + "\nPassword given: " + (intent.getStringExtra("password") != null)
                + "\nLink highlight: " + intent.getBooleanExtra("linkhighlight", false)
                + "\nIdle enabled: " + intent.getBooleanExtra("idleenabled", false));
        setContentView(text);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (CallbackApplication.MuPDFCallbackClass.callback != null) {
            CallbackApplication.MuPDFCallbackClass.callback.callbackMethod("pdfView (" + getIntent().getStringExtra("docname") + ")");
        }
    }
}
