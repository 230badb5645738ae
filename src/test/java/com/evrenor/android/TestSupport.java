package com.evrenor.android;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrenor.android.activities.MainActivity;
import com.evrenor.android.db.CupboardDBHelper;
import com.evrenor.android.dialogs.BcErrorDialog;
import com.evrenor.android.dialogs.EvreNorDialog;
import com.evrenor.android.dialogs.TutoDialog;
import com.evrenor.android.fragments.BarCodeFragment;
import com.evrenor.android.models.User;
import com.evrenor.android.network.EvreNorClient;
import com.evrenor.android.utils.Preferences;
import com.evrenor.android.views.camera_barcode.CameraSourcePreview;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * What the job tests share: starting the app as Android does, the device's camera, waiting for
 * the stand-in servers and for work that ends on the main looper.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Runs the main looper, its clock moving with real time, until the condition holds; background
     * threads and servers answer meanwhile.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            sleep(25);
        }
    }

    /** Lets pending work run for a while, for checks that something does not happen. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            sleep(25);
        }
    }

    /** Opens a page and goes Back before its download answers: the answer comes once the page has slid out. */
    public static void backBeforeTheAnswer(MainActivity activity, Runnable openPage) {
        CountDownLatch answer = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        openPage.run();
        settle(100);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        answer.countDown();
        settle(1000);
    }

    /** The stand-in servers start beside the tests: wait until they answer. */
    public static void awaitStandIn() {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8910/ping").openConnection();
                if (connection.getResponseCode() == 200) {
                    return;
                }
            } catch (Exception e) {
                // not up yet
            }
            sleep(200);
        }
        throw new AssertionError("stand-in server not reachable");
    }

    /** The app keeps state in statics that outlive one Robolectric test: start each test clean. */
    public static void resetStatics() {
        setStatic(CupboardDBHelper.class, "database", null);
        setStatic(BcErrorDialog.class, "dialogShown", false);
        setStatic(EvreNorDialog.class, "dialogShown", false);
        setStatic(TutoDialog.class, "dialogShown", false);
        setStatic(MainActivity.class, "activityReferences", 0);
        setStatic(MainActivity.class, "barcode_activated", false);
        setStatic(BarCodeFragment.class, "bc_mode", false);
        setStatic(BarCodeFragment.class, "loader_on", false);
        setStatic(Picasso.class, "singleton", null);
        ShadowCamera.clearCameraInfo();
    }

    /** Makes a new account on the app API and stores it as the app does after a login. */
    public static void signIn(String email) {
        String token = EvreNorClient.getInstance().getUserService()
                .create(new User(email, "secret12", null, null)).toBlocking().first().authToken;
        Preferences.from(RuntimeEnvironment.getApplication()).setUser(email, token, true);
    }

    /** Starts the app from its launcher entry, with the camera permission held and a back camera. */
    public static MainActivity startFromLauncher() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return startWithCamera();
    }

    /** Starts the app from its launcher entry, with a back camera and the camera permission as it is. */
    public static MainActivity startWithCamera() throws Exception {
        resetStatics();
        Application app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Another screen (or the permission prompt) comes over the activity: Android pauses and stops it, and it stays beneath. */
    public static void leave(Activity activity) throws Exception {
        controller(activity).pause().stop();
        assertFalse(activity + " finished when covered", activity.isFinishing());
    }

    /** The screen over the activity is gone: Android restarts and resumes the same activity. */
    public static void comeBack(Activity activity) throws Exception {
        controller(activity).restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<?> controller(Activity activity) throws Exception {
        return (ActivityController<?>) getField(ShadowActivity.class, "controller", shadowOf(activity));
    }

    /** The preview's surface comes up as on a device, which opens the camera; returns it. */
    public static Camera surfaceCreated(Activity activity) throws Exception {
        CameraSourcePreview preview = activity.findViewById(R.id.preview);
        SurfaceView surfaceView = (SurfaceView) preview.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Object source = getField(BarCodeFragment.class, "mBCCameraSource",
                ((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame));
        return (Camera) getField(source.getClass(), "camera", source);
    }

    /** The text of the dialog shown last, or "" when none is showing. */
    public static String dialogText() {
        if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) {
            return "";
        }
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The texts of the visible text views under a view, one per line. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            builder.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                builder.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return builder.toString();
    }

    public static Object getField(Class<?> type, String name, Object target) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
