package com.evrenor.android.views.camera_barcode;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view drawn over the camera preview: it holds graphics placed in preview coordinates and
 * draws them scaled to the view (mirrored for the front camera).
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    private static final String TAG = "GraphicOverlay";

    private final Object lock = new Object();
    private final List<T> graphics = new ArrayList<>();
    private int previewWidth;
    private int previewHeight;
    private int facing = CameraSource.CAMERA_FACING_BACK;

    /**
     * Something drawn on the overlay, placed in preview coordinates.
     */
    public abstract static class Graphic {

        private final GraphicOverlay<?> overlay;

        public Graphic(GraphicOverlay<?> overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /** A horizontal size in preview pixels to view pixels. */
        public float scaleX(float horizontal) {
            return horizontal * overlay.widthScaleFactor();
        }

        /** A vertical size in preview pixels to view pixels. */
        public float scaleY(float vertical) {
            return vertical * overlay.heightScaleFactor();
        }

        /** An x coordinate of the preview to the view's, mirrored for the front camera. */
        public float translateX(float x) {
            if (overlay.facing == CameraSource.CAMERA_FACING_FRONT) {
                return overlay.getWidth() - scaleX(x);
            }
            return scaleX(x);
        }

        /** A y coordinate of the preview to the view's. */
        public float translateY(float y) {
            return scaleY(y);
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context) {
        super(context);
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (lock) {
            if (!graphics.contains(graphic)) {
                graphics.add(graphic);
            }
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * A copy of the graphics shown now.
     */
    public List<T> getGraphics() {
        synchronized (lock) {
            return new ArrayList<>(graphics);
        }
    }

    /**
     * The size of the camera preview (as seen in the view's orientation) and the camera facing,
     * which set how graphics are mapped onto the view.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    private float widthScaleFactor() {
        return previewWidth > 0 && getWidth() > 0 ? (float) getWidth() / previewWidth : 1f;
    }

    private float heightScaleFactor() {
        return previewHeight > 0 && getHeight() > 0 ? (float) getHeight() / previewHeight : 1f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (T graphic : getGraphics()) {
            graphic.draw(canvas);
        }
    }
}
