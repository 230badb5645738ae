/*
 * Asks who receives an enrichment (or a thank-you, with the extraToThank extra): the receiver's
 * name and email, whether the sender wants to be notified when it is opened and whether the
 * receiver should be told by email. The send button is enabled only for a non-blank name and a
 * valid email; it returns them to EnrichmentActivity with RESULT_OK.
 */
package com.evrenor.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.evrenor.android.R;
import com.evrenor.android.utils.Utility;

public class SendEnrichmentActivity extends EvreNorActivity {

    private static final String EXTRA_TO_THANK = "extraToThank";
    private static final String RESULT_RECEIVER_NAME = "receiverName";
    private static final String RESULT_RECEIVER_EMAIL = "receiverEmail";
    private static final String RESULT_BE_NOTIFIED = "beNotified";
    private static final String RESULT_SHOULD_PREVENT = "shouldPrevent";

    private AppCompatEditText receiverNameEdit;
    private AppCompatEditText receiverEmailEdit;
    private SwitchCompat beNotifiedSwitch;
    private SwitchCompat shouldPreventSwitch;
    private AppCompatButton sendButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_enrichment);
        setupToolbar(true);
        setTitle(getIntent().getBooleanExtra(EXTRA_TO_THANK, false)
                ? R.string.title_send_thanks : R.string.title_send_enrichment);

        receiverNameEdit = (AppCompatEditText) findViewById(R.id.receiver_name_edit);
        receiverEmailEdit = (AppCompatEditText) findViewById(R.id.receiver_email_edit);
        beNotifiedSwitch = (SwitchCompat) findViewById(R.id.be_notified_switch);
        shouldPreventSwitch = (SwitchCompat) findViewById(R.id.should_prevent_switch);
        sendButton = (AppCompatButton) findViewById(R.id.send_button);

        receiverNameEdit.addTextChangedListener(onInputChanged);
        receiverEmailEdit.addTextChangedListener(onInputChanged);
        // Disabled and dimmed until onInputChanged sees a name and a valid email.
        sendButton.setEnabled(false);
        sendButton.setAlpha(0.7f);
        sendButton.setOnClickListener(onSendClick);
    }

    private final TextWatcher onInputChanged = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String name = receiverNameEdit.getText().toString().trim();
            String email = receiverEmailEdit.getText().toString().trim();
            boolean isValid = !name.isEmpty() && Utility.isEmailValid(email);
            sendButton.setEnabled(isValid);
            sendButton.setAlpha(isValid ? 1.0f : 0.7f);
        }
    };

    private final View.OnClickListener onSendClick = (View view) -> {
        Intent data = new Intent();
        data.putExtra(RESULT_RECEIVER_NAME, receiverNameEdit.getText().toString().trim());
        data.putExtra(RESULT_RECEIVER_EMAIL, receiverEmailEdit.getText().toString().trim());
        data.putExtra(RESULT_BE_NOTIFIED, beNotifiedSwitch.isChecked());
        data.putExtra(RESULT_SHOULD_PREVENT, shouldPreventSwitch.isChecked());
        setResult(RESULT_OK, data);
        finish();
    };
}
