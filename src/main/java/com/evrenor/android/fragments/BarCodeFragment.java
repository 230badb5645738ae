/*
 * Hosts the live barcode camera and the photo-scan path for the main activity. Lifecycle callbacks
 * build a camera source whose barcode detector feeds tracked graphics into a shared overlay, start
 * it after permission and Play Services checks, and release it on pause so resume rebuilds it. A
 * static flag switches the UI between photo mode, whose main button asks the activity for a shot,
 * and barcode mode. Captured bitmaps go through treat_bitmap: an on-device decode first, then, if
 * nothing is found, an RxJava chain through ScanManager that hands the resulting bundle to the
 * host's ScanListener. A static loader view and its remembered state let static callers show or
 * hide progress.
 */
package com.evrenor.android.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.RatingEvent;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.evrenor.android.R;
import com.evrenor.android.activities.MainActivity;
import com.evrenor.android.dialogs.BcErrorDialog;
import com.evrenor.android.dialogs.TutoDialog;
import com.evrenor.android.managers.ScanManager;
import com.evrenor.android.models.ScanBundleResult;
import com.evrenor.android.views.EvreNorLoaderView;
import com.evrenor.android.views.camera_barcode.BarcodeGraphic;
import com.evrenor.android.views.camera_barcode.BarcodeTrackerFactory;
import com.evrenor.android.views.camera_barcode.CameraSource;
import com.evrenor.android.views.camera_barcode.CameraSourcePreview;
import com.evrenor.android.views.camera_barcode.GraphicOverlay;

import java.io.IOException;
import java.net.UnknownHostException;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BarCodeFragment extends Fragment implements Animation.AnimationListener
{
    /**
     * Static so that read_barcode_value and the tracker factory share one overlay; each
     * onViewCreated replaces it with the new view's overlay.
     */
    public static GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    /**
     * Set in onAttach from the host context, which must implement ScanListener; it receives each
     * successful server scan.
     */
    private ScanListener listener;

    public interface ScanListener {
        void onScan(ScanBundleResult scanResult);
    }

    private CameraSourcePreview mPreview;

    /**
     * Request code passed to the Play Services error dialog in startCameraSource.
     */
    private static final int RC_HANDLE_GMS = 9001;
    /**
     * Request code for the camera permission prompt; since the request goes through the activity,
     * its result arrives at the activity.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 99;
    private static final String TAG = "BarCodeFragment";

    /**
     * Static, so the chosen mode outlives the fragment instance and is reapplied by switch_mode in
     * every onViewCreated.
     */
    private static boolean bc_mode = false;

    public final static int IMAGE_COMPRESSION_PERCENT = 70;
    public final static int STORED_IMAGE_SIZE = 400;
    public final static int SENT_IMAGE_SIZE = 512;

    private CameraSource mBCCameraSource = null;
    /**
     * Static so the static loader methods can reach it; it points at the view of the latest
     * onViewCreated.
     */
    private static EvreNorLoaderView loaderView;
    /**
     * Remembers the last requested loader state so a recreated view can show the loader again in
     * onViewCreated.
     */
    private static boolean loader_on = false;

    private ImageView main_icon;
    private ImageView secondary_icon;
    private ImageView codebar_target;


    // ------------------------------------------------ creator

    public static BarCodeFragment newInstance()
    {
        return new BarCodeFragment();
    }

    // ------------------------------------------------ getter

    public CameraSource getmBCCameraSource()
    {
        return mBCCameraSource;
    }

    // ------------------------------------------------ Lifecycle

    @Override
    @TargetApi(23)
    public void onAttach(Context context)
    {
        // Casting the context here fails fast with a clearer message when the host does not
        // implement ScanListener.
        super.onAttach(context);
        try
        {
            listener = (ScanListener) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString()
                    + " must implement ScanListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return(inflater.inflate(R.layout.fragment_barcode, container, false));
    }


    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);
        // Every view lookup must run before init_cam and switch_mode below, which use mPreview,
        // mGraphicOverlay and the icons.
        loaderView = (EvreNorLoaderView) v.findViewById(R.id.loading_progress);
        mPreview = (CameraSourcePreview) v.findViewById(R.id.preview);
        mGraphicOverlay = (GraphicOverlay<BarcodeGraphic>) v.findViewById(R.id.graphicOverlay);

        main_icon = (ImageView) v.findViewById(R.id.main_action);
        secondary_icon = (ImageView) v.findViewById(R.id.secondary_icon_switch);
        codebar_target = (ImageView) v.findViewById(R.id.codebar_target);
        animZoomOut = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.zoom_out);
        animZoomOut.setAnimationListener(this);
        animZoomIn = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.zoom_in);
        animZoomIn.setAnimationListener(this);

        // Restores a loader that was turned on while no view existed or before the view was
        // recreated.
        if (loader_on)
        {
            BarCodeFragment.loaderView.setVisibility(View.VISIBLE);
        }

        v.findViewById(R.id.info).setOnClickListener(view -> new TutoDialog(getActivity()).show());

        // Starts the camera, then applies the current mode so icons and listeners match bc_mode.
        init_cam();
        switch_mode();
    }

    private void set_bc_mode() {
        bc_mode = true;
        switch_mode();
    }

    private void set_photo_mode() {
        bc_mode = false;
        switch_mode();
    }

    /**
     * In barcode mode the target is shown, the main icon is not clickable and the secondary icon
     * returns to photo mode; in photo mode the main icon asks MainActivity for a shot and the
     * secondary icon enters barcode mode. The activity is told the mode first.
     */
    private void switch_mode() {
        MainActivity.set_bc_activated(bc_mode);
        codebar_target.setVisibility(bc_mode ? View.VISIBLE : View.INVISIBLE);

        main_icon.setImageResource(bc_mode ? R.drawable.barcode_white : R.drawable.bouton_iris);
        main_icon.setClickable(!bc_mode);

        secondary_icon.setImageResource(!bc_mode ? R.drawable.icon_barcode : R.drawable.bouton_iris);
        if (bc_mode)
            secondary_icon.setOnClickListener(view -> set_photo_mode());
        else {
            main_icon.setOnClickListener(view -> ((MainActivity) getActivity()).take_shot());
            secondary_icon.setOnClickListener(view -> set_bc_mode());
        }
    }

    // ------------------------------------------------ barcode

    private void init_cam()
    {
        // Three outcomes: granted with no source builds one then starts it; granted with an
        // existing source only restarts the preview; not granted asks for permission and returns
        // without starting.
        int rc = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);

        if (rc == PackageManager.PERMISSION_GRANTED && mBCCameraSource == null)
            createCameraSource(true, false);
        else if (rc != PackageManager.PERMISSION_GRANTED)
        {
            requestCameraPermission();
            return;
        }
        startCameraSource();
    }

    private void requestCameraPermission()
    {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // When Android says a rationale should be shown, only the toast appears and no permission
        // request is made on this call.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA))
            ActivityCompat.requestPermissions(getActivity(), permissions, RC_HANDLE_CAMERA_PERM);
        else
            Toast.makeText(getActivity(), R.string.camera_permission_rationale, Toast.LENGTH_LONG).show();
    }

    private void startCameraSource() throws SecurityException
    {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                FacebookSdk.getApplicationContext());

        // Missing Play Services only shows the error dialog when MainActivity.get_ma() returns an
        // activity; starting the preview is still attempted afterwards.
        if (code != ConnectionResult.SUCCESS)
        {
            final MainActivity ma = MainActivity.get_ma();

            if (ma != null)
            {
                Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(ma, code, RC_HANDLE_GMS);
                dlg.show();
            }
        }

        if (mBCCameraSource != null)
        {
            try
            {
                mPreview.start(mBCCameraSource, mGraphicOverlay);
            }
            catch (IOException e)
            {
                // Releasing and clearing the source on failure lets the next init_cam build a
                // fresh one.
                Log.e(TAG, "Unable to start camera source.", e);
                mBCCameraSource.release();
                mBCCameraSource = null;
            }
        }
    }

    @SuppressLint("InlinedApi")
    private void createCameraSource(boolean autoFocus, boolean useFlash)
    {
        Context context = this.getContext();

        // The live detector uses the builder defaults for formats, unlike the still-image detector
        // in google_vision, which asks for all formats.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay, getActivity());

        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());

        // The source is still built when the detector is not operational; the low-storage check
        // only explains why to the user.
        if (!barcodeDetector.isOperational())
        {
            Log.w(TAG, "Detector dependencies are not yet available.");

            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // registerReceiver with a null receiver returns the sticky ACTION_DEVICE_STORAGE_LOW
            // intent if one is current, so a non-null result means storage is low.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage)
            {
                Toast.makeText(getActivity(), R.string.low_storage_error, Toast.LENGTH_LONG).show();
                Log.w(TAG, getString(R.string.low_storage_error));
            }
        }

        // Back camera, requested preview size 1024 by 1600 at 30 fps; a false flag passes null for
        // the focus or flash mode.
        mBCCameraSource = new CameraSource.Builder(this.getContext(), barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1024, 1600)
                .setRequestedFps(30.0f)
                .setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null)
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();
    }

    // ------------------------------------------------ Lifecycle

    @Override
    public void onResume()
    {
        super.onResume();
        init_cam();
    }



    public void release_camera()
    {
        // The preview is stopped before its source is released.
        mPreview.release();
        if (mBCCameraSource != null)
            mBCCameraSource.release();
        // A released source can't detect again: init_cam builds a new one on resume
        mBCCameraSource = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        release_camera();
    }

    public void resumeLive()
    {
        // Restarts the preview with the current source; after onPause the source is null, so only
        // the Play Services check runs until init_cam rebuilds it.
        startCameraSource();
    }

    // ------------------------------------------------ loader

    public static void set_loader(int visibility)
    {
        // The flag is stored before touching the view, so it holds even if the view update throws
        // and the exception is swallowed below.
        loader_on = visibility == View.VISIBLE;

        try
        {
            safe_set_loader(visibility);
        }
        catch (Exception e)
        {
        }
    }

    public static void set_ui_loader(int visibility)
    {
        loader_on = visibility == View.VISIBLE;
        // Posts the view update to the UI thread, so it can be called from background threads; it
        // assumes MainActivity.get_ma() returns an activity.
        MainActivity.get_ma().runOnUiThread(() ->
        {
            safe_set_loader(visibility);
        });
    }

    public static void safe_set_loader(int visibility)
    {
        if(loaderView != null)
            loaderView.setVisibility(visibility);
        else
            Log.e(TAG, "safe_set_loader: loaderView is null");
    }

    // ------------------------------------------------ barcode


    public void read_barcode_value(String base_value, MainActivity ma)
    {
        String value = base_value;
        // The loader is shown before the value is handed to openBarCodeWebViewFragment.
        BarCodeFragment.set_loader(View.VISIBLE);

        int [] location = new int[2];
        mGraphicOverlay.getLocationOnScreen(location);

        float closest = Float.MAX_VALUE;

        // keep the numeric barcode whose center is closest to the overlay origin
        for (BarcodeGraphic graph : mGraphicOverlay.getGraphics())
        {
            Barcode barcode = graph.getBarcode();
            // A box covering the overlay origin wins at once, whether or not its value is numeric.
            if (barcode.getBoundingBox().contains(0, 0))
            {
                value = barcode.displayValue;
                break;
            }

            // Squared distance of the box center from the origin, e.g. center (30, 40) gives 900 +
            // 1600 = 2500 and center (10, 10) gives 200, so the second is kept if its value is
            // numeric. closest is updated even for a non-numeric value, so a farther numeric
            // barcode met later cannot replace it. With no graphics, base_value is used.
            float dist = (float) barcode.getBoundingBox().centerX() * barcode.getBoundingBox().centerX();
            dist += (float) barcode.getBoundingBox().centerY() * barcode.getBoundingBox().centerY();

            if (dist < closest)
            {
                if (isInteger(barcode.displayValue))
                    value = barcode.displayValue;

                closest = dist;
            }
        }

        // base_value may be null and no graphic may supply a value; then nothing is opened and the
        // loader stays on.
        if (value != null)
        {
            Log.i(TAG, "validated barcode: " + value);
            ma.openBarCodeWebViewFragment(value);
        }
    }

    public static boolean isInteger(String s)
    {
        // Digits with an optional dotted fraction: "123" and "12.5" match, "12a", "-5" and "" do
        // not.
        return s.matches("\\d+(?:\\.\\d+)?");
    }


    private Activity get_real_activity(Activity base) {
        // Falls back to the caller's activity when the fragment is no longer attached.
        if (getActivity() == null)
            return base;
        return getActivity();

    }

    /* Decodes the bitmap with Google Vision.
    Returns false when the detector is unavailable or finds nothing,
    true as soon as a barcode is found, numeric or not.
     */
    private boolean google_vision(Bitmap bit_map) {
        BarcodeDetector detector =
                new BarcodeDetector.Builder(FacebookSdk.getApplicationContext())
                        .setBarcodeFormats(Barcode.ALL_FORMATS)
                        .build();

        if(!detector.isOperational()){
            Log.e(TAG, "Google Vision: Could not set up the detector!");
            return false;
        }

        // The detector is built for this one bitmap and released right after detect.
        Frame frame = new Frame.Builder().setBitmap(bit_map).build();
        SparseArray<Barcode> barcodes = detector.detect(frame);
        detector.release();
        if (barcodes.size() == 0) {
            Log.e(TAG, "Google Vision find nothing :(");
            return false;
        }
        // Only the first detected barcode is considered.
        String barcode = barcodes.valueAt(0).rawValue;
        Log.e(TAG, "Google Vision find: " + barcode);
        if (isInteger(barcode)) {
            Log.i(TAG, "Google Vision value: " + barcode);
            Answers.getInstance().logRating(new RatingEvent()
                    .putContentType("BarCode")
                    .putContentId(barcode));
            // A numeric value is logged as a rating event and then resolved through the same path
            // as a live scan.
            read_barcode_value(barcode, MainActivity.get_ma());
            return true;
        }
        Log.e(TAG, "Google Vision bad case: " + barcode);
        return true;
    }

    public void treat_bitmap(Bitmap bitmap, Activity base_activity)
    {
        // Any barcode found on the device, numeric or not, ends the scan here; only a failed
        // decode reaches the server chain.
        if (google_vision(bitmap))
            return ;

        final Activity activity = get_real_activity(base_activity);
        BarCodeFragment.set_loader(View.VISIBLE);
        try
        {
            // Three steps: scanImage returns a result, getScanBundleResult builds a bundle from it
            // and its id, and createNewScanAsync makes a scan from the bundle's print info and the
            // bitmap and stores it on the bundle. Work runs on the io scheduler and the listener
            // is called on the main thread.
            ScanManager
                    .scanImage(getContext(), bitmap)
                    .flatMap(scanResult -> ScanManager.getScanBundleResult(scanResult, scanResult.id))
                    .flatMap(scanBundle -> ScanManager.createNewScanAsync(activity, scanBundle.onprintScanInfo, bitmap).flatMap(scan -> {
                        scanBundle.scan = scan;
                        return Observable.just(scanBundle);
                    }))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(scanBundle -> {
                        listener.onScan(scanBundle);
                    }, error -> {
                        // Each error hides the loader first, then picks a reaction by type: a
                        // network failure reopens the barcode screen and shows the network dialog;
                        // an unknown-packaging result counts a failed session and opens the
                        // tutorial in scan-error mode; anything else counts a failed session and
                        // shows the internal error dialog.
                        BarCodeFragment.set_loader(View.GONE);
                        Log.i(TAG, "scan :: " + error.toString());

                        if (error instanceof UnknownHostException) {
                            Log.e(TAG, "UnknownHostException: " + error.getMessage());
                            MainActivity.get_ma().openBarcodeFragment(false);
                            popup(R.string.dialog_network_title, R.string.dialog_network_content, activity);
                        }
                        else if (error instanceof ScanManager.ScanUnknownException) {
                            MainActivity.session_failed++;
                            Log.e(TAG, "no_packaging: " + error.getMessage());
                            TutoDialog tutoDialog = new TutoDialog(activity, this);
                            tutoDialog.set_in_scan_mode_error();
                            tutoDialog.show();
                        }
                        else {
                            MainActivity.session_failed++;
                            Log.e(TAG, "error: " + error.getMessage());
                            popup(R.string.error_title, R.string.error_internal, activity);
                        }
                    });
        }
        catch (Exception e)
        {
            // Catches only exceptions thrown while building and subscribing the chain; errors
            // emitted later go to the error callback above.
            Log.e(TAG, "error: " + e.getMessage());
            popup(R.string.error_title, R.string.error_internal, activity);
        }
    }

    private void popup(int title_id, int content_id, Activity activity)
    {
        // A detached fragment cannot host the dialog, so the barcode screen is reopened instead.
        if (getContext() != null) {
            Log.e(TAG, "BcErrorDialog popup error");
            BcErrorDialog dialog = new BcErrorDialog(getContext(), title_id, content_id, activity);
            dialog.show();
        }
        else {
            Log.e(TAG, "no popup error...");
            MainActivity.get_ma().openBarcodeFragment(false);
        }
    }

    private Animation animZoomOut;
    private Animation animZoomIn;
    /**
     * Lets bc_anim play exactly two pulses: it is true at the first zoom-in end, which clears it
     * and replays, and false at the second, which sets it back for the next call.
     */
    private boolean repeat_anim = true;

    public void bc_anim()
    {
        // Starts the chain handled in onAnimationEnd: zoom out, zoom in, zoom out, zoom in, then
        // stop.
        secondary_icon.startAnimation(animZoomOut);
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // Animations are told apart by identity, since this fragment listens to both; any other
        // animation just resets the flag.
        if (animation == animZoomOut)
            secondary_icon.startAnimation(animZoomIn);
        else if (animation == animZoomIn)
        {
           if (repeat_anim)
           {
               repeat_anim = false;
               secondary_icon.startAnimation(animZoomOut);
           }
           else
                repeat_anim = true;
        }
        else
            repeat_anim = true;
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }
}
