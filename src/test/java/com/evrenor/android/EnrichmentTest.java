/*
 * Exercises the enrichment features under Robolectric: the enrichment page in MainActivity with
 * its share, vCard, AR and click actions, the unknown-pack dialog, and EnrichmentActivity's
 * editing, sending, gift, thank-you and removal flows. Screens are built with
 * Robolectric.buildActivity and driven by clicks on views and dialogs. The activities they would
 * start are read back with next and given results with receiveResult. Uploaded content is checked
 * by plain HTTP GETs under AmazonS3Manager's users-data url, and saved scans through the Cupboard
 * database or the account's scan service. setUp and tearDown delete pk1001's record, so each test
 * starts with pk1001 unpersonalised.
 */
package com.evrenor.android;

import static com.evrenor.android.TestSupport.waitUntil;
import static com.evrenor.android.activities.EnrichmentActivity.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.services.s3.AmazonS3;
import com.evrenor.android.activities.ArActivity;
import com.evrenor.android.activities.EnrichmentActivity;
import com.evrenor.android.activities.FullScreenImageActivity;
import com.evrenor.android.activities.MainActivity;
import com.evrenor.android.activities.PdfViewerActivity;
import com.evrenor.android.activities.SendEnrichmentActivity;
import com.evrenor.android.db.CupboardDBHelper;
import com.evrenor.android.fragments.BarCodeFragment;
import com.evrenor.android.fragments.EnrichmentWebViewFragment;
import com.evrenor.android.managers.AmazonS3Manager;
import com.evrenor.android.managers.ScanManager;
import com.evrenor.android.models.OnprintScanInfo;
import com.evrenor.android.models.S3MetaData;
import com.evrenor.android.models.Scan;
import com.evrenor.android.models.ScanBundleResult;
import com.evrenor.android.network.EvreNorClient;
import com.evrenor.android.utils.Utility;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import rx.schedulers.Schedulers;

/** Issue 6: the enrichment page's actions, personalising pk1001, gifts and thanks, image and PDF. */
@RunWith(RobolectricTestRunner.class)
public class EnrichmentTest {

    /**
     * The pack id most tests use; its picture is decoded by pk1001().
     */
    private static final String ID = "pk1001";

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        TestSupport.awaitStandIn();
        deleteRecord(); // pk1001 starts without a personalisation
    }

    @After
    public void tearDown() throws Exception {
        // Deleted again so a record stored by a test is not left for the next one.
        deleteRecord();
    }

    @Test
    public void enrichmentPageActions() throws Exception {
        MainActivity main = TestSupport.startFromLauncher();
        // A one-element array lets the rx subscriber hand its result to the test thread.
        ScanBundleResult[] scanned = new ScanBundleResult[1];
        // Looks up pk1001, fetches its bundle, and creates a Scan with pk1001's image, then
        // attaches that Scan to the bundle; this runs on the io scheduler while the test waits for
        // the result.
        ScanManager.getScan(ID).flatMap(r -> ScanManager.getScanBundleResult(r, r.id))
                .flatMap(b -> ScanManager.createNewScanAsync(main, b.onprintScanInfo, pk1001()).map(scan -> { b.scan = scan; return b; }))
                .subscribeOn(Schedulers.io()).subscribe(b -> scanned[0] = b);
        waitUntil("the scan of pk1001", () -> scanned[0] != null);
        // onScan is the entry point the scanner uses; it is expected to put an
        // EnrichmentWebViewFragment in content_frame.
        main.onScan(scanned[0]);
        waitUntil("the page", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof EnrichmentWebViewFragment);
        WebView webView = main.findViewById(R.id.webview);
        waitUntil("the page's html", () -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        // The html escapes & as &amp; in attributes; unescaping gives the urls in the form the
        // WebView would pass them.
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data.replace("&amp;", "&");
        // Link clicks are simulated by calling the page's WebViewClient directly with each href.
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // find returns the first capture group and fails the test if the pattern is missing.
        String share = find(html, "href=\"(evrenor://share\\?url=[^\"]+)\"");
        client.shouldOverrideUrlLoading(webView, share);
        Intent chooser = next(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(share.substring("evrenor://share?url=".length()),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        String vCard = find(html, "href=\"([^\"]*generateVCard[^\"]*)\"");
        client.shouldOverrideUrlLoading(webView, vCard);
        Intent view = next(main);
        // Action and data are compared as one string so that a failure shows both.
        assertEquals(Intent.ACTION_VIEW + " " + vCard, view.getAction() + " " + view.getDataString());

        client.shouldOverrideUrlLoading(webView, find(html, "href=\"(evrenor://ar[^\"]+)\""));
        ArActivity ar = Robolectric.buildActivity(ArActivity.class, next(main)).setup().get();
        // The AR screen lists the pack's masks one per line.
        assertEquals("leaf\nteapot", text(ar, R.id.masks_text));
        waitUntil("the brand logo", () -> ((ImageView) ar.findViewById(R.id.logo_image)).getDrawable() != null);

        // the page's button calls AndroidFunction.click(url, actionId); the stand-in counts the session's clicks
        Object js = shadowOf(webView).getJavascriptInterface("AndroidFunction");
        // The interface object's class is not visible here, so click is looked up by reflection
        // and made accessible.
        Method click = js.getClass().getDeclaredMethod("click", String.class, String.class);
        click.setAccessible(true);
        // In the html the call reads click('url', 'id'); removing the quotes and splitting on ", "
        // gives the two string arguments.
        click.invoke(js, (Object[]) find(html, "AndroidFunction\\.click\\(([^)]+)\\)").replace("'", "").split(", "));
        // Posting with actionId=probe returns the session's click count, and each probe is itself
        // counted.
        String probe = main.getString(R.string.recognition_api_url) + "sessions/" + scanned[0].scan.sessionId + "/clicks?actionId=probe";
        int[] probes = {0};
        // After n polls the count is n without the app's click and n+1 with it, so the wait ends
        // once the count exceeds the poll number; on the second poll, for example, it must be
        // above 2.
        waitUntil("the app's click", () -> Integer.parseInt(find(http("POST", probe), "\"clicks\":(\\d+)")) > ++probes[0]);

        // Close is expected to bring the scanner back.
        shadowOf(main).clickMenuItem(R.id.close);
        waitUntil("the scanner", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BarCodeFragment);
    }

    @Test
    public void pageOfAnUnknownPackSaysSoAndALeftPageStaysClosed() throws Exception {
        MainActivity main = TestSupport.startFromLauncher();
        // A bundle with an unlisted id and an empty Scan, which should be treated as unknown.
        ScanBundleResult unknown = new ScanBundleResult();
        unknown.onprintScanInfo = new OnprintScanInfo("pk0000", null, "Nobody", "Nothing");
        unknown.scan = new Scan();
        main.onScan(unknown);
        waitUntil("the unknown dialog", () -> TestSupport.dialogText().contains(main.getString(R.string.dialog_unknown_title)));
        tapDialog(R.id.ok_button);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BarCodeFragment);

        // onScan runs through backBeforeTheAnswer; afterwards no dialog text is expected and the
        // scanner must still be shown.
        TestSupport.backBeforeTheAnswer(main, () -> main.onScan(unknown));
        // An empty string means no dialog is showing.
        assertEquals("", TestSupport.dialogText());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BarCodeFragment);
    }

    @Test
    public void personaliseUploadsRecordAndSavesScan() throws Exception {
        EnrichmentActivity edit = open(MODE_EDIT, ID);
        addText(edit, "Happy birthday", "Enjoy the tea");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The picked image is pk1001 re-encoded as JPEG and served for the content uri below.
        pk1001().compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The supplier lets the content resolver open this uri with no provider behind it.
        shadowOf(edit.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        tap(edit, R.id.add_image);
        // Hands the gallery result back to the request the activity started.
        shadowOf(edit).receiveResult(next(edit), Activity.RESULT_OK, new Intent().setData(picked));
        // the PDF comes from Android's document picker: a documents-provider uri, no file path
        String pdf = "%PDF-1.4\n1 0 obj << >> endobj\n%%EOF\n";
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fnotes.pdf");
        // The provider answers the display-name query, from which the upload takes the name
        // notes.pdf.
        Robolectric.setupContentProvider(DocumentsProvider.class, document.getAuthority());
        shadowOf(edit.getContentResolver()).registerInputStreamSupplier(document, () -> new ByteArrayInputStream(pdf.getBytes(ISO_8859_1)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        tap(edit, R.id.add_other);
        tapDialog(R.id.add_pdf_button);
        shadowOf(edit).receiveResult(next(edit), Activity.RESULT_OK, new Intent().setData(document));
        // Confirms the attachment dialog.
        tapDialog(R.id.validate_button);

        // Validating starts the send screen, which send() fills in.
        tap(edit, R.id.validate_button);
        send(edit, false);
        // The sent view shows once the upload is done, so the files read below exist by then.
        waitUntil("the sent animation", () -> edit.findViewById(R.id.enrichment_sent).getVisibility() == View.VISIBLE);
        String usersData = AmazonS3Manager.getInstance().getUsersDataUrl();
        String record = http("GET", usersData + ID + "/record.json");
        assertTrue(record, record.contains("\"text\":\"Enjoy the tea\"") && record.contains("\"imageUrl\":\"" + usersData + ID + "/image.jpeg\""));
        // JPEG files start with the bytes FF D8; reading as ISO-8859-1 maps each byte to one char,
        // so the prefix can be compared.
        assertTrue(http("GET", usersData + ID + "/image.jpeg").startsWith("\u00ff\u00d8")); // a JPEG
        // The PDF keeps its display name, so its url ends in notes.pdf and pdfExt is pdf.
        assertTrue(record, record.contains("\"pdfUrl\":\"" + usersData + ID + "/notes.pdf\"") && record.contains("\"pdfExt\":\"pdf\""));
        assertEquals(pdf, http("GET", usersData + ID + "/notes.pdf"));
        // isEnrichment = 1 selects the scan saved by the send rather than any other scan of
        // pk1001.
        Scan saved = cupboard().withDatabase(CupboardDBHelper.getConnection(edit)).query(Scan.class)
                .withSelection("onPrintId = ? AND isEnrichment = 1", ID).get();
        // The receiver name typed in by send().
        assertEquals("Anna", saved.receiverName);

        // The mail chooser starts after the upload, so it is polled for with startedLater.
        Intent mail = startedLater(edit).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("anna@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void signedInSenderWithCameraPhotoSavesTheScanToTheAccount() throws Exception {
        // A fresh account on each run, so the list read below holds only this send's scan.
        TestSupport.signIn("sender" + System.nanoTime() + "@example.com");
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "scan.png");
        // The image file is copied in and passed as EXTRA_IMAGE_FILE.
        Files.copy(new File("stubs/server/data/files/pk1001.png").toPath(), picture.toPath());
        EnrichmentActivity edit = open(new Intent(RuntimeEnvironment.getApplication(), EnrichmentActivity.class)
                .putExtra(EXTRA_ONPRINT_ID, ID).putExtra(EXTRA_MODE, MODE_EDIT).putExtra(EXTRA_IMAGE_FILE, picture.getPath()));
        // A camera activity is registered for ACTION_IMAGE_CAPTURE so that a capture intent can be
        // offered.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Camera";
        shadowOf(edit.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        tap(edit, R.id.add_image);
        Intent chooser = next(edit);
        // the camera app writes the photo where it was asked to, and answers with an intent without data
        Uri output = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the photo under the app's external Pictures folder, named after the uri's last
        // path segment.
        pk1001().compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(new File(edit.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment())));
        // An empty result intent, as the comment above describes, so the image has to come from
        // the file that was asked for.
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        // The image view shows the photo read from that file.
        assertTrue(((ImageView) edit.findViewById(R.id.content_image)).getDrawable() != null);

        tap(edit, R.id.validate_button);
        send(edit, false);
        waitUntil("the sent animation", () -> edit.findViewById(R.id.enrichment_sent).getVisibility() == View.VISIBLE);
        List<Scan> sent = EvreNorClient.getInstance().getScanService().list().toBlocking().single();
        assertEquals(ID, sent.get(0).onPrintId);
        assertTrue(sent.get(0).thumbnailUrl, sent.get(0).thumbnailUrl.startsWith(AmazonS3Manager.getInstance().getUsersDataUrl()));
    }

    @Test
    public void soundPlaysAgainAfterItsEndAndAfterLeavingTheScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        EnrichmentActivity edit = open(MODE_EDIT, ID);
        Uri sound = Uri.parse("content://media/external/audio/media/3");
        // A 10000 ms duration, so advancing 11 seconds below runs past the end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(edit, sound), new ShadowMediaPlayer.MediaInfo(10000, 0));
        tap(edit, R.id.add_audio);
        shadowOf(edit).receiveResult(next(edit), Activity.RESULT_OK, new Intent().setData(sound));
        // The player is read from the activity's private field.
        MediaPlayer player = (MediaPlayer) TestSupport.getField(EnrichmentActivity.class, "mediaPlayer", edit);
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device's player
        // Idling lets the player finish preparing before play is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        tap(edit, R.id.audio_controller_image);
        TestSupport.leave(edit);
        TestSupport.comeBack(edit);
        tap(edit, R.id.audio_controller_image);
        assertTrue("plays again after coming back", player.isPlaying());

        // Advancing the main looper past the 10 s duration ends the playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(player.isPlaying());
        tap(edit, R.id.audio_controller_image);
        assertTrue("plays again after its end", player.isPlaying());
    }

    @Test
    public void giftThanksAndThankLink() throws Exception {
        // Stores pk1001's personalisation with text only, so the gift screen has content to show.
        store(ID, null, null);
        EnrichmentActivity gift = open(MODE_GIFT, ID);
        // Title and content are shown joined by a blank line.
        assertEquals("Happy birthday\n\nEnjoy the tea", text(gift, R.id.content_text));
        // In gift mode the remove button is hidden.
        assertEquals(View.GONE, gift.findViewById(R.id.remove_text).getVisibility());
        tap(gift, R.id.validate_button);
        Intent thank = next(gift);
        String thankId = thank.getStringExtra(EXTRA_ONPRINT_ID);
        // The thank-you gets its own id, pk1001 followed by an underscore and a suffix, and opens
        // in thank mode.
        assertTrue(thankId, thankId.startsWith(ID + "_") && thank.getIntExtra(EXTRA_MODE, -1) == MODE_THANK);

        EnrichmentActivity thanks = open(thank);
        addText(thanks, "Thank you", "Lovely tea");
        tap(thanks, R.id.validate_button);
        // true: the send request must say that it is a thank-you.
        send(thanks, true);
        Intent mail = startedLater(thanks).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("digitalpack://" + thankId));

        // the receiver opens the link: the thank-you stored under its id shows, without a Thank button
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        // Launching MainActivity with the link as ACTION_VIEW data should start the enrichment
        // screen for that id.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("digitalpack://" + thankId))).setup().get();
        EnrichmentActivity shown = open(next(main));
        assertEquals("Thank you\n\nLovely tea", text(shown, R.id.content_text));
        // No Thank button on a thank-you.
        assertEquals(View.GONE, shown.findViewById(R.id.validate_button).getVisibility());
    }

    @Test
    public void giftImageFullScreenAndPdfViewer() throws Exception {
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "leaflet.pdf");
        // A minimal PDF body that is stored and then compared byte for byte.
        Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes(ISO_8859_1));
        String id = ID + "_" + Utility.generateRandomID(); // a link's id: the same screen, a key no other test touches
        store(id, pk1001(), Uri.fromFile(pdf));
        EnrichmentActivity gift = open(MODE_GIFT, id);
        PDFView pdfView = gift.findViewById(R.id.pdfview);
        // The PDF is fetched before the view gets a document uri, so it is polled for.
        waitUntil("the PDF downloaded", () -> pdfView.getDocumentUri() != null);

        tap(gift, R.id.content_image);
        Intent full = next(gift);
        assertEquals(FullScreenImageActivity.class.getName(), full.getComponent().getClassName());
        FullScreenImageActivity image = Robolectric.buildActivity(FullScreenImageActivity.class, full).setup().get();
        // content() is the first child of android.R.id.content, the root of the layout.
        ImageView fullImage = (ImageView) content(image);
        waitUntil("the full-screen image", () -> fullImage.getDrawable() != null);

        pdfView.performClick();
        PdfViewerActivity viewer = Robolectric.buildActivity(PdfViewerActivity.class, next(gift)).setup().get();
        PDFView shownPdf = (PDFView) content(viewer);
        // The viewer's file must hold the same bytes that were stored.
        assertEquals("%PDF-1.4\n%%EOF\n", new String(Files.readAllBytes(new File(shownPdf.getDocumentUri().getPath()).toPath()), ISO_8859_1));
    }

    @Test
    public void removalAsksFirstAndEmptyValidationWarns() throws Exception {
        EnrichmentActivity edit = open(MODE_EDIT, ID);
        addText(edit, "Hello", "A note");
        tap(edit, R.id.remove_text);
        // Removal asks first: negative keeps the text, positive hides it.
        assertTrue(TestSupport.dialogText().contains("Remove this content?"));
        tapDialog(R.id.negative_button);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.content_text).getVisibility());
        tap(edit, R.id.remove_text);
        tapDialog(R.id.positive_button);
        assertEquals(View.GONE, edit.findViewById(R.id.content_text).getVisibility());

        tap(edit, R.id.validate_button);
        assertTrue(TestSupport.dialogText().contains("Nothing added yet"));
        // With nothing added, validate only warns and starts no activity; the negative button then
        // finishes the screen.
        assertEquals(null, next(edit));
        tapDialog(R.id.negative_button);
        assertTrue(edit.isFinishing());
    }

    /** A documents provider as on a device: the display name, and no _data value. */
    public static class DocumentsProvider extends PhotoScanTest.MediaStoreProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(Arrays.stream(projection).map(column -> OpenableColumns.DISPLAY_NAME.equals(column) ? "notes.pdf" : null).toArray());
            return cursor;
        }
    }

    /**
     * Builds the launch intent from an id and one of the MODE_ constants.
     */
    private static EnrichmentActivity open(int mode, String id) {
        return open(new Intent(RuntimeEnvironment.getApplication(), EnrichmentActivity.class)
                .putExtra(EXTRA_ONPRINT_ID, id).putExtra(EXTRA_MODE, mode));
    }

    /** Opens the screen; waits for the packaging and any saved content. */
    private static EnrichmentActivity open(Intent intent) {
        EnrichmentActivity activity = Robolectric.buildActivity(EnrichmentActivity.class, intent).setup().get();
        // An enabled validate_button is taken as the sign that loading has finished.
        waitUntil("the packaging loaded", () -> activity.findViewById(R.id.validate_button).isEnabled());
        return activity;
    }

    private static void addText(EnrichmentActivity activity, String title, String content) {
        tap(activity, R.id.add_text);
        // The text dialog is the latest dialog; its decor view holds the edit fields.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((TextView) dialog.findViewById(R.id.title_edit)).setText(title);
        ((TextView) dialog.findViewById(R.id.content_edit)).setText(content);
        dialog.findViewById(R.id.validate_button).performClick();
    }

    /** Fills SendEnrichmentActivity as the user does and hands its result back. */
    private static void send(EnrichmentActivity activity, boolean thanking) {
        Intent request = next(activity);
        // The default is the opposite of thanking, so a missing extra fails the check in both
        // cases.
        assertEquals(thanking, request.getBooleanExtra("extraToThank", !thanking));
        SendEnrichmentActivity send = Robolectric.buildActivity(SendEnrichmentActivity.class, request).setup().get();
        ((TextView) send.findViewById(R.id.receiver_name_edit)).setText("Anna");
        ((TextView) send.findViewById(R.id.receiver_email_edit)).setText("anna@example.com");
        tap(send, R.id.should_prevent_switch);
        tap(send, R.id.send_button);
        // Passes the send screen's result code and intent back to the request, as if that screen
        // had finished.
        shadowOf(activity).receiveResult(request, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());
    }

    private static Intent startedLater(Activity activity) {
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the wait; each poll
        // takes one started intent off the queue.
        waitUntil("the email chooser", () -> (started[0] = next(activity)) != null);
        return started[0];
    }

    /** Stores a personalisation as the sender's upload does. */
    private static void store(String id, Bitmap image, Uri pdf) {
        boolean[] done = new boolean[1];
        // The same upload call a sender makes; the fixed text matches what the gift tests expect,
        // and image and pdf may be null.
        AmazonS3Manager.getInstance().uploadData(id, "Happy birthday", "Enjoy the tea", image, null, null, null, pdf, null, new S3MetaData(id))
                .subscribeOn(Schedulers.io()).subscribe(state -> done[0] = true);
        waitUntil("the stored personalisation", () -> done[0]);
    }

    private static void deleteRecord() throws Exception {
        // Reads the manager's private s3 client to delete the record object directly.
        AmazonS3 s3 = (AmazonS3) TestSupport.getField(AmazonS3Manager.class, "s3", AmazonS3Manager.getInstance());
        s3.deleteObject("ezee6b981b5b164641dc86636b7d3611adb9", "EvreNor/UsersData/" + ID + "/record.json");
    }

    private static String http(String method, String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // Any status other than 200 fails the test with the url as the message.
            assertEquals(url, 200, connection.getResponseCode());
            // ISO-8859-1 maps each byte to one char, so binary bodies survive the conversion to a
            // string.
            return new String(connection.getInputStream().readAllBytes(), ISO_8859_1);
        } catch (java.io.IOException e) {
            // IOException is rethrown as AssertionError so that lambdas passed to waitUntil can
            // call http without checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void tapDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    private static Intent next(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call gives the next one,
        // or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Bitmap pk1001() {
        // A relative path, resolved against the directory the tests run in.
        return BitmapFactory.decodeFile("stubs/server/data/files/pk1001.png");
    }

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // Fails with the pattern as the message when nothing matches.
        assertTrue(regex, matcher.find());
        return matcher.group(1);
    }
}
