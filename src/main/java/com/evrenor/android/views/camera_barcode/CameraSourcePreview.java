/*
 * Shows a camera preview on a SurfaceView child that is measured and laid out to fill this view.
 * The camera starts only when two things are both true: start() has been called with a source, and
 * the surface has been created. Whichever of start() or surfaceCreated comes second runs
 * startIfReady, so callers need not wait for the surface. Once the source runs, the overlay gets
 * the preview size turned to the screen's orientation and the camera facing, and its old graphics
 * are cleared.
 */
package com.evrenor.android.views.camera_barcode;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows a CameraSource's preview on a SurfaceView that fills this view, and gives the overlay the
 * preview's size and facing.
 */
public class CameraSourcePreview extends ViewGroup {

    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView surfaceView;
    /**
     * Set by start with a non-null source, and cleared once the source has started, or by stop or
     * release; with surfaceAvailable it decides when startIfReady may proceed.
     */
    private boolean startRequested;
    /**
     * True between surfaceCreated and surfaceDestroyed; the source is never started on the holder
     * while this is false.
     */
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay<?> overlay;

    public CameraSourcePreview(Context context) {
        this(context, null);
    }

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /**
     * Starts the source on the surface as soon as the surface exists.
     */
    public void start(CameraSource cameraSource, GraphicOverlay<?> overlay) throws IOException {
        // A null source stops the one held before it is replaced, so the old camera is not left
        // running.
        if (cameraSource == null) {
            stop();
        }
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        if (cameraSource != null) {
            startRequested = true;
            // Starts at once if the surface already exists; otherwise surfaceCreated starts it
            // later.
            startIfReady();
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
        startRequested = false;
    }

    /**
     * Unlike stop, this also drops the source, so a later start needs a new one.
     */
    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
        startRequested = false;
    }

    private void startIfReady() throws IOException {
        if (!startRequested || !surfaceAvailable) {
            return;
        }
        // If this throws, startRequested stays true and the exception reaches the caller, so the
        // next surfaceCreated tries again.
        cameraSource.start(surfaceView.getHolder());
        startRequested = false;
        if (overlay != null) {
            Size size = cameraSource.getPreviewSize();
            if (size != null) {
                // Example: a 1280x720 preview gives longSide 1280 and shortSide 720, so a portrait
                // overlay is told 720 wide by 1280 high.
                int longSide = Math.max(size.getWidth(), size.getHeight());
                int shortSide = Math.min(size.getWidth(), size.getHeight());
                // preview sizes are landscape: in portrait the overlay sees them turned
                if (isPortrait()) {
                    overlay.setCameraInfo(shortSide, longSide, cameraSource.getCameraFacing());
                } else {
                    overlay.setCameraInfo(longSide, shortSide, cameraSource.getCameraFacing());
                }
            }
            // Drops graphics placed for an earlier preview size or facing.
            overlay.clear();
        }
    }

    private boolean isPortrait() {
        return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceAvailable = true;
            try {
                // A surface callback cannot throw a checked exception, so a failed start here is
                // only logged.
                startIfReady();
            } catch (IOException | SecurityException e) {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // the camera keeps its preview size; the surface is scaled to the view
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The camera is not stopped here, and startRequested is not set again, so a recreated
            // surface does not restart it unless start is called.
            surfaceAvailable = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each child is measured to exactly this view's measured size, so the SurfaceView covers
        // it fully.
        int childWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children are placed at this view's own origin, covering its whole area.
            child.layout(0, 0, width, height);
        }
    }
}
