/*
 * Two Robolectric start-up tests. The first opens the launcher activity with its scanner, prints a
 * text picture of the toolbar, the drawer entries and the scanner controls, and then checks them.
 * The second follows the camera permission: it is denied at first, so the scanner has no camera
 * source, a rationale toast appears when the user comes back after refusing, and after the
 * permission is granted the same MainActivity instance starts a running preview.
 */
package com.evrenor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.evrenor.android.activities.MainActivity;
import com.evrenor.android.fragments.BarCodeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Android creates EvreNorApplication, then the launcher activity with its scanner.
 * Run alone (README) it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsDrawerAndScanner() throws Exception {
        // Robolectric builds the manifest's application class before any test code runs.
        assertTrue(RuntimeEnvironment.getApplication() instanceof EvreNorApplication);
        MainActivity activity = TestSupport.startFromLauncher();
        // Creating the preview surface is what opens the scanner's camera source.
        TestSupport.surfaceCreated(activity);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        StringBuilder screen = new StringBuilder("Screen of " + activity.getClass().getSimpleName() + "\n");
        screen.append("toolbar: navigation button ").append(toolbar.getNavigationContentDescription()).append('\n');
        for (int i = 0; i < drawer.size(); i++) {
            screen.append("drawer entry: ").append(drawer.getItem(i).getTitle()).append('\n');
        }
        BarCodeFragment scanner = (BarCodeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The scanner's main controls: each is printed by resource name, with its visibility and
        // content description.
        for (int id : new int[]{R.id.main_action, R.id.secondary_icon_switch, R.id.info, R.id.preview}) {
            View control = scanner.getView().findViewById(id);
            screen.append("scanner control: ").append(activity.getResources().getResourceEntryName(id))
                    .append(control.getVisibility() == View.VISIBLE ? " (visible) " : " (hidden) ")
                    .append(control.getContentDescription() == null ? "" : control.getContentDescription()).append('\n');
        }
        System.out.println(screen);

        // The drawer holds six entries.
        assertEquals(6, drawer.size());
        assertEquals(View.VISIBLE, scanner.getView().findViewById(R.id.main_action).getVisibility());
        assertTrue(scanner.getmBCCameraSource() != null);
    }

    @Test
    public void firstLaunchAsksForTheCameraAndTheSameScannerGoesLiveOnceAllowed() throws Exception {
        // The camera is denied before start, so the first launch must ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MainActivity activity = TestSupport.startWithCamera();
        BarCodeFragment scanner = (BarCodeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // No camera source is made while the permission is missing.
        assertNull(scanner.getmBCCameraSource());

        TestSupport.leave(activity); // the prompt comes over the scanner, and the user refuses
        // When Android reports that a rationale should be shown, coming back shows the rationale
        // toast instead of asking again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        TestSupport.comeBack(activity);
        assertEquals(activity.getString(R.string.camera_permission_rationale), ShadowToast.getTextOfLatestToast());

        TestSupport.leave(activity); // the user allows the camera in the settings
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TestSupport.comeBack(activity);

        // The scanner does not restart into a new activity: the static accessor still returns the
        // first instance.
        assertSame(activity, MainActivity.get_ma());
        assertTrue("the preview runs", shadowOf(TestSupport.surfaceCreated(activity)).isPreviewing());
    }
}
