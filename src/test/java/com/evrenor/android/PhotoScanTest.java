/*
 * Robolectric tests of recognising packs from pictures. A camera shadow keeps the JPEG callback
 * from takePicture, so shoot can hand it a rotated JPEG of a chosen bitmap, as a back camera
 * would. The import path registers a fake media store that resolves one image id to a file path,
 * then feeds the picker's result to ImportActivity. Each test then waits for the enrichment page
 * in content_frame, or for the scan-error dialog, and checks the local database, the server's scan
 * list or the session counters.
 */
package com.evrenor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.evrenor.android.activities.ImportActivity;
import com.evrenor.android.activities.MainActivity;
import com.evrenor.android.db.CupboardDBHelper;
import com.evrenor.android.fragments.BarCodeFragment;
import com.evrenor.android.fragments.EnrichmentWebViewFragment;
import com.evrenor.android.managers.AmazonS3Manager;
import com.evrenor.android.models.Scan;
import com.evrenor.android.network.EvreNorClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 5: a photo of a packaging (main button, photo mode) or an imported picture (drawer "Import")
 * is recognised by the stand-in and opens its enrichment page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoScanTest.ShutterCamera.class)
public class PhotoScanTest {

    /**
     * Folder of the pack pictures that the test server also knows.
     */
    private static final String FILES = "stubs/server/data/files/";

    /** Robolectric's camera hands the JPEG callback an empty array at once; this one keeps it, as a device would until the shot is ready. */
    @Implements(Camera.class)
    public static class ShutterCamera extends ShadowCamera {
        /**
         * Static, because the shadow instance cannot be reached from the test; shoot clears it
         * before each shot and then calls it.
         */
        static Camera.PictureCallback jpeg;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The shutter callback fires at once, but the JPEG callback is only stored, never
            // called here.
            if (shutter != null) {
                shutter.onShutter();
            }
            ShutterCamera.jpeg = jpeg;
        }
    }

    /** The media store of the device, answering the DATA column of one picture. */
    public static class MediaStoreProvider extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A single DATA column; only the media id 42 gets a row, with the path set by the
            // test, so any other uri gives an empty cursor.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            if (uri.equals(Uri.parse("content://media/external/images/media/42"))) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void photoOfPersonalisablePackOpensItsEnrichmentAndIsStoredLocally() throws Exception {
        TestSupport.awaitStandIn();
        // A photo of pack pk1001 should be recognised and open its enrichment page.
        MainActivity activity = shoot(BitmapFactory.decodeFile(FILES + "pk1001.png"));

        EnrichmentWebViewFragment page = awaitEnrichment(activity);
        WebView webView = page.getView().findViewById(R.id.webview);
        // The page is loaded as data with the enrichment show path of pk1001 as its base URL.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl.startsWith("http://127.0.0.1:8910/api/enrichment/pk1001/show"));
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Maison Verte"));
        View edit = page.getView().findViewById(R.id.edit_image);
        assertEquals(View.VISIBLE, edit.getVisibility());
        // A personalisable pack shows its edit banner, drawn from the bandeau_perso resource.
        assertEquals(R.drawable.bandeau_perso, shadowOf(((ImageView) edit).getDrawable()).getCreatedFromResId());

        List<Scan> stored = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(activity)).query(Scan.class).list();
        assertEquals(1, stored.size());
        assertEquals("pk1001", stored.get(0).onPrintId);
        // Without a signed-in user the scan is stored locally, with the thumbnail saved as a real
        // file.
        assertTrue(new File(stored.get(0).thumbnailUrl).isFile());
    }

    @Test
    public void importedPictureOfSignedInUserOpensItsEnrichmentAndIsSentToTheServer() throws Exception {
        TestSupport.awaitStandIn();
        // A unique address, so the account is new and its scan list starts empty.
        TestSupport.signIn("import" + System.nanoTime() + "@example.com");
        MainActivity activity = TestSupport.startFromLauncher();
        TestSupport.surfaceCreated(activity);

        // Copies the pack picture into the public pictures folder and lets the fake media store
        // answer its path.
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "IMG_2002.png");
        picture.getParentFile().mkdirs();
        Files.copy(new File(FILES + "pk2002.png").toPath(), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        MediaStoreProvider.path = picture.getPath();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

        ImportActivity importer = openImport(activity, true);
        ShadowActivity.IntentForResult chooser = shadowOf(importer).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The picker answers with a documents uri whose id part is 42, which the import should map
        // to the media store entry that resolves to the copied file.
        shadowOf(importer).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image:42")));
        // Import finishes right after the pick and leaves recognition to the main activity when it
        // comes back.
        assertTrue(importer.isFinishing());
        TestSupport.comeBack(activity);

        EnrichmentWebViewFragment page = awaitEnrichment(activity);
        WebView webView = page.getView().findViewById(R.id.webview);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Brasserie du Nord"));
        // This pack has no edit banner, so the banner is hidden.
        assertEquals(View.GONE, page.getView().findViewById(R.id.edit_image).getVisibility());

        // Reads the signed-in user's scans from the server; exactly one means the import was sent
        // once.
        List<Scan> sent = EvreNorClient.getInstance().getScanService().list().toBlocking().single();
        assertEquals(1, sent.size());
        Scan scan = sent.get(0);
        assertEquals("pk2002", scan.onPrintId);
        // The thumbnail was uploaded to the users' data URL, and fetching it answers 200, so the
        // upload really holds the file.
        assertTrue(scan.thumbnailUrl.startsWith(AmazonS3Manager.getInstance().getUsersDataUrl()));
        assertEquals(200, ((HttpURLConnection) new URL(scan.thumbnailUrl).openConnection()).getResponseCode());
    }

    @Test
    public void blankPhotoShowsScanErrorTutorialAndCountsTheFailure() throws Exception {
        TestSupport.awaitStandIn();
        Bitmap blank = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        // A fully white frame gives the recognition nothing to find.
        blank.eraseColor(0xFFFFFFFF);
        MainActivity activity = shoot(blank);

        TestSupport.waitUntil("scan-error dialog", () -> TestSupport.dialogText().contains(activity.getString(R.string.dialog_scan_nrs_title)));
        assertEquals(1, MainActivity.session_failed);
        // A single failed photo counts once as a failure and once as not enriched, and no flash
        // was used.
        assertEquals(1, MainActivity.session_not_enriched);
        assertEquals(0, MainActivity.session_flashs);
    }

    @Test
    public void cancelledPickOrRefusedPermissionLeavesImport() throws Exception {
        MainActivity activity = TestSupport.startFromLauncher();

        ImportActivity refused = openImport(activity, false);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
        // Answering the request with a denial should show the storage error toast and finish the
        // import.
        refused.onRequestPermissionsResult(ImportActivity.PICK_IMAGE, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.error_external_storage), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
        TestSupport.comeBack(activity);

        ImportActivity cancelled = openImport(activity, true);
        ShadowActivity.IntentForResult chooser = shadowOf(cancelled).getNextStartedActivityForResult();
        // A cancelled pick with no data intent also finishes the import, and the scanner stays in
        // content_frame.
        shadowOf(cancelled).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        TestSupport.comeBack(activity);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BarCodeFragment);
    }

    /** Starts the app, takes a photo with the main button and lets the camera deliver the picture as a sensor-oriented JPEG. */
    private static MainActivity shoot(Bitmap scene) throws Exception {
        MainActivity activity = TestSupport.startFromLauncher();
        Camera camera = TestSupport.surfaceCreated(activity);
        // Cleared so that the assertion below proves this click called takePicture.
        ShutterCamera.jpeg = null;
        activity.findViewById(R.id.main_action).performClick();
        assertTrue("takePicture was not called", ShutterCamera.jpeg != null);
        // the back camera's sensor lies at 90 degrees: the JPEG holds the upright scene turned counterclockwise
        int w = scene.getWidth();
        int h = scene.getHeight();
        int[] upright = new int[w * h];
        int[] sensor = new int[w * h];
        scene.getPixels(upright, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Upright pixel (x, y) goes to row w - 1 - x, column y of an h-wide frame; with w
                // 600 and h 800 the top-left corner lands at row 599, column 0, bottom-left, which
                // is a counterclockwise turn.
                sensor[(w - 1 - x) * h + y] = upright[y * w + x];
            }
        }
        // The turned frame swaps the sides: h wide and w high.
        Bitmap frame = Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);
        frame.setPixels(sensor, 0, h, 0, 0, h, w);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Delivers the JPEG through the stored callback, as the camera would once the shot is
        // ready.
        ShutterCamera.jpeg.onPictureTaken(jpeg.toByteArray(), camera);
        return activity;
    }

    /** The drawer's "Import" entry, then the ImportActivity it starts over the scanner, with or without the storage permission. */
    private static ImportActivity openImport(MainActivity activity, boolean storageAllowed) throws Exception {
        // The permission is set before the drawer entry is used, so ImportActivity sees it during
        // its setup.
        if (storageAllowed) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_item_import, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImportActivity.class.getName(), intent.getComponent().getClassName());
        // The scanner is left, as ImportActivity covers it; tests call comeBack when the import
        // ends.
        TestSupport.leave(activity);
        return Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
    }

    private static EnrichmentWebViewFragment awaitEnrichment(MainActivity activity) {
        // Waits until content_frame holds the enrichment fragment and its web view has loaded
        // data, since the fragment can appear before the page does.
        TestSupport.waitUntil("enrichment page", () -> {
            Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            return top instanceof EnrichmentWebViewFragment
                    && shadowOf((WebView) top.getView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL() != null;
        });
        return (EnrichmentWebViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
