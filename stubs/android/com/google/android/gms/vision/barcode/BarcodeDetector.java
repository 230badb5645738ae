/*
 * Stand-in for Google Play services' com.google.android.gms.vision.barcode.BarcodeDetector,
 * decoding with ZXing core. A frame of NV21/YV12 image data is read from its Y plane, a bitmap
 * frame from its pixels; the image is tried as is, then turned 90 degrees (phone frames are
 * landscape). A found barcode is keyed by rawValue.hashCode(), so the same code keeps its key
 * across frames. Corner points are in the upright frame: the image turned clockwise by the frame's
 * rotation (Frame.ROTATION_90: a quarter turn clockwise, as a back camera's orientation of 90 asks),
 * so a portrait screen gets portrait coordinates.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {

    private static final String TAG = "BarcodeDetector";

    private static final int[] CODES = {
            Barcode.CODE_128, Barcode.CODE_39, Barcode.CODE_93, Barcode.CODABAR, Barcode.DATA_MATRIX,
            Barcode.EAN_13, Barcode.EAN_8, Barcode.ITF, Barcode.QR_CODE, Barcode.UPC_A, Barcode.UPC_E,
            Barcode.PDF417, Barcode.AZTEC};
    private static final BarcodeFormat[] ZXING_FORMATS = {
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417,
            BarcodeFormat.AZTEC};

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    private BarcodeDetector(int barcodeFormats) {
        List<BarcodeFormat> possibleFormats = new ArrayList<>();
        for (int i = 0; i < CODES.length; i++) {
            if (barcodeFormats == Barcode.ALL_FORMATS || (barcodeFormats & CODES[i]) != 0) {
                possibleFormats.add(ZXING_FORMATS[i]);
            }
        }
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats);
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        // A single ZXing decode finds at most one code, so this stub reports zero or one barcode
        // per frame, unlike the library's detector, which can report every barcode in the frame.
        SparseArray<Barcode> barcodes = new SparseArray<>();
        LuminanceSource source = luminanceOf(frame);
        if (source == null) {
            return barcodes;
        }
        boolean rotated = false;
        Result result = decode(source);
        if (result == null) {
            rotated = true;
            result = decode(rotateCounterClockwise(source));
        }
        if (result != null) {
            Barcode barcode = toBarcode(result, rotated, source.getWidth(), source.getHeight(),
                    frame.getMetadata().getRotation());
            barcodes.put(barcode.rawValue.hashCode(), barcode);
        }
        return barcodes;
    }

    private LuminanceSource luminanceOf(Frame frame) {
        Frame.Metadata metadata = frame.getMetadata();
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        Bitmap bitmap = frame.getBitmap();
        if (bitmap != null) {
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            return new RGBLuminanceSource(width, height, pixels);
        }
        // Image data in any other format, such as NV16, which the library's Frame accepts, gives
        // an empty result in this stub after a warning.
        if (metadata.getFormat() != ImageFormat.NV21 && metadata.getFormat() != ImageFormat.YV12) {
            Log.w(TAG, "unsupported image format " + metadata.getFormat());
            return null;
        }
        // Only the leading Y plane is read: it is the luminance of the image.
        ByteBuffer data = frame.getGrayscaleImageData();
        byte[] luminance = new byte[width * height];
        data.get(luminance);
        return new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
    }

    private Result decode(LuminanceSource source) {
        MultiFormatReader reader = new MultiFormatReader();
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException e) {
            return null;
        }
    }

    /** The image turned 90 degrees counter-clockwise: pixel (x, y) goes to (y, width - 1 - x). */
    private static LuminanceSource rotateCounterClockwise(LuminanceSource source) {
        if (source.isRotateSupported()) {
            return source.rotateCounterClockwise();
        }
        int width = source.getWidth();
        int height = source.getHeight();
        byte[] matrix = source.getMatrix();
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[(width - 1 - x) * height + y] = matrix[y * width + x];
            }
        }
        return new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false);
    }

    /**
     * width, height: the frame's image; rotated: the result comes from that image turned by
     * rotateCounterClockwise; frameRotation: the frame's quarter turns to upright.
     */
    private static Barcode toBarcode(Result result, boolean rotated, int width, int height, int frameRotation) {
        Barcode barcode = new Barcode();
        barcode.rawValue = result.getText();
        ParsedResult parsed = ResultParser.parseResult(result);
        barcode.displayValue = parsed.getDisplayResult();
        barcode.valueFormat = valueFormatOf(parsed);
        barcode.format = Barcode.ALL_FORMATS;
        for (int i = 0; i < ZXING_FORMATS.length; i++) {
            if (ZXING_FORMATS[i] == result.getBarcodeFormat()) {
                barcode.format = CODES[i];
            }
        }
        ResultPoint[] points = result.getResultPoints();
        List<Point> corners = new ArrayList<>();
        if (points != null) {
            for (ResultPoint point : points) {
                if (point == null) {
                    continue;
                }
                int x = Math.round(point.getX());
                int y = Math.round(point.getY());
                if (rotated) {
                    // Back from the counter-clockwise turn: (x', y') came from (width - 1 - y', x').
                    int imageX = width - 1 - y;
                    y = x;
                    x = imageX;
                }
                corners.add(toUpright(x, y, width, height, frameRotation));
            }
        }
        barcode.cornerPoints = corners.toArray(new Point[0]);
        Log.i(TAG, "found " + result.getBarcodeFormat() + " '" + barcode.rawValue + "'" + (rotated ? " (turned)" : ""));
        return barcode;
    }

    /** The image point (x, y) once the image is turned clockwise by rotation quarter turns. */
    private static Point toUpright(int x, int y, int width, int height, int rotation) {
        switch (rotation & 3) {
            case Frame.ROTATION_90:
                return new Point(height - 1 - y, x);
            case Frame.ROTATION_180:
                return new Point(width - 1 - x, height - 1 - y);
            case Frame.ROTATION_270:
                return new Point(y, width - 1 - x);
            default:
                return new Point(x, y);
        }
    }

    private static int valueFormatOf(ParsedResult parsed) {
        switch (parsed.getType()) {
            case ADDRESSBOOK:
                return Barcode.CONTACT_INFO;
            case EMAIL_ADDRESS:
                return Barcode.EMAIL;
            case ISBN:
                return Barcode.ISBN;
            case TEL:
                return Barcode.PHONE;
            case PRODUCT:
                return Barcode.PRODUCT;
            case SMS:
                return Barcode.SMS;
            case URI:
                return Barcode.URL;
            case WIFI:
                return Barcode.WIFI;
            case GEO:
                return Barcode.GEO;
            case CALENDAR:
                return Barcode.CALENDAR_EVENT;
            default:
                return Barcode.TEXT;
        }
    }

    public static class Builder {

        private final Context context;
        private int barcodeFormats = Barcode.ALL_FORMATS;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setBarcodeFormats(int barcodeFormats) {
            this.barcodeFormats = barcodeFormats;
            return this;
        }

        public BarcodeDetector build() {
            Log.i(TAG, "detector for " + context.getPackageName() + ", formats " + barcodeFormats);
            return new BarcodeDetector(barcodeFormats);
        }
    }
}
