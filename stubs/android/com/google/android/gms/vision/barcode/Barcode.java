/*
 * Stand-in for Google Play services' com.google.android.gms.vision.barcode.Barcode: one decoded
 * barcode as BarcodeDetector reports it (values, formats, corner points in frame coordinates).
 */
package com.google.android.gms.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;

public class Barcode {

    // Barcode formats (bit flags, for BarcodeDetector.Builder.setBarcodeFormats).
    public static final int ALL_FORMATS = 0;
    public static final int CODE_128 = 1;
    public static final int CODE_39 = 2;
    public static final int CODE_93 = 4;
    public static final int CODABAR = 8;
    public static final int DATA_MATRIX = 16;
    public static final int EAN_13 = 32;
    public static final int EAN_8 = 64;
    public static final int ITF = 128;
    public static final int QR_CODE = 256;
    public static final int UPC_A = 512;
    public static final int UPC_E = 1024;
    public static final int PDF417 = 2048;
    public static final int AZTEC = 4096;

    // Value formats: what the raw value holds.
    public static final int CONTACT_INFO = 1;
    public static final int EMAIL = 2;
    public static final int ISBN = 3;
    public static final int PHONE = 4;
    public static final int PRODUCT = 5;
    public static final int SMS = 6;
    public static final int TEXT = 7;
    public static final int URL = 8;
    public static final int WIFI = 9;
    public static final int GEO = 10;
    public static final int CALENDAR_EVENT = 11;

    public int format;
    public int valueFormat;
    public String rawValue;
    public String displayValue;
    public Point[] cornerPoints;

    /** The smallest rectangle holding every corner point (empty when there are none). */
    public Rect getBoundingBox() {
        Rect box = new Rect();
        if (cornerPoints == null || cornerPoints.length == 0) {
            return box;
        }
        box.set(cornerPoints[0].x, cornerPoints[0].y, cornerPoints[0].x, cornerPoints[0].y);
        for (Point point : cornerPoints) {
            box.left = Math.min(box.left, point.x);
            box.top = Math.min(box.top, point.y);
            box.right = Math.max(box.right, point.x);
            box.bottom = Math.max(box.bottom, point.y);
        }
        return box;
    }

    @Override
    public String toString() {
        return "Barcode{format=" + format + ", rawValue='" + rawValue + "'}";
    }
}
