/*
 * Hosts the app's main screen: a navigation drawer around a live barcode scanner fragment that
 * fills the content frame, with web-view fragments stacked over it for scan results. Camera
 * barcodes and photos pass through onBarcodeDetected or take_shot and its Pict callback, then on
 * to the BarCodeFragment, and scan_processing keeps a second scan from starting until
 * releaseScanProcessing or a reset clears it. Deep-link intents are sent on to EnrichmentActivity.
 * onResume and onStop count visible sessions in static fields and send one Amplitude event with
 * the session's duration and counters when the count falls back to zero.
 */
package com.evrenor.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.RatingEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.evrenor.android.EvreNorApplication;
import com.evrenor.android.R;
import com.evrenor.android.fragments.BarCodeFragment;
import com.evrenor.android.fragments.BarCodeWebViewFragment;
import com.evrenor.android.fragments.EnrichmentWebViewFragment;
import com.evrenor.android.managers.ScanManager;
import com.evrenor.android.models.DeviceInfo;
import com.evrenor.android.models.ScanBundleResult;
import com.evrenor.android.network.EvreNorClient;
import com.evrenor.android.utils.ImageTools;
import com.evrenor.android.utils.Preferences;
import com.evrenor.android.views.camera_barcode.BarcodeGraphicTracker;
import com.evrenor.android.views.camera_barcode.CameraSource;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;

public class MainActivity extends EvreNorActivity implements NavigationView.OnNavigationItemSelectedListener, BarCodeFragment.ScanListener, EnrichmentWebViewFragment.EnrichmentWebViewListener, BarcodeGraphicTracker.BarcodeUpdateListener, BarCodeWebViewFragment.EnrichmentWebViewListener {
    final String TAG = "MainActivity";
    /**
     * Static handle to the most recently created instance, set in onCreate and read by get_ma and
     * send_event.
     */
    private static MainActivity ma;

    /**
     * Static, so it is shared by every instance: raised in statSessionStart, lowered in
     * statSessionStop, and a session is reported whenever it returns to zero.
     */
    private static int activityReferences;
    /**
     * Set from outside through set_bc_activated; while false, onBarcodeDetected ignores every
     * detection.
     */
    private static boolean barcode_activated;

    private static Date session_date;
    /**
     * Session counters reset by init_stats and reported by send_event; no code in this class
     * increments them.
     */
    public static int session_flashs;
    public static int session_failed;
    public static int session_not_enriched;
    public static boolean first_start;

    private DrawerLayout drawer;
    private NavigationView navigationView;
    private BarCodeFragment barCodeFragment = null;
    private String session_date_diff;
    /**
     * Guard against overlapping scans: set when a shot or barcode starts processing, cleared by
     * releaseScanProcessing, openBarcodeFragment(false) or a rejected barcode.
     */
    private boolean scan_processing = false;

    public static MainActivity get_ma() {
        return ma;
    }

    public static void set_bc_activated(boolean value) {
        barcode_activated = value;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ma = this;
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.menu_open, R.string.menu_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }

        // Lock the drawer closed, then unlock it right after
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // A one-microsecond timer unlocks the drawer on the first emission after creation; the
        // base class's applySchedulersAndBindToLifecycle transformer ties the subscription to this
        // activity.
        Observable.timer(1, TimeUnit.MICROSECONDS)
                .compose(this.applySchedulersAndBindToLifecycle())
                .subscribe(x -> drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED),
                        Throwable::printStackTrace);
        // Runs only on a fresh start, not on a restore. A deep link handled by handleIntent starts
        // EnrichmentActivity instead, so the scanner fragment is left for onResume to add if the
        // frame is still empty.
        if (savedInstanceState == null) {
            if (!handleIntent(getIntent())) {
                openBarcodeFragment(false);
            }
        }

        // Logged-in users only: the device-info response is ignored and only failures are printed,
        // then locally stored scans are handed to ScanManager for upload.
        if (Preferences.from(this).isLogged()) {
            // updateDeviceInfo
            EvreNorClient.getInstance().getUserService().updateDeviceInfo(new DeviceInfo(this))
                    .compose(this.applySchedulersAndBindToLifecycle())
                    .subscribe(body -> {
                            }, Throwable::printStackTrace
                    );

            // pushLocalScansToServer
            ScanManager.pushLocalScansToServer(getApplicationContext());
        }
    }


    public void closeDrawer() {
        drawer.closeDrawers();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Deep links arriving while the activity exists are routed the same way, but the return
        // value is ignored here.
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Counts this activity as visible for session stats, so statSessionStop in onStop must
        // match each call.
        statSessionStart();
        uncheckNavigationView();
        // Re-adds the scanner whenever the content frame holds no fragment, for example after a
        // deep-link start that skipped it.
        if (getSupportFragmentManager().findFragmentById(R.id.content_frame) == null) {
            openBarcodeFragment(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
        statSessionStop();
        // Frees the scanner fragment's camera once the activity is no longer visible.
        if (barCodeFragment != null) {
            barCodeFragment.release_camera();
        }

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // With the drawer closed, the scanner is restored and its loader hidden before the
            // default back handling pops any web-view fragment.
            openBarcodeFragment(false);
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Intent intent;
        // Returns true for each handled menu id and false for any other, so the navigation view
        // ignores unknown items.
        switch (item.getItemId()) {
            case R.id.nav_item_enrichments:
                intent = new Intent(this, ScanListActivity.class);
                intent.putExtra("showEnrichment", true);
                startActivity(intent);
                break;
            case R.id.nav_item_profile:
                if (Preferences.from(this).isLogged()) {
                    startActivity(new Intent(this, MyProfileActivity.class));
                } else {
                    intent = new Intent(this, LoginActivity.class);
                    intent.putExtra("fromMainActivity", true);
                    startActivity(intent);
                }
                break;
            case R.id.nav_item_import:
                startActivity(new Intent(this, ImportActivity.class));
                break;
            case R.id.nav_item_eula:
                startActivity(new Intent(this, EulaActivity.class));
                break;
            case R.id.nav_item_tutorial:
                intent = new Intent(this, TutorialActivity.class);
                intent.putExtra("extraFromMainActivity", true);
                startActivity(intent);
                break;
            case R.id.nav_item_scans:
                startActivity(new Intent(this, ScanListActivity.class));
                break;
            default:
                return false;
        }
        return true;
    }


    @Override
    public void onScan(ScanBundleResult scanBundleResult) { openEnrichmentWebViewFragment(scanBundleResult); }


    @Override
    public void onOpenAR(String logoUrl, String[] maskNames) {
        // The AR screen opens only when camera permission is already granted; otherwise the
        // request is dropped without feedback.
        if (checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startActivity(
                    new Intent(this, ArActivity.class)
                            .putExtra("logoUrl", logoUrl)
                            .putExtra("maskNames", maskNames));
        }
    }

    @Override
    public void onClosingFragment() {
        // Calls the fragment's onDestroy directly and drops the reference, so the next
        // openBarcodeFragment builds and commits a new instance.
        if (barCodeFragment != null) {
            barCodeFragment.onDestroy();
            barCodeFragment = null;
        }
    }


    // takes a picture with the barcode fragment's camera
    public void take_shot() {
        // openBarcodeFragment(false) here also clears scan_processing; if no fragment can be
        // obtained, no picture is taken.
        if (barCodeFragment == null) {
            openBarcodeFragment(false);
            if (barCodeFragment == null) return;
        }
        CameraSource bc_cs = barCodeFragment.getmBCCameraSource();
        // A shot starts only when no scan is in progress and the fragment has a camera source; the
        // flag stays set until something later clears it.
        if (!scan_processing && bc_cs != null) {
            BarCodeFragment.set_loader(View.VISIBLE);
            scan_processing = true;
            Pict shot = new Pict();
            shot.setActivity(this);

            // Pict receives this activity so onPictureTaken can pass it on to treat_bitmap; a
            // "Photo" rating event is logged in Answers for each shot.
            bc_cs.takePicture(new ShotCallback(), shot);
            Answers.getInstance().logRating(new RatingEvent().putContentType("Photo"));
        }
    }

    public void treat_bitmap(Bitmap img) {
        // Marks a scan as in progress and shows the loader before the fragment processes the
        // image.
        openBarcodeFragment(true);
        if (barCodeFragment == null) return;
        barCodeFragment.treat_bitmap(img, this);
    }

    public class ShotCallback implements CameraSource.ShutterCallback {
        @Override
        public void onShutter() {
        }
    }

    /**
     * Picture callback that turns raw capture bytes into a 512-scaled bitmap and hands it to the
     * scanner fragment.
     */
    public class Pict implements CameraSource.PictureCallback {

        private Activity activity = null;

        public void setActivity(Activity a) {
            activity = a;
        }

        @Override
        public void onPictureTaken(byte[] bytes) {
            openBarcodeFragment(true);
            if (barCodeFragment == null) return;
            // The captured bytes are decoded in full; a failed decode returns null and the
            // dimension check below would then throw.
            Bitmap loadedImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // Landscape and square frames (width at least height, e.g. 4000×3000 or 3000×3000) go
            // through ImageTools.rotate; portrait frames are left as they are.
            if (loadedImage.getWidth() >= loadedImage.getHeight()) {
                loadedImage = ImageTools.rotate(loadedImage);
            }

            Log.i(TAG, "onPictureTaken: " + loadedImage.getHeight() + '/' + loadedImage.getWidth());

            // The image is cropped by cropFixBitmap, then scaled by scaleBitmap to SENT_IMAGE_SIZE,
            // before the fragment treats it.
            Bitmap bm = ImageTools.scaleBitmap(ImageTools.cropFixBitmap(getApplicationContext(), loadedImage), BarCodeFragment.SENT_IMAGE_SIZE);
            barCodeFragment.treat_bitmap(bm, activity);
        }
    }


    /**
     * Swaps the content frame's fragment; sld adds the slide-up/slide-down animations and
     * addToBackStack makes Back undo the swap.
     */
    private void openSupportFragment(Fragment fragment, boolean addToBackStack, boolean simple, boolean sld) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (sld) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down,
                    R.anim.slide_in_up, R.anim.slide_out_down);
        }
        fragmentTransaction.replace(R.id.content_frame, fragment);
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }
        // Committing with state loss allowed lets this run after the activity's state is saved, at
        // the cost of the change not being restored later.
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void releaseScanProcessing() {
        scan_processing = false;
    }

    /**
     * sp becomes the new scan_processing value and sets the loader visibility: true shows the
     * loader and blocks new scans, false hides it and accepts them.
     */
    public void openBarcodeFragment(boolean sp) {
        scan_processing = sp;
        // The fragment is created and committed only while the field is null; later calls just
        // resume its live preview.
        if (barCodeFragment == null) {
            barCodeFragment = BarCodeFragment.newInstance();
            openSupportFragment(barCodeFragment, false, false, false);
        }
        barCodeFragment.resumeLive();
        BarCodeFragment.set_loader((sp) ? View.VISIBLE : View.GONE);
    }

    private void openEnrichmentWebViewFragment(ScanBundleResult scanBundleResult) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down,
                R.anim.slide_in_up, R.anim.slide_out_down);
        // Added on top of the scanner instead of replacing it, and put on the back stack, so Back
        // removes the result and shows the live scanner again.
        fragmentTransaction.add(R.id.content_frame, EnrichmentWebViewFragment.newInstance(scanBundleResult.scan.thumbnailUrl, scanBundleResult, true));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void openBarCodeWebViewFragment(String upcCode) {
        // The locale's underscore becomes a hyphen for the language parameter, so "en_US" is sent
        // as "en-US".
        String url = getString(R.string.enrichment_barcode_host) + "/api/enrichment/" + upcCode + "/barcode/" + "?languageCode=" + getResources().getConfiguration().locale.toString().replace("_", "-");
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down,
                R.anim.slide_in_up, R.anim.slide_out_down);
        fragmentTransaction.add(R.id.content_frame, BarCodeWebViewFragment.newInstance(url, true));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void uncheckNavigationView() {
        // Clears every menu check mark, so no drawer entry appears selected when the screen
        // resumes.
        for (int i = 0, l = navigationView.getMenu().size(); i < l; ++i) {
            navigationView.getMenu().getItem(i).setChecked(false);
        }
    }

    /**
     * Returns true only when a deep link was handed to EnrichmentActivity, which tells onCreate
     * not to open the scanner.
     */
    private boolean handleIntent(Intent intent) {
        if (intent != null && intent.getData() != null) {
            Uri data = intent.getData();
            String onprintId = data.getHost();

            // Only hosts containing an underscore (e.g. "ab_12") are treated as an onprint id; any
            // other link returns false and gets the normal scanner.
            if (onprintId.contains("_")) {
                Intent enrichmentIntent = new Intent(this, EnrichmentActivity.class);
                enrichmentIntent.putExtra("extraOnprintId", onprintId);
                enrichmentIntent.putExtra("extraMode", 1);
                startActivity(enrichmentIntent);
                // Google Analytics
                Tracker t = ((EvreNorApplication) getApplication()).getDefaultTracker();
                // Each handled deep link is recorded as an ENRICHMENT/DEEPLINK event in Google
                // Analytics.
                t.send(new HitBuilders.EventBuilder().setCategory("ENRICHMENT").setAction("DEEPLINK").build());
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBarcodeDetected(Barcode barcode) {
        // Detections are dropped while a scan is running or scanning is disabled; the first one
        // accepted blocks the rest until the flag is cleared.
        if (!scan_processing && barcode_activated) {
            BarCodeFragment.set_ui_loader(View.VISIBLE);
            scan_processing = true;
            openBarcodeFragment(true);
            if (barCodeFragment == null) return;
            Log.i(TAG, "onBarcodeDetected: '" + barcode.displayValue + "' interger: " + BarCodeFragment.isInteger(barcode.displayValue));
            // Only values that BarCodeFragment.isInteger accepts are looked up. Any other value
            // clears the flag at once so the next detection can be tried, though the UI loader set
            // above stays visible.
            if (BarCodeFragment.isInteger(barcode.displayValue)) {
                Log.i(TAG, "onBarcodeDetected new value: " + barcode.displayValue);
                Answers.getInstance().logRating(new RatingEvent().putContentType("BarCode").putContentId(barcode.displayValue));

                try {
                    MediaPlayer mp = new MediaPlayer();
                    mp.setOnCompletionListener(MediaPlayer::release);
                    // The confirmation sound plays on the alarm stream, so its loudness follows
                    // the alarm volume, not the media volume.
                    mp.setAudioStreamType(AudioManager.STREAM_ALARM);
                    mp.setDataSource(this, Uri.parse("android.resource://com.evrenor.android/" + R.raw.beep));
                    mp.prepare();
                    mp.start();
                } catch (IOException e) {
                    Log.e(TAG, "onBarcodeDetected: " + e.getMessage());
                }
                // The fragment looks up the value; scan_processing stays set until something later
                // clears it.
                barCodeFragment.read_barcode_value(barcode.displayValue, this);
            } else {
                Log.e(TAG, " error: barcode is not an integer");
                scan_processing = false;
            }
        }
    }

    /*
     *  Stat session manager
     *
     */

    private void init_stats() {
        session_date = new Date();
        session_flashs = 0;
        session_failed = 0;
        session_not_enriched = 0;
    }

    private void record_stats() {
        session_date_diff = getDateDiff();
    }

    private void show_stats() {
        Log.e(TAG, "show_stats: time=" + session_date_diff + "; flashs=" + session_flashs + "; not enriched=" + session_not_enriched + "; failed=" + session_failed + "; first start = " + first_start);
    }

    public void statSessionStart() {
        // A negative count is reset to zero first, so the first start after a bad count still
        // gives 1 and starts a new session.
        if (activityReferences < 0) activityReferences = 0;
        ++activityReferences;
        if (activityReferences == 1) { // 1 at start
            init_stats();
        }
    }

    public void statSessionStop() {
        // A negative count is treated as 1, so this stop drops it to zero and still reports the
        // session.
        if (activityReferences < 0) activityReferences = 1;
        --activityReferences;
        // Only the stop that brings the count to zero reports: start→1 (init), stop→0 (record and
        // send).
        if (activityReferences == 0) {
            record_stats();
            send_event();
        }
    }

    private void send_event() {
        try {
            AmplitudeClient instance = Amplitude.getInstance();
            // Amplitude is initialized on every send, using the ampli string resource as its key
            // and the static instance's application for foreground tracking.
            instance.initialize(getApplicationContext(), getString(R.string.ampli)).enableForegroundTracking(get_ma().getApplication());
            instance.disableLocationListening();
            JSONObject eventProperties = new JSONObject();
            eventProperties.put("time_session", session_date_diff);
            eventProperties.put("flash_number", session_flashs);
            eventProperties.put("not_enriched_number", session_not_enriched);
            eventProperties.put("session_failed", session_failed);
            eventProperties.put("first_start", first_start);
            // Cleared once the first event is built, so later sessions in the same process report
            // first_start as false.
            first_start = false;
            instance.logEvent(getString(R.string.app_name), eventProperties);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

    }

    /**
     * Formats the time since init_stats as minutes and seconds with no zero padding: 125000 ms →
     * 125 s → "2'5''".
     */
    private String getDateDiff() {
        Date date = new Date();
        long diff = date.getTime() - session_date.getTime();
        long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);
        long mins = diffSeconds / 60;
        long secs = diffSeconds % 60;
        return mins + "'" + secs + "''";
    }

}
