/*
 * Stand-in for Google Play services' com.google.android.gms.vision.Frame: an image (a Bitmap or
 * camera image data such as NV21) with its metadata, as handed to a Detector.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

public class Frame {

    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    private final Metadata metadata = new Metadata();
    private Bitmap bitmap;
    private ByteBuffer imageData;

    private Frame() {
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * One luminance byte per pixel, row by row: the Y plane of NV21/YV12 image data, or the
     * luminance of the bitmap's pixels.
     */
    public ByteBuffer getGrayscaleImageData() {
        int size = metadata.width * metadata.height;
        if (bitmap != null) {
            int[] pixels = new int[size];
            bitmap.getPixels(pixels, 0, metadata.width, 0, 0, metadata.width, metadata.height);
            byte[] luminance = new byte[size];
            for (int i = 0; i < size; i++) {
                int c = pixels[i];
                luminance[i] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
            }
            return ByteBuffer.wrap(luminance);
        }
        ByteBuffer data = imageData.duplicate();
        data.rewind();
        if (metadata.format == ImageFormat.NV21 || metadata.format == ImageFormat.YV12) {
            // Both planar formats start with the full-resolution Y plane.
            data.limit(Math.min(data.limit(), size));
        }
        return data.slice();
    }

    public static class Builder {

        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            frame.imageData = null;
            frame.metadata.width = bitmap.getWidth();
            frame.metadata.height = bitmap.getHeight();
            frame.metadata.format = -1;
            return this;
        }

        /**
         * This stub checks only that the buffer is large enough, unlike the library's
         * Frame.Builder, which also throws IllegalArgumentException for a format other than NV16,
         * NV21 or YV12; here any format is stored, and other formats only fail later.
         */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            if (data.capacity() < width * height) {
                throw new IllegalArgumentException("Image data too small for " + width + "x" + height);
            }
            frame.imageData = data;
            frame.bitmap = null;
            frame.metadata.width = width;
            frame.metadata.height = height;
            frame.metadata.format = format;
            return this;
        }

        public Builder setId(int id) {
            frame.metadata.id = id;
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis) {
            frame.metadata.timestampMillis = timestampMillis;
            return this;
        }

        public Builder setRotation(int rotation) {
            frame.metadata.rotation = rotation;
            return this;
        }

        public Frame build() {
            if (frame.bitmap == null && frame.imageData == null) {
                throw new IllegalStateException("A frame needs a bitmap or image data");
            }
            return frame;
        }
    }

    public static class Metadata {

        private int width;
        private int height;
        private int format = -1;
        private int id;
        private long timestampMillis;
        private int rotation;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /** The ImageFormat of the image data, -1 for a bitmap frame. */
        public int getFormat() {
            return format;
        }

        public int getId() {
            return id;
        }

        public long getTimestampMillis() {
            return timestampMillis;
        }

        public int getRotation() {
            return rotation;
        }
    }
}
