/*
 * Transforms camera bitmaps: it scales them down, turns them a quarter turn, crops the centre to
 * the screen's shape and makes a grey copy. It also reads the EXIF rotation of an image behind a
 * uri and converts dp to pixels. Rotation, crop and grey conversion copy pixels through int arrays
 * into new bitmaps, with configOf choosing a config that a new bitmap can be created with. None of
 * the methods changes the bitmap it is given.
 */
package com.evrenor.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers. Pixels are moved with getPixels/setPixels so the results hold real pixels
 * everywhere.
 */
public class ImageTools {

    private static final String TAG = "ImageTools";

    /**
     * Scales the bitmap down so that its longest side is longestSide, keeping its ratio; a bitmap
     * already small enough is returned as it is.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int longestSide) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longest = Math.max(width, height);
        // Because the same instance comes back here, callers can't assume they received a copy.
        // For example, 4000x3000 with longestSide 1000 gives a ratio of 0.25 and a result of
        // 1000x750.
        if (longest <= longestSide) {
            return bitmap;
        }
        float ratio = (float) longestSide / longest;
        // Math.max stops a very thin image from rounding a side down to zero, which
        // createScaledBitmap would reject.
        int newWidth = Math.max(1, Math.round(width * ratio));
        int newHeight = Math.max(1, Math.round(height * ratio));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Rotates the bitmap 90 degrees clockwise.
     */
    public static Bitmap rotate(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] row = new int[width];
        // Width and height swap in the result, and one row buffer of the source width is reused
        // for every row.
        Bitmap rotated = Bitmap.createBitmap(height, width, configOf(bitmap));
        // source row y becomes column (height - 1 - y) of the result, top to bottom
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            // A stride of 1 with a rectangle 1 wide and width tall writes the row as a column; for
            // a 3x2 source, row 0 lands in column 1 and row 1 in column 0.
            rotated.setPixels(row, 0, 1, height - 1 - y, 0, 1, width);
        }
        return rotated;
    }

    /**
     * Crops the centre of the bitmap to the display's aspect ratio: the part a full-screen
     * preview showed.
     */
    public static Bitmap cropFixBitmap(Context context, Bitmap bitmap) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (metrics.widthPixels <= 0 || metrics.heightPixels <= 0) {
            return bitmap;
        }
        float screenRatio = (float) metrics.widthPixels / metrics.heightPixels;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int cropWidth = width;
        int cropHeight = height;
        // When the image is wider than the screen, the sides are cut; otherwise the top and bottom
        // are cut. For example, a 4000x3000 picture on a 1080x1920 screen (ratio 0.5625) keeps
        // 1688x3000, starting at x 1156.
        if ((float) width / height > screenRatio) {
            cropWidth = Math.max(1, Math.round(height * screenRatio));
        } else {
            cropHeight = Math.max(1, Math.round(width / screenRatio));
        }
        // An image that already has the screen's ratio, after rounding, comes back unchanged and
        // is not copied.
        if (cropWidth == width && cropHeight == height) {
            return bitmap;
        }
        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;

        int[] pixels = new int[cropWidth * cropHeight];
        bitmap.getPixels(pixels, 0, cropWidth, left, top, cropWidth, cropHeight);
        Bitmap cropped = Bitmap.createBitmap(cropWidth, cropHeight, configOf(bitmap));
        cropped.setPixels(pixels, 0, cropWidth, 0, 0, cropWidth, cropHeight);
        return cropped;
    }

    /**
     * A grey copy of the bitmap: each pixel becomes its luminance.
     */
    public static Bitmap toGrayScale(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            // The luminance is a weighted sum of the channels; adding 0.5 before the cast rounds
            // to the nearest value, min caps the result at 255, and the pixel's alpha is kept.
            int luminance = (int) (0.299f * Color.red(color) + 0.587f * Color.green(color)
                    + 0.114f * Color.blue(color) + 0.5f);
            luminance = Math.min(255, luminance);
            pixels[i] = Color.argb(Color.alpha(color), luminance, luminance, luminance);
        }
        Bitmap gray = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        gray.setPixels(pixels, 0, width, 0, 0, width, height);
        return gray;
    }

    /**
     * The rotation in degrees that the image's EXIF orientation asks for; 0 when unknown.
     */
    public static int getImageRotation(Context context, Uri uri) {
        if (uri == null) {
            return 0;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return 0;
            }
            // Mirrored and transposed orientations are not plain rotations here and give 0, as a
            // missing tag does.
            ExifInterface exif = new ExifInterface(in);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "getImageRotation: could not read the orientation of " + uri, e);
            return 0;
        }
    }

    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // DENSITY_DEFAULT is 160 dpi, so on a 480 dpi screen 8 dp becomes 24 px.
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    private static Bitmap.Config configOf(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig();
        // setPixels needs a mutable bitmap, which a HARDWARE config can't give, and a null config
        // leaves nothing to copy, so both cases become ARGB_8888.
        return (config == null || config == Bitmap.Config.HARDWARE) ? Bitmap.Config.ARGB_8888 : config;
    }
}
