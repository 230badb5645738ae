/*
 * Drives MainActivity under Robolectric to check the barcode path from camera frame to product
 * page. A synthetic NV21 frame carrying a barcode is fed to the shadowed camera's preview
 * callback. The tests then wait for a BarCodeWebViewFragment to load product HTML, and check the
 * beep's MediaPlayer, dialogs, and Scan rows in the Cupboard database or on the account's scan
 * service. beepPlayers must run before a scan so the beep's media info is registered and new
 * players are recorded, and the secondary icon switch turns barcode mode on. frame builds the
 * input; page and awaitContent find the page while TestSupport.waitUntil and settle do the
 * waiting.
 */
package com.evrenor.android;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.support.design.widget.NavigationView;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.evrenor.android.activities.MainActivity;
import com.evrenor.android.activities.ScanListActivity;
import com.evrenor.android.db.CupboardDBHelper;
import com.evrenor.android.fragments.BarCodeFragment;
import com.evrenor.android.fragments.BarCodeWebViewFragment;
import com.evrenor.android.managers.AmazonS3Manager;
import com.evrenor.android.models.Scan;
import com.evrenor.android.network.EvreNorClient;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * Issue 4: in barcode mode, a barcode in a camera preview frame opens its product page; issue 13:
 * a signed-in user's barcode scans are saved to the account.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest {

    /**
     * Resource uri of the beep sound, built from R.raw.beep; beepPlayers registers media info
     * under this data source, and the first test compares the player's data source with it.
     */
    private static final String BEEP = "android.resource://com.evrenor.android/" + R.raw.beep;
    /**
     * A 13-digit EAN the server is expected to know; the first test expects its product label to
     * come back from the lookup.
     */
    private static final String KNOWN = "4006381333931";

    @Test
    public void eanSeenByCameraOpensProductPageAndStoresScan() throws Exception {
        MainActivity activity = TestSupport.startFromLauncher();
        TestSupport.leave(activity); // the scanner still detects once the user comes back
        TestSupport.comeBack(activity);
        // The camera returned here is the one whose shadow receives preview frames; it must exist
        // before frame() reads its preview size.
        Camera camera = TestSupport.surfaceCreated(activity);
        // Called before any scan so the beep's player is caught by the create listener.
        List<ShadowMediaPlayer> players = beepPlayers(activity);
        TestSupport.awaitStandIn();
        // Turns barcode mode on; without it a frame is ignored, as the second test shows.
        activity.findViewById(R.id.secondary_icon_switch).performClick();

        // This frame is the only input: decoding, lookup, page, beep and storage all follow from
        // it.
        shadowOf(camera).invokePreviewCallback(frame(camera, KNOWN, BarcodeFormat.EAN_13));

        ShadowWebView.LoadDataWithBaseURL content = awaitContent(activity);
        // The page is loaded with loadDataWithBaseURL, so the lookup url for the code shows up as
        // the base url rather than as a loaded url.
        assertTrue(content.baseUrl, content.baseUrl.startsWith("http://127.0.0.1:8910/api/enrichment/" + KNOWN + "/barcode/"));
        assertTrue(content.data.contains("Point 88 fineliner, orange"));
        View page = page(activity).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.main).getVisibility());
        ImageView logo = page.findViewById(R.id.icon_image);
        ImageView product = page.findViewById(R.id.scan_image);
        TestSupport.waitUntil("brand logo and product image", () -> logo.getDrawable() != null && product.getDrawable() != null);

        // No one is signed in here, so the scan is expected in the local Cupboard table, unlike in
        // the fourth test.
        List<Scan> scans = cupboard().withDatabase(CupboardDBHelper.getConnection(activity)).query(Scan.class).list();
        assertEquals(1, scans.size());
        // The stored id is the code followed by BarCodeWebViewFragment.BD_TAG, not the bare code.
        assertEquals(KNOWN + BarCodeWebViewFragment.BD_TAG, scans.get(0).onPrintId);
        assertEquals("Stabilo", scans.get(0).brandName);
        assertEquals("Point 88 fineliner, orange", scans.get(0).productLabel);
        // thumbnailUrl holds a local file path here; a non-empty file means the product image was
        // saved.
        assertTrue(new File(scans.get(0).thumbnailUrl).length() > 0);

        // One detection, one beep, one player.
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(activity, Uri.parse(BEEP)), players.get(0).getDataSource());
        assertTrue(EnumSet.of(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.END) // released once played
                .contains(players.get(0).getState()));
    }

    @Test
    public void onlyNumericCodesInBarcodeModeAreLookedUpAndUnknownOneIsTold() throws Exception {
        MainActivity activity = TestSupport.startFromLauncher();
        Camera camera = TestSupport.surfaceCreated(activity);
        List<ShadowMediaPlayer> players = beepPlayers(activity);
        TestSupport.awaitStandIn();

        // barcode mode off: nothing
        shadowOf(camera).invokePreviewCallback(frame(camera, KNOWN, BarcodeFormat.EAN_13));
        // settle leaves time for any lookup to start, so the null page below means none did.
        TestSupport.settle(300);
        assertNull(page(activity));

        // a code of letters: ignored
        activity.findViewById(R.id.secondary_icon_switch).performClick();
        // CODE_128 can carry letters; only numeric codes are looked up, so no page opens and no
        // beep plays.
        shadowOf(camera).invokePreviewCallback(frame(camera, "EVRENOR", BarcodeFormat.CODE_128));
        TestSupport.settle(300);
        assertNull(page(activity));
        assertTrue(players.isEmpty());

        // the next detection, a valid EAN-13 the server does not know: page closed, "unknown" dialog
        shadowOf(camera).invokePreviewCallback(frame(camera, "400638133390", BarcodeFormat.EAN_13));
        // The beep is checked right after the frame, before the server has answered, so it plays
        // on detection.
        assertEquals(1, players.size());
        String unknown = activity.getString(R.string.dialog_unknown_title);
        TestSupport.waitUntil("unknown dialog", () -> TestSupport.dialogText().contains(unknown));
        // The page fragment is gone once the server reports the code unknown.
        assertNull(page(activity));
        // Nothing is stored for an unknown code.
        assertTrue(cupboard().withDatabase(CupboardDBHelper.getConnection(activity)).query(Scan.class).list().isEmpty());
    }

    @Test
    public void unreachableServerShowsNetworkDialogAndCloseMenuReturnsToLiveScanner() throws Exception {
        MainActivity activity = TestSupport.startFromLauncher();
        TestSupport.surfaceCreated(activity);
        beepPlayers(activity);
        activity.findViewById(R.id.secondary_icon_switch).performClick();

        // as openBarCodeWebViewFragment adds it, with a host nothing answers on
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.content_frame, BarCodeWebViewFragment.newInstance("http://127.0.0.1:1/api/enrichment/" + KNOWN + "/barcode/", true))
                .addToBackStack(null)
                .commitAllowingStateLoss();
        // The connection fails, so the fragment is expected to remove itself and show the network
        // dialog.
        String network = activity.getString(R.string.dialog_network_title);
        TestSupport.waitUntil("network dialog", () -> TestSupport.dialogText().contains(network));
        assertNull(page(activity));
        // OK closes the network dialog before the second page is opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();

        TestSupport.awaitStandIn();
        // Opened through the activity's own method rather than through a camera frame.
        activity.openBarCodeWebViewFragment("5901234123457");
        assertTrue(awaitContent(activity).data.contains("Rye crackers, 200 g"));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The Close item appears in the toolbar menu only once the page is up, so it is polled for
        // before being invoked.
        TestSupport.waitUntil("Close menu", () -> toolbar.getMenu().findItem(R.id.close) != null);
        toolbar.getMenu().performIdentifierAction(R.id.close, 0);
        TestSupport.settle(100);

        assertNull(page(activity));
        // Closing returns content_frame to BarCodeFragment, the live scanner.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BarCodeFragment);
        // surfaceCreated is called again for the scanner that came back; a frame fed to its camera
        // must open a new page, which shows the scanner is live again.
        Camera camera = TestSupport.surfaceCreated(activity);
        shadowOf(camera).invokePreviewCallback(frame(camera, KNOWN, BarcodeFormat.EAN_13));
        awaitContent(activity); // the page of the next scan, loaded before the test ends
    }

    @Test
    public void signedInUsersBarcodeScansWithAndWithoutPictureGoToTheAccount() throws Exception {
        TestSupport.awaitStandIn();
        // A nanoTime-based address makes a new account on each run, so the account's list starts
        // empty and the count of two below holds.
        TestSupport.signIn("barcode" + System.nanoTime() + "@example.com");
        MainActivity activity = TestSupport.startFromLauncher();
        beepPlayers(activity);
        activity.findViewById(R.id.secondary_icon_switch).performClick();
        // Two codes: per the assertions below, the first gets an uploaded product image and the
        // second gets none.
        for (String code : new String[]{KNOWN, "5901234123457"}) {
            // The camera is fetched again on each round because closing the page brings a scanner
            // back.
            Camera camera = TestSupport.surfaceCreated(activity);
            shadowOf(camera).invokePreviewCallback(frame(camera, code, BarcodeFormat.EAN_13));
            awaitContent(activity);
            ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.close, 0);
            TestSupport.settle(100);
        }

        List<Scan> sent = new ArrayList<>();
        // Uploads run in the background, so the account's list is polled; sent is cleared on each
        // try so repeated answers do not pile up.
        TestSupport.waitUntil("both scans on the account", () -> {
            sent.clear();
            sent.addAll(EvreNorClient.getInstance().getScanService().list().toBlocking().single());
            return sent.size() == 2;
        });
        // Sorted by onPrintId so the entries can be told apart by position: the id starting with 4
        // sorts before the one starting with 5.
        sent.sort((first, second) -> first.onPrintId.compareTo(second.onPrintId));
        assertEquals(KNOWN + BarCodeWebViewFragment.BD_TAG, sent.get(0).onPrintId);
        assertTrue(sent.get(0).thumbnailUrl, sent.get(0).thumbnailUrl.startsWith(AmazonS3Manager.getInstance().getUsersDataUrl()));
        // The uploaded thumbnail must be fetchable from the users-data url.
        assertEquals(200, ((HttpURLConnection) new URL(sent.get(0).thumbnailUrl).openConnection()).getResponseCode());
        // The scan without a product picture gets the bundled barcode asset as its thumbnail.
        assertEquals("/android_asset/barcode.png", sent.get(1).thumbnailUrl);
        // When a user is signed in, scans go to the account and the local table stays empty.
        assertTrue(cupboard().withDatabase(CupboardDBHelper.getConnection(activity)).query(Scan.class).list().isEmpty());

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_item_scans, 0);
        // The nav item starts ScanListActivity; the started intent is built into a real activity
        // so its list can be checked.
        ScanListActivity list = Robolectric.buildActivity(ScanListActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView rows = list.findViewById(R.id.scans_recycler);
        // The list loads in the background, so its adapter count is polled.
        TestSupport.waitUntil("My scans lists both", () -> rows.getAdapter().getItemCount() == 2);
    }

    /** An NV21 preview frame of the camera's preview size, the barcode painted dark on white in its Y plane. */
    private static byte[] frame(Camera camera, String contents, BarcodeFormat format) throws Exception {
        // The frame must match the preview size the app decodes with.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full-size Y plane followed by interleaved chroma at a quarter of the size,
        // hence width*height*3/2 bytes; for 640x480 that is 307200 Y bytes plus 153600 chroma
        // bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Y plane filled with 0xFF, white.
        Arrays.fill(nv21, 0, size.width * size.height, (byte) 0xFF);
        // Chroma 0x80 is neutral, so the frame stays greyscale.
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 0x80);
        // Asks for a barcode three quarters of the width and a third of the height, leaving a
        // white margin around it.
        BitMatrix bars = new MultiFormatWriter().encode(contents, format, size.width * 3 / 4, size.height / 3);
        // Centres the code: for a width of 640 and bars exactly 480 wide, left is (640-480)/2 =
        // 80.
        int left = (size.width - bars.getWidth()) / 2;
        int top = (size.height - bars.getHeight()) / 2;
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, y)) {
                    // Only the Y plane is written, row-major, at row times width plus column; each
                    // set module becomes black (0).
                    nv21[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        return nv21;
    }

    /** Lets the beep be played, and collects the media players made from now on. */
    private static List<ShadowMediaPlayer> beepPlayers(MainActivity activity) {
        // ShadowMediaPlayer needs media info for a data source before it can prepare it; here the
        // duration is 300 ms and the preparation delay 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(BEEP)), new ShadowMediaPlayer.MediaInfo(300, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player created after this call is added to the returned list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    /**
     * Returns the first added BarCodeWebViewFragment, or null when none is added, which the tests
     * read as the page being closed.
     */
    private static BarCodeWebViewFragment page(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BarCodeWebViewFragment && fragment.isAdded()) {
                return (BarCodeWebViewFragment) fragment;
            }
        }
        return null;
    }

    /**
     * Polls until a page is added, has a view, and its WebView has received content, then returns
     * that last load; page() is looked up afresh each time because the fragment can be replaced.
     */
    private static ShadowWebView.LoadDataWithBaseURL awaitContent(MainActivity activity) {
        TestSupport.waitUntil("product page content", () -> page(activity) != null && page(activity).getView() != null
                && shadowOf((WebView) page(activity).getView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL() != null);
        return shadowOf((WebView) page(activity).getView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL();
    }
}
