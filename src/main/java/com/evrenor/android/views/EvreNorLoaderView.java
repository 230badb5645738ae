/*
 * Builds its content in code rather than from a layout: a single indeterminate progress bar at its
 * natural size, centred in the frame. The one-argument constructor delegates to the two-argument
 * one, so the view works both from XML and from code.
 */
package com.evrenor.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The loading indicator: an indeterminate progress bar centred in the view.
 */
public class EvreNorLoaderView extends FrameLayout {

    private static final String TAG = "EvreNorLoaderView";

    public EvreNorLoaderView(Context context) {
        this(context, null);
    }

    public EvreNorLoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
