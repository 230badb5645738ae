/*
 * Robolectric tests that drive the login, create-account, password-recovery and profile screens
 * against HTTP servers on 127.0.0.1. The helpers open an activity, type into its fields, click
 * buttons, and then wait for the next started activity or dialog. Results are checked in three
 * places: the app's shared preferences, the local Cupboard scan table, and the server's own
 * answers fetched with plain HttpURLConnection. To see network calls, recordUserCalls swaps the
 * client's user service for a recording proxy. It must run before the action it observes, and the
 * calls list it fills is cleared by no test.
 */
package com.evrenor.android;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static com.evrenor.android.TestSupport.dialogText;
import static com.evrenor.android.TestSupport.settle;
import static com.evrenor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;

import com.evrenor.android.activities.CreateAccountActivity;
import com.evrenor.android.activities.LoginActivity;
import com.evrenor.android.activities.MainActivity;
import com.evrenor.android.activities.MyProfileActivity;
import com.evrenor.android.activities.RecoverPasswordActivity;
import com.evrenor.android.db.CupboardDBHelper;
import com.evrenor.android.models.Scan;
import com.evrenor.android.models.User;
import com.evrenor.android.network.EvreNorClient;
import com.evrenor.android.utils.Preferences;
import com.evrenor.android.utils.Utility;
import com.facebook.AccessToken;
import com.facebook.internal.LocalAccount;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import rx.Observable;

/** Issue 7: log in, Facebook log in, create an account, recover a password, profile and logout, pushing local scans. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Scans endpoint of the app API; it is read with the stored auth token to see what the account
     * holds after a push.
     */
    private static final String SCANS = "http://127.0.0.1:8910/app/scans";
    /**
     * Prefix that a pushed scan's thumbnail URL must start with once its local picture has been
     * uploaded.
     */
    private static final String USERS_DATA = "http://127.0.0.1:8911/ezee6b981b5b164641dc86636b7d3611adb9/EvreNor/UsersData/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by Rx callbacks of the recording proxy while the test thread polls it, hence a
     * concurrent list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // Runs before every test so each starts from TestSupport's reset state.
        TestSupport.resetStatics();
        TestSupport.awaitStandIn();
    }

    @Test
    public void loginStoresUserPushesLocalScansAndOpensProfile() throws Exception {
        // The bitmap scan must have its picture uploaded, while the barcode scan below keeps its
        // asset path as it is.
        String onPrintId = localScan();
        Scan barcode = new Scan(); // a barcode scan of a product without a picture
        barcode.onPrintId = "5901234123457_barcode";
        barcode.thumbnailUrl = "/android_asset/barcode.png";
        Utility.add_scan(barcode);
        LoginActivity login = open(LoginActivity.class, null);
        // The leading space is expected to be trimmed: the stored email is asserted without it.
        type(login, R.id.email_edit, " demo@example.com");
        type(login, R.id.password_edit, "demo1234");
        click(login, R.id.login_button);

        assertOpens(login, MyProfileActivity.class); // only once the device info was accepted
        assertTrue(login.isFinishing());
        assertEquals("demo@example.com", prefs().getString("email", null));
        // Waits until the local table is empty, then checks the scan's thumbnail on the server.
        assertPushed(onPrintId);
        String account = new String(get(SCANS, Preferences.from(app).getAuthToken()), UTF_8);
        assertTrue(account, account.contains("\"onPrintId\":\"5901234123457_barcode\",\"thumbnailUrl\":\"/android_asset/barcode.png\""));
    }

    @Test
    public void facebookLoginSignsInTheLocalAccount() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.facebook_login_button);

        assertOpens(login, MyProfileActivity.class);
        assertEquals(LocalAccount.EMAIL, prefs().getString("email", null));
        get(SCANS, Preferences.from(app).getAuthToken()); // 200: the stored token is the app API's
    }

    @Test
    public void createAccountFromLoginScreen() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.create_button);
        // assertOpens returns the intent the login screen started, so the new screen is built from
        // that same intent.
        CreateAccountActivity create = open(CreateAccountActivity.class, assertOpens(login, CreateAccountActivity.class));
        String email = uniqueEmail();
        type(create, R.id.email_edit, email);
        type(create, R.id.password_edit, "secret12");
        click(create, R.id.create_button);

        assertOpens(create, MyProfileActivity.class);
        assertEquals(email, prefs().getString("email", null));
        // Logging in again with the same password through the user service proves the account
        // exists on the server.
        assertEquals(email, EvreNorClient.getInstance().getUserService()
                .login(new User(email, "secret12", null, null)).toBlocking().first().email);
    }

    @Test
    public void recoverPasswordAfterConfirmation() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.recover_password_button);
        RecoverPasswordActivity recover = open(RecoverPasswordActivity.class, assertOpens(login, RecoverPasswordActivity.class));
        type(recover, R.id.email_edit, "demo@example.com");
        click(recover, R.id.recover_password_button);
        // The request is not sent before the user confirms it in this dialog.
        assertTrue(dialogText().contains(recover.getString(R.string.recover_password_confirmation)));
        clickInDialog(R.id.positive_button);

        // The panel appears only after the server answers, so the test polls for it.
        waitUntil("email sent panel", () -> recover.findViewById(R.id.email_sent_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void profileOpensLoginOrProfileAndLogoutClearsEverything() throws Exception {
        MainActivity main = TestSupport.startFromLauncher();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_item_profile, 0);
        LoginActivity login = open(LoginActivity.class, assertOpens(main, LoginActivity.class));
        assertEquals(login.getString(R.string.menu_profile), login.getTitle().toString());
        assertTrue((login.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        TestSupport.signIn(uniqueEmail());
        // A Facebook token and two local scans give logout something to clear in each place it is
        // checked.
        AccessToken.setCurrentAccessToken(new AccessToken("EAAtoken", LocalAccount.USER_ID));
        localScan();
        localScan();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_item_profile, 0);
        MyProfileActivity profile = open(MyProfileActivity.class, assertOpens(main, MyProfileActivity.class));
        click(profile, R.id.logout_button);

        Intent next = assertOpens(profile, LoginActivity.class);
        // Logout reopens login marked as coming from the main screen.
        assertTrue(next.getBooleanExtra(LoginActivity.EXTRA_FROM_MAIN_ACTIVITY, false));
        assertTrue(profile.isFinishing());
        assertFalse(Preferences.from(app).isLogged());
        assertNull(AccessToken.getCurrentAccessToken());
        // Local scans are deleted in the background, so the test waits for the count to reach
        // zero.
        waitUntil("local scans deleted", () -> localScanCount() == 0);
    }

    @Test
    public void startWhenLoggedInPushesLocalScansAndSendsDeviceInfo() throws Exception {
        TestSupport.signIn(uniqueEmail());
        String onPrintId = localScan();
        // Wrapped before the launch, so the device-info call made at start is recorded.
        recordUserCalls();
        TestSupport.startFromLauncher();

        assertPushed(onPrintId);
        waitUntil("device info accepted", () -> calls.contains("updateDeviceInfo ok"));
    }

    @Test
    public void loginRefusesBadInputAndShowsFailureDialogs() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        View button = login.findViewById(R.id.login_button);
        type(login, R.id.email_edit, "demo@example");
        type(login, R.id.password_edit, "demo1234");
        // Without a full domain the email is refused and the button stays disabled; a blank
        // password does the same.
        assertFalse(button.isEnabled());
        type(login, R.id.email_edit, "demo@example.com");
        type(login, R.id.password_edit, "   ");
        assertFalse(button.isEnabled());

        // A fresh address is unknown to the server, which gives the user-not-found message; a
        // known address with a wrong password gives the bad-login message.
        loginFails(login, uniqueEmail(), "demo1234", R.string.error_login_user_not_found);
        loginFails(login, "demo@example.com", "wrong", R.string.error_login_bad_login);

        // Any other failure: the app API answers 500 (a proxy in front of it, set before the client is made)
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> exchange.sendResponseHeaders(500, -1));
        failing.start();
        // Saved so the finally block can put it back.
        ProxySelector previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                // Every URI is routed through the failing server, so each request gets a 500.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, failing.getAddress()));
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            EvreNorClient.init(app);
            loginFails(login, "demo@example.com", "demo1234", R.string.error_internal);
        } finally {
            ProxySelector.setDefault(previous);
            // The client is rebuilt after the selector is restored, so later steps and tests get
            // one built without the proxy.
            EvreNorClient.init(app);
            failing.stop(0);
        }

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reported as disconnected: the login call still fails, but no dialog may be shown.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        recordUserCalls();
        type(login, R.id.password_edit, "wrong");
        click(login, R.id.login_button);
        waitUntil("login answered", () -> calls.contains("login failed"));
        // Gives a late dialog time to appear before asserting that there is none.
        settle(300);
        assertEquals("", dialogText());
    }

    @Test
    public void createAndRecoverFailures() throws Exception {
        CreateAccountActivity create = open(CreateAccountActivity.class, null);
        type(create, R.id.email_edit, "demo@example.com");
        type(create, R.id.password_edit, "secret12");
        click(create, R.id.create_button);
        waitUntil("email taken dialog", () -> dialogText().contains(create.getString(R.string.error_create_account_email_taken)));
        clickInDialog(R.id.continue_button);

        RecoverPasswordActivity recover = open(RecoverPasswordActivity.class, null);
        type(recover, R.id.email_edit, "demo.example.com");
        // Without an @ the recover button stays disabled.
        assertFalse(recover.findViewById(R.id.recover_password_button).isEnabled());
        recordUserCalls();
        type(recover, R.id.email_edit, "demo@example.com");
        click(recover, R.id.recover_password_button);
        clickInDialog(R.id.negative_button);
        settle(300);
        // Declining the confirmation sends nothing to the user service and leaves the sent panel
        // hidden.
        assertTrue(calls.isEmpty());
        assertEquals(View.GONE, recover.findViewById(R.id.email_sent_layout).getVisibility());

        type(recover, R.id.email_edit, uniqueEmail());
        click(recover, R.id.recover_password_button);
        clickInDialog(R.id.positive_button);
        // An unknown address gives the email-not-found dialog, and the sent panel stays hidden.
        waitUntil("email not found dialog", () -> dialogText().contains(recover.getString(R.string.error_recover_password_email_not_found)));
        assertEquals(View.GONE, recover.findViewById(R.id.email_sent_layout).getVisibility());
    }

    private void loginFails(LoginActivity login, String email, String password, int message) {
        type(login, R.id.email_edit, email);
        type(login, R.id.password_edit, password);
        click(login, R.id.login_button);
        // The failure dialog shows the title, a newline and the message; startsWith allows more
        // text after that.
        String expected = login.getString(R.string.error_login_title) + "\n" + login.getString(message);
        waitUntil(expected, () -> dialogText().startsWith(expected));
        clickInDialog(R.id.continue_button);
        // A failed login must not leave the app marked as logged in.
        assertFalse(Preferences.from(app).isLogged());
    }

    private void assertPushed(String onPrintId) throws Exception {
        waitUntil("local scans pushed", () -> localScanCount() == 0);
        String thumbnailUrl = null;
        for (JsonElement element : JsonParser.parseString(new String(get(SCANS, Preferences.from(app).getAuthToken()), UTF_8)).getAsJsonArray()) {
            JsonObject scan = element.getAsJsonObject();
            // The scan pushed by this test is found by its onPrintId among all of the account's
            // scans.
            if (onPrintId.equals(scan.get("onPrintId").getAsString())) {
                thumbnailUrl = scan.get("thumbnailUrl").getAsString();
            }
        }
        assertTrue(thumbnailUrl, thumbnailUrl != null && thumbnailUrl.startsWith(USERS_DATA));
        byte[] thumbnail = get(thumbnailUrl, null);
        // A downloaded thumbnail must begin with the two bytes FF D8 and hold more than two bytes.
        assertTrue(thumbnail.length > 2 && thumbnail[0] == (byte) 0xFF && thumbnail[1] == (byte) 0xD8); // a JPEG
    }

    private String localScan() {
        Scan scan = new Scan();
        // A random id keeps each scan distinct, so several can be added in one test.
        scan.onPrintId = UUID.randomUUID().toString();
        scan.creationDate = new Date();
        // A blank 64x48 bitmap is saved to internal storage; its path becomes the scan's local
        // thumbnail until a push replaces it.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        scan.thumbnailUrl = Utility.saveBitmapToInternalStorage(app, bitmap);
        Utility.add_scan(scan);
        return scan.onPrintId;
    }

    private int localScanCount() {
        // Counts the scans still stored on the device; a push or a logout brings this to zero.
        return cupboard().withDatabase(CupboardDBHelper.getConnection(app)).query(Scan.class).list().size();
    }

    /** Wraps the app's user service to record each call, its success and its failure. */
    private void recordUserCalls() throws Exception {
        Field field = EvreNorClient.class.getDeclaredField("userService");
        field.setAccessible(true);
        Object real = field.get(EvreNorClient.getInstance());
        // Each method's name is recorded when it is called, then name plus " ok" on each emitted
        // item and name plus " failed" on an error. Every method is assumed to return an
        // Observable.
        field.set(EvreNorClient.getInstance(), java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{EvreNorClient.UserService.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return ((Observable<?>) method.invoke(real, args))
                            .doOnNext(answer -> calls.add(method.getName() + " ok"))
                            .doOnError(error -> calls.add(method.getName() + " failed"));
                }));
    }

    private static byte[] get(String url, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        // Fails the test, labelled with the URL, on any status but 200, before the body is read.
        assertEquals(url, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // A null intent opens the activity as a plain launch; setup runs it through creation up to
        // resumed and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the activity that from starts, checks it is type and returns its intent. */
    private static Intent assertOpens(Activity from, Class<?> type) {
        Intent[] next = new Intent[1];
        // The array lets the lambda hand out the intent it polled. getNextStartedActivity consumes
        // each intent, so a later call sees only activities started after it.
        waitUntil(type.getSimpleName() + " opened", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void clickInDialog(int id) {
        // Acts on the most recently shown dialog, so the dialog must be up before this is called.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    private SharedPreferences prefs() {
        // The same preferences file where the app keeps the signed-in email.
        return app.getSharedPreferences("evrenor", Context.MODE_PRIVATE);
    }

    private static String uniqueEmail() {
        return "t7-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }
}
