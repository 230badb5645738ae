/*
 * Robolectric tests that drive the app through its navigation drawer and check what each screen
 * shows. Each test starts MainActivity through TestSupport, and the open helper takes the intent
 * that a drawer entry starts and builds the target activity from it. Local scans are written to
 * the database with Utility.add_scan, while the scans of a signed-in user are posted over HTTP to
 * the local test server before sign-in. The rows helper forces a layout on each poll so that the
 * RecyclerView creates its child views before any row is read. The session test reads the
 * analytics events that the app writes to the Robolectric log.
 */
package com.evrenor.android;

import static com.evrenor.android.TestSupport.texts;
import static com.evrenor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.evrenor.android.activities.EulaActivity;
import com.evrenor.android.activities.MainActivity;
import com.evrenor.android.activities.ScanListActivity;
import com.evrenor.android.activities.TutorialActivity;
import com.evrenor.android.adapters.ScansListAdapter;
import com.evrenor.android.db.CupboardDBHelper;
import com.evrenor.android.fragments.BarCodeFragment;
import com.evrenor.android.fragments.BarCodeWebViewFragment;
import com.evrenor.android.models.Scan;
import com.evrenor.android.network.EvreNorClient;
import com.evrenor.android.utils.Preferences;
import com.evrenor.android.utils.Utility;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import nl.qbusict.cupboard.CupboardFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Issue 8: the scan history and enrichments lists (with the replay of a barcode scan), the
 * tutorial, the EULA and the session stats sent when the scanner leaves the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * One day in milliseconds; the long literal makes daysAgo * DAY in scan a long product.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * A single reference instant for the test instance: every creationDate and scanDate is an
     * offset from it, so the expected date strings come from the same values the rows show.
     */
    private final long now = System.currentTimeMillis();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void dropPicasso() throws Exception { // its singleton keeps the threads of the test that made it
        // Picasso keeps its instance in a private static field; clearing it makes the next Picasso
        // use build a fresh instance for this test.
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        // The field is static, so set ignores the null target and stores null in it.
        picasso.set(null, null);
    }

    @Test
    public void scansListLocalHistoryNewestFirstAndReplaysABarcodeScan() throws Exception {
        MainActivity main = TestSupport.startFromLauncher();
        // The saved bitmap's returned path becomes the scan's thumbnailUrl, so this row's picture
        // is loaded from internal storage.
        Scan sent = scan("pk1001_4f2a", "Maison Verte", 2, Utility.saveBitmapToInternalStorage(app,
                BitmapFactory.decodeFile("stubs/server/data/files/pk1001.png")));
        sent.isEnrichment = true;
        sent.receiverName = "Anna";
        sent.scanDate = new Date(now - DAY);
        // The id ends with BarCodeWebViewFragment.BD_TAG, so this scan is a barcode scan whose
        // thumbnail comes from an asset path.
        Scan barcode = scan("4006381333931" + BarCodeWebViewFragment.BD_TAG, "Stabilo", 1, "/android_asset/barcode.png");
        Utility.add_scan(sent);
        Utility.add_scan(barcode);

        ScanListActivity list = open(main, R.id.nav_item_scans, ScanListActivity.class);
        // Leaving the main activity mirrors a device, where the opened list covers it.
        TestSupport.leave(main); // covered by the list, as on a device
        // The barcode scan was created 1 day ago and the pack 2 days ago, so newest first puts the
        // barcode at row 0 and the pack at row 1.
        List<View> rows = rows(list, 2);
        assertEquals(app.getString(R.string.title_scans), title(list));
        assertEquals("Stabilo\nStabilo product\n" + date(barcode.creationDate) + "\n", texts(rows.get(0)));
        // An enrichment row adds the opened-by label, the receiver and the scan date after the
        // brand, label and creation date; texts ends each text with a newline.
        assertEquals("Maison Verte\nMaison Verte product\n" + date(sent.creationDate) + "\n"
                + app.getString(R.string.opened_by) + "\nAnna\n" + date(sent.scanDate) + "\n", texts(rows.get(1)));
        waitUntil("both thumbnails", () -> thumbnail(rows.get(0)) && thumbnail(rows.get(1)));
        // the row is bound again, as when recycled, for a pack opened by an unnamed receiver and without picture
        RecyclerView recycler = list.findViewById(R.id.scans_recycler);
        // Reaches the adapter's private scanList by reflection and changes element 1 in place, so
        // the next bind reads the changed scan.
        Scan unnamed = ((List<Scan>) TestSupport.getField(ScansListAdapter.class, "scanList", recycler.getAdapter())).get(1);
        unnamed.receiverName = null;
        unnamed.thumbnailUrl = null;
        // Binding the existing holder again reuses the same row view, as recycling would, so the
        // check covers stale text or images being reset.
        recycler.getAdapter().onBindViewHolder(recycler.getChildViewHolder(rows.get(1)), 1);
        assertTrue(texts(rows.get(1)).contains(app.getString(R.string.receiver_unknown)));
        assertFalse(thumbnail(rows.get(1)));

        // Clicking the barcode row replaces the list's content_frame with a BarCodeWebViewFragment
        // that replays the scan.
        rows.get(0).performClick();
        // Both conditions are polled, because the fragment can be attached before its web view has
        // loaded the page.
        waitUntil("the replayed page", () -> replay(list) != null && replay(list).getLastLoadDataWithBaseURL() != null);
        String page = replay(list).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Point 88 fineliner, orange") && page.contains("EAN 4006381333931"));

        // The toolbar's close action should start a new list and finish this one instead of just
        // popping the replay.
        assertTrue(((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.close, 0));
        TestSupport.settle(200);
        Intent back = shadowOf(list).getNextStartedActivity();
        assertEquals(ScanListActivity.class.getName(), back.getComponent().getClassName());
        assertTrue("the list under the replay is closed, not left behind", list.isFinishing());
        // The new list, built from the started intent, still shows both rows, and the database
        // check below shows that closing the replay removes no scan.
        assertEquals(2, rows(Robolectric.buildActivity(ScanListActivity.class, back).setup().get(), 2).size());
        assertEquals(2, CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(app)).query(Scan.class).list().size());
    }

    @Test
    public void signedInUserSeesTheScansOfTheAppApi() throws Exception {
        TestSupport.awaitStandIn();
        // nanoTime makes the address unique, so repeated runs never register an existing user.
        String email = "history" + System.nanoTime() + "@example.com";
        // Creating a user answers JSON with an authToken, which the scan posts and the sign-in
        // below reuse.
        String token = JsonParser.parseString(post("users", null, "{\"email\":\"" + email + "\",\"password\":\"secret1\"}"))
                .getAsJsonObject().get("authToken").getAsString();
        // The client's own date format lets the server parse creationDate exactly as it parses the
        // app's own requests.
        Gson gson = new GsonBuilder().setDateFormat(EvreNorClient.DATE_FORMAT).create();
        // Posted 3 days old, against 1 day for the next scan, so the server list should put the
        // next one first.
        post("scans", token, gson.toJson(scan("pk2002_77aa", "Brasserie du Nord", 3, "http://127.0.0.1:8910/files/pk2002.png")));
        post("scans", token, gson.toJson(scan("pk1001_88bb", "Maison Verte", 1, "http://127.0.0.1:8910/files/pk1001.png")));
        // Stores the user and token in the preferences, so the list opened next asks the server
        // instead of the local database.
        Preferences.from(app).setUser(email, token, true);

        List<View> rows = rows(open(TestSupport.startFromLauncher(), R.id.nav_item_scans, ScanListActivity.class), 2);
        assertTrue(texts(rows.get(0)).startsWith("Maison Verte\n"));
        assertTrue(texts(rows.get(1)).startsWith("Brasserie du Nord\n"));
        // These thumbnails are loaded from their HTTP URLs, so the wait also covers the network
        // fetch.
        waitUntil("both thumbnails from their URLs", () -> thumbnail(rows.get(0)) && thumbnail(rows.get(1)));
    }

    @Test
    public void enrichmentsListOnlySentPacksAndAnEmptyListSaysSo() throws Exception {
        MainActivity main = TestSupport.startFromLauncher();
        ScanListActivity empty = open(main, R.id.nav_item_scans, ScanListActivity.class);
        // With no scan stored, the list hides the recycler and shows empty_text; the wait covers
        // the asynchronous load.
        waitUntil("the empty list", () -> empty.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.empty_scans) + "\n", texts(empty.findViewById(R.id.empty_text)));

        Scan sent = scan("pk1001_9c3d", "Maison Verte", 1, null);
        sent.isEnrichment = true;
        Utility.add_scan(sent);
        // A barcode scan without isEnrichment, which the enrichments list must leave out.
        Utility.add_scan(scan("4006381333931" + BarCodeWebViewFragment.BD_TAG, "Stabilo", 0, null));
        ScanListActivity enrichments = open(main, R.id.nav_item_enrichments, ScanListActivity.class);
        // Exactly one row, because only the scan marked isEnrichment belongs in the enrichments
        // list.
        List<View> rows = rows(enrichments, 1);
        assertEquals(app.getString(R.string.title_enrichments), title(enrichments));
        assertTrue(texts(rows.get(0)).startsWith("Maison Verte\n"));
    }

    @Test
    public void tutorialPagesThroughItsScreensAndTheScannerInfoReturnsToTheLiveScanner() throws Exception {
        MainActivity main = TestSupport.startFromLauncher();
        Camera camera = TestSupport.surfaceCreated(main);
        TutorialActivity tutorial = open(main, R.id.nav_item_tutorial, TutorialActivity.class);
        ViewPager pager = tutorial.findViewById(R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        int[] titles = {R.string.tutorial1_title, R.string.tutorial2_title, R.string.tutorial3_title, R.string.tutorial4_title};
        for (int page = 0; page < titles.length; page++) {
            // Jumping without smooth scrolling, then laying out at once, puts the page at its
            // final scroll offset at once.
            pager.setCurrentItem(page, false);
            layout(pager);
            String shown = "";
            for (int i = 0; i < pager.getChildCount(); i++) {
                // ViewPager keeps neighbouring pages as children too, so only the child whose left
                // edge equals scrollX is the visible one; for example page 2 sits at left 960 when
                // scrollX is 960 with a width of 480.
                shown += pager.getChildAt(i).getLeft() == pager.getScrollX() ? texts(pager.getChildAt(i)) : "";
            }
            assertTrue("page " + page + ": " + shown, shown.startsWith(app.getString(titles[page]) + "\n"));
        }

        BarCodeFragment scanner = (BarCodeFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The info button opens a dialog over the live scanner, and its OK button should give the
        // scanner back.
        scanner.getView().findViewById(R.id.info).performClick();
        assertTrue(TestSupport.dialogText().contains(app.getString(R.string.tuto_title)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ok_button).performClick();
        TestSupport.settle(100);
        assertFalse(dialog.isShowing());
        // After the dialog is dismissed, the progress bar is gone and the camera preview is
        // running again, so the scanner did not stay paused.
        assertEquals(View.GONE, scanner.getView().findViewById(R.id.loading_progress).getVisibility());
        assertTrue("the preview runs", shadowOf(camera).isPreviewing());
    }

    @Test
    public void eulaShowsTheLicenceText() throws Exception {
        EulaActivity eula = open(TestSupport.startFromLauncher(), R.id.nav_item_eula, EulaActivity.class);
        assertTrue(texts(eula.findViewById(R.id.eula_text)).startsWith("EvreNor terms of use"));
        assertEquals(app.getString(R.string.title_eula), title(eula));
    }

    @Test
    public void leavingTheScannerSendsOneSessionEventWithItsCounters() throws Exception {
        TestSupport.awaitStandIn();
        MainActivity main = TestSupport.startFromLauncher();
        TestSupport.surfaceCreated(main);
        // the camera delivers a photo of nothing the recognition knows
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A plain 480 by 640 frame compressed to JPEG, which the recognition does not match.
        Bitmap.createBitmap(480, 640, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Pict is an inner class, so it is created on the activity and then bound to it before the
        // picture is delivered directly.
        MainActivity.Pict shot = main.new Pict();
        shot.setActivity(main);
        shot.onPictureTaken(jpeg.toByteArray());
        waitUntil("the unknown pack dialog", () -> TestSupport.dialogText().contains(app.getString(R.string.dialog_scan_nrs_title)));
        // Nothing is sent while the scanner stays on screen; the event comes only on leaving.
        assertEquals(0, events().size());

        TestSupport.leave(main);
        List<String> events = events();
        assertEquals(events.toString(), 1, events.size());
        // Each event message carries a prefix before its JSON, so parsing starts at the first
        // brace.
        JSONObject stats = new JSONObject(events.get(0).substring(events.get(0).indexOf('{')));
        // The session length is minutes and seconds written with one and two apostrophes.
        assertTrue(stats.getString("time_session"), stats.getString("time_session").matches("\\d+'\\d+''"));
        assertEquals(0, stats.getInt("flash_number"));
        assertEquals(1, stats.getInt("session_failed"));
        // The single unrecognised photo counts once as a failed scan and once as a pack that was
        // not enriched.
        assertEquals(1, stats.getInt("not_enriched_number"));
        assertTrue("the first session after install", stats.getBoolean("first_start"));

        // a later start of the same install: the application is created again, its preferences kept
        ((EvreNorApplication) app).onCreate();
        TestSupport.leave(TestSupport.startFromLauncher());
        events = events();
        assertEquals(events.toString(), 2, events.size());
        // The second event belongs to the second launch and must carry first_start false.
        assertFalse(new JSONObject(events.get(1).substring(events.get(1).indexOf('{'))).getBoolean("first_start"));
    }

    /**
     * Builds an unsaved Scan whose label is the brand plus " product" and whose creationDate is
     * daysAgo days before now.
     */
    private Scan scan(String onPrintId, String brand, int daysAgo, String thumbnail) {
        Scan scan = new Scan();
        scan.onPrintId = onPrintId;
        scan.brandName = brand;
        scan.productLabel = brand + " product";
        scan.creationDate = new Date(now - daysAgo * DAY);
        scan.thumbnailUrl = thumbnail;
        return scan;
    }

    /**
     * Opens a drawer entry, checks that it started the expected activity, and builds that activity
     * through its full setup from the same intent, as Robolectric does not start it by itself.
     */
    private static <T extends Activity> T open(MainActivity main, int item, Class<T> type) {
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static List<View> rows(ScanListActivity list, int count) {
        RecyclerView recycler = list.findViewById(R.id.scans_recycler);
        // Each poll measures and lays out the recycler again so that rows get created; the check
        // needs both the adapter count and the child views to equal count.
        waitUntil(count + " rows", () -> layout(recycler).getAdapter().getItemCount() == count && recycler.getChildCount() == count);
        return IntStream.range(0, count).mapToObj(recycler::getChildAt).collect(Collectors.toList());
    }

    /** Lays the view out on a phone-sized screen now, as the next frame would. */
    private static <V extends View> V layout(V view) {
        // Exact 480 by 800 specs, so the result does not depend on the view's own layout
        // parameters.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view;
    }

    private static boolean thumbnail(View row) {
        // A drawable on the packaging image means the thumbnail load has finished.
        return ((ImageView) row.findViewById(R.id.packaging_image)).getDrawable() != null;
    }

    /** The web view of the replay shown over the list, or null. */
    private static ShadowWebView replay(ScanListActivity list) {
        Fragment replay = list.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Null while the list itself, not the replay fragment, fills content_frame.
        return replay instanceof BarCodeWebViewFragment ? shadowOf((WebView) replay.getView().findViewById(R.id.webview)) : null;
    }

    private static String date(Date date) {
        // The default locale is used, as the expected strings must match the rows as the device
        // would format them.
        return new SimpleDateFormat("dd-MM-yy / HH:mm", Locale.getDefault()).format(date);
    }

    private static List<String> events() {
        // Only messages starting with logEvent count, so other logs under the same tag are
        // ignored.
        return ShadowLog.getLogsForTag("Amplitude").stream().map(item -> item.msg).filter(msg -> msg.startsWith("logEvent")).collect(Collectors.toList());
    }

    private static CharSequence title(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
    }

    private static String post(String path, String token, String json) throws Exception {
        // Posts to the local test server's app API; a null token only happens when creating the
        // user.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8910/app/" + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // Reading the response code sends the request, and any status of 300 or above fails the
        // test with that status in the message.
        assertTrue(path + " answered " + connection.getResponseCode(), connection.getResponseCode() < 300);
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
