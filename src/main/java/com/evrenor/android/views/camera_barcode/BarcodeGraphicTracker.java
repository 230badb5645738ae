/*
 * Created per barcode by the factory, a tracker links the detector's callbacks to one
 * BarcodeGraphic. The first sighting goes to the activity, each update puts the graphic on the
 * overlay with the new position, and a missing barcode or the end of tracking takes it off. The
 * listener call is posted to the UI thread, because these callbacks need not run on it.
 */
package com.evrenor.android.views.camera_barcode;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Follows one barcode across frames: shows it on the overlay while it is seen and tells the
 * activity when it first appears.
 */
public class BarcodeGraphicTracker extends Tracker<Barcode> {

    private static final String TAG = "BarcodeGraphicTracker";

    /**
     * Told of each newly detected barcode, on the UI thread.
     */
    public interface BarcodeUpdateListener {
        void onBarcodeDetected(Barcode barcode);
    }

    private final GraphicOverlay<BarcodeGraphic> overlay;
    private final BarcodeGraphic graphic;
    private final Activity activity;
    private final BarcodeUpdateListener listener;

    public BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic, Activity activity) {
        this.overlay = overlay;
        this.graphic = graphic;
        this.activity = activity;
        // An activity that doesn't implement the listener gets no notices, but its barcodes are
        // still drawn.
        this.listener = activity instanceof BarcodeUpdateListener ? (BarcodeUpdateListener) activity : null;
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        Log.d(TAG, "onNewItem: " + id + " '" + item.displayValue + "'");
        if (listener != null) {
            activity.runOnUiThread(() -> listener.onBarcodeDetected(item));
        }
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
        // Adding on every update puts the graphic back after onMissing has taken it off.
        overlay.add(graphic);
        graphic.updateItem(item);
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detections) {
        overlay.remove(graphic);
    }

    @Override
    public void onDone() {
        overlay.remove(graphic);
    }
}
