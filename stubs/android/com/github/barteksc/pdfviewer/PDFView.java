/*
 * Stand-in for android-pdf-viewer's com.github.barteksc.pdfviewer.PDFView, whose native renderer
 * is not available: keeps the document it is given (as a Uri) and draws a plain page placeholder
 * with the document's name.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.File;

/**
 * Draws a plain portrait page placeholder holding the document's name rather than rendering any
 * page, whereas the library decodes and draws the PDF itself.
 */
public class PDFView extends View {

    private static final String TAG = "PDFView";
    private static final float PAGE_RATIO = 297f / 210f;

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Uri documentUri;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        pagePaint.setColor(Color.WHITE);
        borderPaint.setColor(Color.DKGRAY);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2f);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14f * context.getResources().getDisplayMetrics().density);
    }

    public Configurator fromFile(File file) {
        return new Configurator(Uri.fromFile(file));
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    /** The document last loaded, null before any load. */
    public Uri getDocumentUri() {
        return documentUri;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (documentUri == null) {
            return;
        }
        float margin = 16f * getResources().getDisplayMetrics().density;
        float availableWidth = getWidth() - 2 * margin;
        float availableHeight = getHeight() - 2 * margin;
        if (availableWidth <= 0 || availableHeight <= 0) {
            return;
        }
        float pageWidth = Math.min(availableWidth, availableHeight / PAGE_RATIO);
        float pageHeight = pageWidth * PAGE_RATIO;
        float left = (getWidth() - pageWidth) / 2f;
        float top = (getHeight() - pageHeight) / 2f;
        RectF page = new RectF(left, top, left + pageWidth, top + pageHeight);
        canvas.drawRect(page, pagePaint);
        canvas.drawRect(page, borderPaint);
        canvas.drawText(documentName(), page.centerX(), page.centerY(), textPaint);
    }

    private String documentName() {
        String name = documentUri.getLastPathSegment();
        return name != null ? name : documentUri.toString();
    }

    public class Configurator {

        private final Uri uri;
        private boolean swipe = true;
        private boolean swipeHorizontal;
        private boolean doubletap = true;

        private Configurator(Uri uri) {
            this.uri = uri;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.swipe = enableSwipe;
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            this.swipeHorizontal = swipeHorizontal;
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            this.doubletap = enableDoubletap;
            return this;
        }

        /**
         * Only records the Uri and redraws. Swipe and double-tap settings are logged but change
         * nothing, unlike the library, where load decodes the document in the background and
         * applies them.
         */
        public void load() {
            documentUri = uri;
            Log.i(TAG, "load " + uri + " (swipe " + swipe + ", horizontal " + swipeHorizontal
                    + ", double tap " + doubletap + ")");
            invalidate();
        }
    }
}
