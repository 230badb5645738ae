/*
 * Signs a user in, either with email and password or through Facebook, then stores the session and
 * opens MyProfileActivity. The login button is enabled only while the email is valid and the
 * password non-empty; clicking it calls loginAsync. Facebook sign-in first fetches the account's
 * email with a Graph request and then calls facebookLoginAsync. Both routes send a User to the
 * same login service call and share two handlers. onLoginSuccess records an analytics event, saves
 * the user, pushes local scans and sends device info before opening the profile. onLoginError maps
 * HTTP failures to dialogs.
 */
package com.evrenor.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.evrenor.android.EvreNorApplication;
import com.evrenor.android.R;
import com.evrenor.android.dialogs.EvreNorDialog;
import com.evrenor.android.managers.ScanManager;
import com.evrenor.android.models.DeviceInfo;
import com.evrenor.android.models.LoginResponse;
import com.evrenor.android.models.User;
import com.evrenor.android.network.EvreNorClient;
import com.evrenor.android.utils.Device;
import com.evrenor.android.utils.Preferences;
import com.evrenor.android.utils.Utility;

import java.util.Arrays;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

/**
 * Provides a UI to let the user login in EvreNor
 */
public class LoginActivity extends EvreNorActivity {

    /**
     * Intent extra that, when true, gives the toolbar a back button and the profile title instead
     * of the login title.
     */
    public static final String EXTRA_FROM_MAIN_ACTIVITY = "fromMainActivity";
    /**
     * Saved-state key that keeps the back-button choice across activity recreation.
     */
    private static final String STATE_BACK_BUTTON = "backButton";
    private static final String TAG = "LoginActivity";

    private AppCompatEditText emailEdit;
    private AppCompatEditText passwordEdit;
    private AppCompatButton loginButton;
    private AppCompatButton createAccountButton;

    private LoginButton facebookLoginButton;
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Determine if the toolbar should have a back button
        boolean hasBackButton = getIntent().getBooleanExtra(EXTRA_FROM_MAIN_ACTIVITY, false);
        // The back button shows if either the intent extra or the saved state says so. With
        // neither, such as a fresh launch without the extra, the toolbar has no back button and
        // shows the login title.
        if (!hasBackButton && !(savedInstanceState != null && savedInstanceState.getBoolean(STATE_BACK_BUTTON, false))) {
            setupToolbar(false);
            setTitle(R.string.login_title);
        } else {
            setupToolbar(true);
            setTitle(R.string.menu_profile);
        }

        emailEdit = (AppCompatEditText) findViewById(R.id.email_edit);
        passwordEdit = (AppCompatEditText) findViewById(R.id.password_edit);
        loginButton = (AppCompatButton) findViewById(R.id.login_button);
        createAccountButton = (AppCompatButton) findViewById(R.id.create_button);

        findViewById(R.id.recover_password_button).setOnClickListener((View view) ->
                startActivity(new Intent(LoginActivity.this, RecoverPasswordActivity.class)));

        emailEdit.addTextChangedListener(onInputChanged);
        passwordEdit.addTextChangedListener(onInputChanged);
        // Starts disabled and dimmed to 0.7 alpha until onInputChanged sees valid input, and
        // onInputChanged uses the same values for the disabled state.
        loginButton.setEnabled(false);
        loginButton.setAlpha(0.7f);
        loginButton.setOnClickListener(onLoginClick);
        createAccountButton.setOnClickListener((View view) -> startActivity(new Intent(LoginActivity.this, CreateAccountActivity.class)));

        //Facebook
        facebookLoginButton = (LoginButton) findViewById(R.id.facebook_login_button);
        // The email permission matters because the Graph request in onSuccess reads the email
        // field.
        facebookLoginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        // This manager only receives results that onActivityResult forwards to it.
        callbackManager = CallbackManager.Factory.create();
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                // These values are captured as finals so the asynchronous Graph callback can pass
                // them to facebookLoginAsync.
                final String facebookId = loginResult.getAccessToken().getUserId();
                final String authToken = loginResult.getAccessToken().getToken();
                final String deviceId = Device.getDeviceId(LoginActivity.this);
                final String advertisingId = Preferences.from(LoginActivity.this).getAdvertisingId();
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), (JSONObject object, GraphResponse response) -> {
                    Log.d(TAG, "GraphRequest response: " + response.toString());
                    try {
                        // getString throws JSONException when the response has no email field; the
                        // error is then only logged and no login is attempted.
                        String email = object.getString("email");
                        facebookLoginAsync(email, facebookId, authToken, deviceId, advertisingId);
                    } catch (JSONException e) {
                        Log.d(TAG, "GraphRequest error: ", e);
                    }
                });
                Bundle parameters = new Bundle();
                // Restricts the me request to the email field, the only one the callback reads.
                parameters.putString("fields", "email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                LoginManager.getInstance().logOut();
            }

            @Override
            public void onError(FacebookException exception) {
                // Errors while offline are dropped silently; only online failures are logged.
                if (!Device.isOnline(LoginActivity.this)) {
                    return;
                }
                Log.e(TAG, "Facebook exception:", exception);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the intent extra is stored, and onCreate reads it back when the activity is
        // recreated.
        outState.putBoolean(STATE_BACK_BUTTON, getIntent().getBooleanExtra(EXTRA_FROM_MAIN_ACTIVITY, false));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook LoginButton delivers its result to the registered callback only through
        // this forwarding.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shared by both edit fields; only afterTextChanged does any work.
     */
    private final TextWatcher onInputChanged = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Runs after every edit in either field and re-checks both trimmed values, so a password
        // made only of spaces keeps the button disabled.
        @Override
        public void afterTextChanged(Editable s) {
            String email = emailEdit.getText().toString().trim();
            String password = passwordEdit.getText().toString().trim();
            if (!Utility.isEmailValid(email) || password.isEmpty()) {
                loginButton.setEnabled(false);
                loginButton.setAlpha(0.7f);
            } else {
                loginButton.setEnabled(true);
                loginButton.setAlpha(1.0f);
            }
        }
    };

    private final View.OnClickListener onLoginClick = (View view) -> {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when some view holds focus, because its window token is
        // needed for the call.
        if (getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Trimmed the same way as in onInputChanged, so the values that were validated are the
        // ones sent.
        final String email = emailEdit.getText().toString().trim();
        final String password = passwordEdit.getText().toString().trim();
        final String deviceId = Device.getDeviceId(LoginActivity.this);
        final String advertisingId = Preferences.from(LoginActivity.this).getAdvertisingId();
        loginAsync(email, password, deviceId, advertisingId);
    };

    /**
     * Composed with the base activity's applySchedulersAndBindToLifecycle. Success goes to
     * onLoginSuccess with fromFacebook false, and any error goes to onLoginError.
     */
    private void loginAsync(String email, String password, String deviceId, String advertisingId) {
        EvreNorClient.getInstance()
                .getUserService()
                .login(new User(email, password, deviceId, advertisingId))
                .compose(applySchedulersAndBindToLifecycle())
                .subscribe((LoginResponse response) -> onLoginSuccess(response, false), (Throwable throwable) -> onLoginError(throwable));
    }

    /**
     * Same service call as loginAsync, but the User carries the Facebook id and token instead of a
     * password, and success is flagged as coming from Facebook.
     */
    private void facebookLoginAsync(String email, String facebookId, String authToken, String deviceId, String advertisingId) {
        EvreNorClient.getInstance()
                .getUserService()
                .login(new User(email, facebookId, authToken, deviceId, advertisingId))
                .compose(applySchedulersAndBindToLifecycle())
                .subscribe((LoginResponse response) -> onLoginSuccess(response, true), (Throwable throwable) -> onLoginError(throwable));
    }

    private void onLoginSuccess(LoginResponse response, boolean fromFacebook) {
        EvreNorApplication application = (EvreNorApplication) getApplication();
        Tracker tracker = application.getDefaultTracker();
        // The event action tells the two login routes apart in analytics: CONNECT_BY_FACEBOOK
        // versus CONNECT.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("LOGIN")
                .setAction(fromFacebook ? "CONNECT_BY_FACEBOOK" : "CONNECT")
                .build());

        // The user is stored before the scan push and the device-info update that follow.
        Preferences.from(this).setUser(response.email, response.authToken, response.allowAlerts);
        ScanManager.pushLocalScansToServer(getApplicationContext());

        // The profile screen opens only after the device-info update succeeds. If that update
        // fails, the error is printed and the activity stays open, with the user already saved.
        EvreNorClient.getInstance()
                .getUserService()
                .updateDeviceInfo(new DeviceInfo(this))
                .compose(applySchedulersAndBindToLifecycle())
                .subscribe((ResponseBody body) -> {
                    finish();
                    startActivity(new Intent(LoginActivity.this, MyProfileActivity.class));
                }, Throwable::printStackTrace);
    }

    private void onLoginError(Throwable throwable) {
        // Offline failures show no dialog at all.
        if (!Device.isOnline(LoginActivity.this)) {
            return;
        }

        if (throwable instanceof HttpException) {
            // Any HTTP error also logs out of Facebook, whichever route was used for this login.
            LoginManager.getInstance().logOut();
            int status = ((HttpException) throwable).code();
            // 404 shows the user-not-found message and 401 the bad-login message. Any other
            // status, such as 500, falls through to the generic dialog below.
            if (status == 404) {
                EvreNorDialog errorDialog = new EvreNorDialog(
                        LoginActivity.this,
                        getString(R.string.error_login_title),
                        getString(R.string.error_login_user_not_found));
                errorDialog.show();
                return;
            }
            if (status == 401) {
                EvreNorDialog errorDialog = new EvreNorDialog(
                        LoginActivity.this,
                        getString(R.string.error_login_title),
                        getString(R.string.error_login_bad_login));
                errorDialog.show();
                return;
            }
        }

        // Non-HTTP throwables and unmatched status codes are logged and get the internal-error
        // dialog.
        Log.e(TAG, "onLoginError:", throwable);
        EvreNorDialog errorDialog = new EvreNorDialog(
                LoginActivity.this,
                getString(R.string.error_login_title),
                getString(R.string.error_internal));
        errorDialog.show();
    }
}
