/*
 * Creates an account with an email and a password, then stores the session like LoginActivity and
 * opens MyProfileActivity. The create button is enabled only while the email is valid and the
 * password non-blank. Errors: none shown offline, the email-taken dialog for an HTTP 409, the
 * internal-error dialog otherwise.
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

import java.net.HttpURLConnection;

import okhttp3.ResponseBody;

import retrofit2.adapter.rxjava.HttpException;

/**
 * Extends EvreNorActivity, so each request below runs on the io scheduler, delivers its result on
 * the main thread and is unsubscribed at the matching lifecycle event, which keeps the callbacks
 * from touching this screen after it is gone.
 */
public class CreateAccountActivity extends EvreNorActivity {

    private static final String TAG = "CreateAccountActivity";

    private AppCompatEditText emailEdit;
    private AppCompatEditText passwordEdit;
    private AppCompatButton createButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        setupToolbar(true);
        setTitle(R.string.title_create_account);

        emailEdit = (AppCompatEditText) findViewById(R.id.email_edit);
        passwordEdit = (AppCompatEditText) findViewById(R.id.password_edit);
        createButton = (AppCompatButton) findViewById(R.id.create_button);

        // Both fields share one watcher that reads both of them, so an edit in either one
        // re-checks the pair together.
        emailEdit.addTextChangedListener(onInputChanged);
        passwordEdit.addTextChangedListener(onInputChanged);
        // Disabled and dimmed until onInputChanged sees valid input.
        createButton.setEnabled(false);
        createButton.setAlpha(0.7f);
        createButton.setOnClickListener(onCreateClick);
    }

    /**
     * Field initializers run when the activity is constructed, before onCreate, so this watcher
     * and onCreateClick already exist when onCreate registers them.
     */
    private final TextWatcher onInputChanged = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trimming makes an all-space password count as empty. For example, "  " gives "",
            // which keeps the button disabled.
            String email = emailEdit.getText().toString().trim();
            String password = passwordEdit.getText().toString().trim();
            boolean isValid = Utility.isEmailValid(email) && !password.isEmpty();
            createButton.setEnabled(isValid);
            createButton.setAlpha(isValid ? 1.0f : 0.7f);
        }
    };

    private final View.OnClickListener onCreateClick = (View view) -> {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            // getCurrentFocus is null when no view holds focus, and the window token needed to
            // hide the keyboard comes from the focused view.
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Trimmed the same way as in onInputChanged, so the values that were validated are the
        // ones sent.
        final String email = emailEdit.getText().toString().trim();
        final String password = passwordEdit.getText().toString().trim();
        final String deviceId = Device.getDeviceId(CreateAccountActivity.this);
        final String advertisingId = Preferences.from(CreateAccountActivity.this).getAdvertisingId();
        createAccountAsync(email, password, deviceId, advertisingId);
    };

    private void createAccountAsync(String email, String password, String deviceId, String advertisingId) {
        // The four-argument User constructor leaves facebookId and authToken null, and the Gson in
        // EvreNorClient, built without serializeNulls, leaves them out of the JSON body.
        EvreNorClient.getInstance()
                .getUserService()
                .create(new User(email, password, deviceId, advertisingId))
                .compose(applySchedulersAndBindToLifecycle())
                .subscribe(this::onCreateSuccess, this::onCreateError);
    }

    /**
     * Runs on the main thread, once the users endpoint returns a LoginResponse.
     */
    private void onCreateSuccess(LoginResponse response) {
        Tracker tracker = ((EvreNorApplication) getApplication()).getDefaultTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("LOGIN")
                .setAction("CREATE_ACCOUNT")
                .build());

        // The user is stored before the scan push and the device-info update that follow.
        Preferences.from(this).setUser(response.email, response.authToken, response.allowAlerts);
        // The EvreNorClient interceptor reads the auth token from Preferences on each request, so
        // the token saved just above becomes the Bearer header of this push and of the device-info
        // update.
        ScanManager.pushLocalScansToServer(getApplicationContext());

        // As after a login, the profile screen opens once the device-info update succeeds.
        EvreNorClient.getInstance()
                .getUserService()
                .updateDeviceInfo(new DeviceInfo(this))
                .compose(applySchedulersAndBindToLifecycle())
                .subscribe((ResponseBody body) -> {
                    // finish comes first, so the create screen does not remain under the profile.
                    // If the update fails, only a stack trace is printed and this screen stays
                    // open, with the user already stored.
                    finish();
                    startActivity(new Intent(CreateAccountActivity.this, MyProfileActivity.class));
                }, Throwable::printStackTrace);
    }

    /**
     * Runs on the main thread for any failure of the create request.
     */
    private void onCreateError(Throwable throwable) {
        // Offline failures show no dialog at all.
        if (!Device.isOnline(this)) {
            return;
        }

        // 409: an account already uses this email.
        if (throwable instanceof HttpException
                && ((HttpException) throwable).code() == HttpURLConnection.HTTP_CONFLICT) {
            new EvreNorDialog(this,
                    getString(R.string.error_create_account_title),
                    getString(R.string.error_create_account_email_taken))
                    .show();
            return;
        }

        // Any other failure, including non-HTTP ones such as a body that cannot be parsed, is
        // logged and shown as an internal error.
        Log.e(TAG, "onCreateError:", throwable);
        new EvreNorDialog(this,
                getString(R.string.error_create_account_title),
                getString(R.string.error_internal))
                .show();
    }
}
