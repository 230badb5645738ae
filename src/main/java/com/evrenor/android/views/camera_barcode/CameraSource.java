/*
 * Drives one camera through android.hardware.Camera for the barcode scanner. Builder sets the
 * wanted camera, preview size, frame rate and modes. start opens the camera, picks the closest
 * supported settings and begins a preview whose NV21 frames go one at a time to the detector; stop
 * and release close it again. Every change to camera state happens under cameraLock, because
 * preview frames and picture results can arrive on another thread than start, stop and
 * takePicture. Two preallocated buffers circulate between the camera and onPreviewFrame, so no
 * frame memory is allocated per preview frame.
 */
package com.evrenor.android.views.camera_barcode;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Drives the device camera (android.hardware.Camera): shows its preview on a surface, hands
 * each preview frame to a vision detector and takes pictures.
 */
public class CameraSource {

    private static final String TAG = "CameraSource";

    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /**
     * Two buffers let the camera fill one while the detector reads the other; when none is queued,
     * the camera drops the frame.
     */
    private static final int BUFFER_COUNT = 2;

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        /** The JPEG bytes of the picture. */
        void onPictureTaken(byte[] data);
    }

    private final Object cameraLock = new Object();
    /**
     * Shared by frame callbacks and cleared in a finally block, so a detector exception can't
     * leave it stuck at true.
     */
    private final AtomicBoolean processing = new AtomicBoolean(false);

    private Context context;
    private Detector<?> detector;
    private int facing = CAMERA_FACING_BACK;
    private int requestedPreviewWidth = 1024;
    private int requestedPreviewHeight = 768;
    private float requestedFps = 30.0f;
    private String focusMode;
    private String flashMode;

    private Camera camera;
    /**
     * Written by createCamera and read by the frame callback; frames are described with these
     * dimensions, so they must match the size the camera really uses.
     */
    private Size previewSize;
    /**
     * The frame rotation as the vision API takes it: quarter turns from 0 to 3, not degrees.
     */
    private int rotation;
    private byte[][] buffers;
    /**
     * Reset on each start, so frame ids and timestamps count from the latest start.
     */
    private int frameId;
    private long startTimeMillis;

    public static class Builder {

        /**
         * Builder fills one CameraSource directly, and build returns that same object, so calling
         * build twice gives the same source.
         */
        private final CameraSource cameraSource = new CameraSource();

        public Builder(Context context, Detector<?> detector) {
            if (context == null) {
                throw new IllegalArgumentException("No context supplied.");
            }
            if (detector == null) {
                throw new IllegalArgumentException("No detector supplied.");
            }
            cameraSource.context = context;
            cameraSource.detector = detector;
        }

        public Builder setFacing(int facing) {
            // Only the two facings are accepted here; whether the device has that camera is found
            // out at start.
            if (facing != CAMERA_FACING_BACK && facing != CAMERA_FACING_FRONT) {
                throw new IllegalArgumentException("Invalid camera: " + facing);
            }
            cameraSource.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            }
            cameraSource.requestedPreviewWidth = width;
            cameraSource.requestedPreviewHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            if (fps <= 0) {
                throw new IllegalArgumentException("Invalid fps: " + fps);
            }
            cameraSource.requestedFps = fps;
            return this;
        }

        /** A Camera.Parameters focus mode, used when the camera supports it; null keeps the default. */
        public Builder setFocusMode(String mode) {
            // Not checked here; createCamera compares it with the supported modes and only logs
            // when it is missing.
            cameraSource.focusMode = mode;
            return this;
        }

        /** A Camera.Parameters flash mode, used when the camera supports it; null keeps the default. */
        public Builder setFlashMode(String mode) {
            cameraSource.flashMode = mode;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }

    private CameraSource() {
    }

    /**
     * Opens the camera and starts its preview on the holder's surface; frames then go to the
     * detector. Does nothing when already started.
     *
     * @throws IOException when the camera can't be opened or can't use the surface
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (cameraLock) {
            // A second start while the camera is running keeps the current camera and ignores the
            // new holder.
            if (camera != null) {
                return this;
            }
            // createCamera also sets previewSize, rotation and buffers, which the preview start
            // below depends on.
            camera = createCamera();
            try {
                camera.setPreviewDisplay(surfaceHolder);
                startTimeMillis = SystemClock.elapsedRealtime();
                frameId = 0;
                startPreviewLocked();
            } catch (IOException | RuntimeException e) {
                camera.release();
                camera = null;
                throw e instanceof IOException ? (IOException) e : new IOException("Could not start the preview", e);
            }
            Log.d(TAG, "start: preview " + previewSize + ", rotation " + rotation);
        }
        return this;
    }

    /**
     * Stops the preview and closes the camera; start opens it again.
     */
    public void stop() {
        synchronized (cameraLock) {
            if (camera == null) {
                return;
            }
            try {
                camera.stopPreview();
                // Clearing the callback before release stops further frames from reaching the
                // detector.
                camera.setPreviewCallbackWithBuffer(null);
                camera.setPreviewDisplay(null);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "stop: could not clear the preview", e);
            }
            camera.release();
            camera = null;
            buffers = null;
        }
    }

    /**
     * Stops the camera and releases it and the detector.
     */
    public void release() {
        stop();
        // stop alone keeps the detector for a later start; release also ends the detector.
        detector.release();
    }

    /** The preview size of the started camera, in the sensor's orientation; null before start. */
    public Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraFacing() {
        return facing;
    }

    /**
     * Takes a picture; the JPEG goes to pictureCallback and the preview starts again.
     */
    public void takePicture(ShutterCallback shutter, PictureCallback pictureCallback) {
        synchronized (cameraLock) {
            if (camera == null) {
                Log.w(TAG, "takePicture: the camera is not started");
                return;
            }
            Camera.ShutterCallback cameraShutter = shutter == null ? null : shutter::onShutter;
            // The camera stops its preview to take the picture, and the JPEG callback restarts it
            // under the lock, but only if stop has not run in the meantime.
            camera.takePicture(cameraShutter, null, (data, cam) -> {
                if (pictureCallback != null) {
                    pictureCallback.onPictureTaken(data);
                }
                synchronized (cameraLock) {
                    if (camera != null) {
                        // pictureCallback runs first on this same thread, so a slow callback
                        // delays the return of the preview.
                        startPreviewLocked();
                    }
                }
            });
        }
    }

    private Camera createCamera() throws IOException {
        int cameraId = cameraIdForFacing(facing);
        // -1 means no camera with that facing exists, and it is reported as an IOException, like a
        // failure to open.
        if (cameraId == -1) {
            throw new IOException("No camera facing " + facing);
        }
        Camera newCamera;
        try {
            newCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException("Could not open camera " + cameraId, e);
        }

        try {
            Camera.Parameters parameters = newCamera.getParameters();

            // A null size or fps range leaves the camera's default in place.
            Camera.Size size = selectPreviewSize(parameters.getSupportedPreviewSizes());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
            int[] fpsRange = selectFpsRange(parameters.getSupportedPreviewFpsRange());
            if (fpsRange != null) {
                parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                        fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            }
            // NV21 is the format onPreviewFrame declares to the detector, and the buffer size
            // below is computed for it.
            parameters.setPreviewFormat(ImageFormat.NV21);

            int angle = setRotation(newCamera, parameters, cameraId);

            if (focusMode != null) {
                List<String> modes = parameters.getSupportedFocusModes();
                if (modes != null && modes.contains(focusMode)) {
                    parameters.setFocusMode(focusMode);
                } else {
                    Log.i(TAG, "Focus mode " + focusMode + " is not supported on this device.");
                }
            }
            if (flashMode != null) {
                List<String> modes = parameters.getSupportedFlashModes();
                if (modes != null && modes.contains(flashMode)) {
                    parameters.setFlashMode(flashMode);
                } else {
                    Log.i(TAG, "Flash mode " + flashMode + " is not supported on this device.");
                }
            }

            // All parameters are applied in one call; a value the camera rejects makes it throw,
            // and the camera is then released below.
            newCamera.setParameters(parameters);

            // The size is read back from the camera instead of taken from the selection, so it is
            // correct even when no supported sizes were listed.
            Camera.Size actual = newCamera.getParameters().getPreviewSize();
            previewSize = new Size(actual.width, actual.height);
            rotation = angle / 90;

            // NV21 uses 12 bits per pixel, so a 1024x768 preview needs 1024*768*12/8 = 1,179,648
            // bytes per buffer.
            int bufferSize = (int) Math.ceil(previewSize.getWidth() * previewSize.getHeight()
                    * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8.0);
            buffers = new byte[BUFFER_COUNT][];
            for (int i = 0; i < BUFFER_COUNT; i++) {
                buffers[i] = new byte[bufferSize];
            }
        } catch (RuntimeException e) {
            newCamera.release();
            throw new IOException("Could not set up camera " + cameraId, e);
        }
        return newCamera;
    }

    /**
     * Must be called with cameraLock held and with camera and buffers already set.
     */
    private void startPreviewLocked() {
        // resetting the callback drops buffers still queued (e.g. from before a picture)
        camera.setPreviewCallbackWithBuffer(null);
        camera.setPreviewCallbackWithBuffer(this::onPreviewFrame);
        for (byte[] buffer : buffers) {
            camera.addCallbackBuffer(buffer);
        }
        camera.startPreview();
    }

    /**
     * Hands the frame to the detector, in this callback; frames that come while one is processed
     * are dropped. The buffer goes back to the camera afterwards.
     */
    private void onPreviewFrame(byte[] data, Camera cam) {
        if (data == null) {
            return;
        }
        // A frame that loses this race still reaches the requeue below, so its buffer is not lost.
        if (processing.compareAndSet(false, true)) {
            try {
                Size size = previewSize;
                if (size != null) {
                    // frameId counts frames handed to the detector, not every frame the camera
                    // delivers; the timestamp is in milliseconds since start.
                    Frame frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), size.getWidth(), size.getHeight(), ImageFormat.NV21)
                            .setId(frameId++)
                            .setTimestampMillis(SystemClock.elapsedRealtime() - startTimeMillis)
                            .setRotation(rotation)
                            .build();
                    detector.receiveFrame(frame);
                }
            } catch (RuntimeException e) {
                // Detector errors are logged, so one bad frame doesn't break the preview callback.
                Log.e(TAG, "onPreviewFrame: the detector failed", e);
            } finally {
                processing.set(false);
            }
        }
        synchronized (cameraLock) {
            // The buffer goes back only to the camera that filled it; after stop, or after a
            // restart with a new camera, it is dropped.
            if (camera != null && camera == cam) {
                camera.addCallbackBuffer(data);
            }
        }
    }

    private static int cameraIdForFacing(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The supported size closest to the requested one; preview sizes are in the sensor's
     * (landscape) orientation, so the request is compared longest side to longest side.
     */
    private Camera.Size selectPreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        int wantedLong = Math.max(requestedPreviewWidth, requestedPreviewHeight);
        int wantedShort = Math.min(requestedPreviewWidth, requestedPreviewHeight);
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // The distance is the sum of both side differences: asking for 1024x768 among 1280x720
            // (256+48=304) and 960x720 (64+48=112) picks 960x720, and ties keep the size listed
            // first.
            int diff = Math.abs(Math.max(size.width, size.height) - wantedLong)
                    + Math.abs(Math.min(size.width, size.height) - wantedShort);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /** The supported fps range (in fps * 1000) closest to the requested fps. */
    private int[] selectFpsRange(List<int[]> ranges) {
        if (ranges == null || ranges.isEmpty()) {
            return null;
        }
        // Camera ranges are in thousandths of fps, so 30 fps becomes 30000.
        int wanted = (int) (requestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            // Both ends of a range count: for 30000, [15000,30000] scores 15000 and [30000,30000]
            // scores 0, so the fixed 30 fps range wins.
            int diff = Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * Turns the preview to the display's rotation and returns the angle (degrees) frames are
     * rotated by.
     */
    private int setRotation(Camera camera, Camera.Parameters parameters, int cameraId) {
        int degrees = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            // The display rotation in degrees; 0 when there is no window manager.
            switch (windowManager.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int angle;
        int displayAngle;
        if (info.facing == CAMERA_FACING_FRONT) {
            // Front example: a sensor at 270 with the display at 90 gives angle 0 and display
            // angle 0; with the display at 0 it gives 270 and a display angle of 90.
            angle = (info.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360; // the front preview is mirrored
        } else {
            // Back example: a sensor at 90 with the display at 0 gives 90; turned to 270, it gives
            // (90-270+360)%360 = 180.
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        camera.setDisplayOrientation(displayAngle);
        // Pictures get this angle once createCamera applies the parameters, and createCamera also
        // stores it as quarter turns for preview frames.
        parameters.setRotation(angle);
        return angle;
    }
}
