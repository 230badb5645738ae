/*
 * Lets a user ask for a password-reset email. The recover button stays disabled and dimmed until
 * the trimmed text in the email field passes the validity check. A click hides the keyboard and
 * asks for confirmation; only a positive answer sends the request. The outcome is a visible "email
 * sent" panel or an error dialog chosen by failure type.
 */
package com.evrenor.android.activities;

import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.evrenor.android.R;
import com.evrenor.android.dialogs.EvreNorDialog;
import com.evrenor.android.models.RecoverPassword;
import com.evrenor.android.network.EvreNorClient;
import com.evrenor.android.utils.Device;
import com.evrenor.android.utils.Utility;

import java.net.HttpURLConnection;

import retrofit2.adapter.rxjava.HttpException;

public class RecoverPasswordActivity extends EvreNorActivity {
    private View emailSentView;
    private AppCompatButton recoverPasswordButton;
    private AppCompatEditText emailEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        setupToolbar(true);

        emailSentView = findViewById(R.id.email_sent_layout);
        recoverPasswordButton = (AppCompatButton) findViewById(R.id.recover_password_button);
        emailEdit = (AppCompatEditText) findViewById(R.id.email_edit);

        // Starts with the confirmation panel hidden and the button disabled at 70% opacity,
        // matching the state the text watcher sets for an invalid address.
        emailSentView.setVisibility(View.GONE);
        recoverPasswordButton.setEnabled(false);
        recoverPasswordButton.setAlpha(.7f);

        // Hides the soft keyboard first, so it does not cover the confirmation dialog.
        recoverPasswordButton.setOnClickListener(v -> {
            // hiding keyboard
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(emailEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            EvreNorDialog dialog = new EvreNorDialog(RecoverPasswordActivity.this,
                    getString(R.string.recover_password),
                    getString(R.string.recover_password_confirmation));
            // Only a positive answer sends the request; declining does nothing and the input is
            // left as it is.
            dialog.show(new EvreNorDialog.OnDialogResponseListener() {
                @Override
                public void onPositive() {
                    recoverPassword();
                }

                @Override
                public void onNegative() {
                }
            });
        });

        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String email = RecoverPasswordActivity.this.emailEdit.
                        getEditableText().toString().trim();
                boolean isEmailValid = !email.isEmpty() && Utility.isEmailValid(email);

                recoverPasswordButton.setEnabled(isEmailValid);
                float alpha = isEmailValid ? 1 : .7f;
                recoverPasswordButton.setAlpha(alpha);
            }
        });
    }

    final void recoverPassword() {
        // Sends the trimmed address, the same text the watcher validated.
        String email = emailEdit.getEditableText().toString().trim();

        EvreNorClient.getInstance().getUserService().recoverPassword(new RecoverPassword(email))
                .compose(this.applySchedulersAndBindToLifecycle())
                .subscribe(
                        body -> emailSentView.setVisibility(View.VISIBLE),
                        e -> {
                            // email not found
                            if (e instanceof HttpException) {
                                // A 404 from the server means the address is unknown and gets its
                                // own dialog; this check runs before the connectivity check so it
                                // always wins.
                                if (((HttpException) e).code() == HttpURLConnection.HTTP_NOT_FOUND) {
                                    Log.e("RecoverPasswordActivity", "recoverPassword:", e);
                                    new EvreNorDialog(this, getString(R.string.error_recover_password_title),
                                            getString(R.string.error_recover_password_email_not_found))
                                            .show();
                                    return;
                                }
                            }
                            // no internet connection
                            if (!Device.isOnline(this)) {
                                return;
                            }
                            // Any other failure while online shows the generic internal-error
                            // dialog under the login error title.
                            Log.e("RecoverPasswordActivity", "recoverPassword:", e);
                            new EvreNorDialog(this, getString(R.string.error_login_title),
                                    getString(R.string.error_internal))
                                    .show();
                        }
                );
    }
}
