/*
 * Each instance draws one tracked barcode on a GraphicOverlay. The tracker stores every new
 * detection with updateItem and asks for a redraw, while draw reads the same field, possibly from
 * another thread; that is why the field is volatile. Nothing is drawn until the first update.
 */
package com.evrenor.android.views.camera_barcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Draws the box of a detected barcode and its value on the overlay.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private static final String TAG = "BarcodeGraphic";

    private static final int COLOR = Color.GREEN;
    private static final float STROKE_WIDTH = 4.0f;
    private static final float TEXT_SIZE = 36.0f;

    private final Paint rectPaint;
    private final Paint textPaint;
    private volatile Barcode barcode;

    public BarcodeGraphic(GraphicOverlay<?> overlay) {
        super(overlay);

        rectPaint = new Paint();
        rectPaint.setColor(COLOR);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(STROKE_WIDTH);

        textPaint = new Paint();
        textPaint.setColor(COLOR);
        textPaint.setTextSize(TEXT_SIZE);
    }

    public Barcode getBarcode() {
        return barcode;
    }

    /**
     * Shows the barcode's latest detection.
     */
    public void updateItem(Barcode barcode) {
        this.barcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Reading the field once keeps the box and the text from coming from two different
        // detections within one draw.
        Barcode current = barcode;
        if (current == null) {
            return;
        }
        Rect box = current.getBoundingBox();
        float x1 = translateX(box.left);
        // Taking min and max keeps left at or below right even if translateX reverses the
        // horizontal order.
        float x2 = translateX(box.right);
        RectF rect = new RectF(Math.min(x1, x2), translateY(box.top), Math.max(x1, x2), translateY(box.bottom));
        canvas.drawRect(rect, rectPaint);
        if (current.rawValue != null) {
            canvas.drawText(current.rawValue, rect.left, rect.bottom, textPaint);
        }
    }
}
