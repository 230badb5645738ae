/*
 * Shows a PDF in a full-screen PDFView added on top of the activity's content. The extraUri extra
 * is read as a file path first; when no file exists at that path, the same string is parsed as a
 * URI and loaded from there.
 */
package com.evrenor.android.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

public class PdfViewerActivity extends EvreNorActivity {

    public final static String EXTRA_URI = "extraUri";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PDFView pdfView = new PDFView(this, null);
        ViewGroup.LayoutParams pdfViewParams =  new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        addContentView(pdfView, pdfViewParams);
        File file = new File(getIntent().getStringExtra(EXTRA_URI));
        // A plain path such as "/sdcard/doc.pdf" loads from the file; a string with no matching
        // file, such as a content URI, goes to fromUri.
        if (file.exists()) {
            pdfView.fromFile(file)
                    .load();
        } else {
            pdfView.fromUri(Uri.parse(getIntent().getStringExtra(EXTRA_URI)))
                    .load();
        }
    }
}
