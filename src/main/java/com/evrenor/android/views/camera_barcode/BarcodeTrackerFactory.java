package com.evrenor.android.views.camera_barcode;

import android.app.Activity;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Makes a graphic and a tracker for each new barcode; the trackers report to the activity when it
 * is a BarcodeGraphicTracker.BarcodeUpdateListener.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    private static final String TAG = "BarcodeTrackerFactory";

    private final GraphicOverlay<BarcodeGraphic> overlay;
    private final Activity activity;

    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> overlay, Activity activity) {
        this.overlay = overlay;
        this.activity = activity;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        BarcodeGraphic graphic = new BarcodeGraphic(overlay);
        return new BarcodeGraphicTracker(overlay, graphic, activity);
    }
}
