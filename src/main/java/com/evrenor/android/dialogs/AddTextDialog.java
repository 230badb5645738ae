/*
 * Shows a dialog with title and content fields, filled in from the constructor, and hands both
 * texts to a listener when the user validates. One TextWatcher on both fields checks them again
 * after every edit. It keeps the validate button disabled and dimmed while either field is empty.
 * The watcher uses views that show assigns, so it only works once show has run.
 */
package com.evrenor.android.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;

import com.evrenor.android.R;

/*
 * Dialog for editing the content of a text card
 */
public class AddTextDialog extends AlertDialog.Builder {
    private Context context;
    /**
     * Null arguments become empty strings, so the isEmpty checks in show and in the watcher never
     * get a null.
     */
    private String title;
    private String content;
    private AlertDialog alertDialog;

    private AppCompatEditText titleEdit;
    private AppCompatEditText contentEdit;
    private AppCompatButton validateButton;

    public interface OnValidationListener {
        void onValidation(String title, String content);
    }

    /*
     * Simple text watcher to enable/disable the button when the edit text is not empty
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Both fields are read on every edit, not only the one that changed, because the
            // button depends on both. Whitespace-only text counts as not empty.
            title = titleEdit.getText().toString();
            content = contentEdit.getText().toString();
            if (title.isEmpty() || content.isEmpty()) {
                // An alpha of 0.7 dims the disabled button, and 1 restores full opacity.
                validateButton.setAlpha(0.7f);
                validateButton.setEnabled(false);
            }
            else {
                validateButton.setAlpha(1);
                validateButton.setEnabled(true);
            }
        }
    };

    public AddTextDialog(Context context, String title, String content) {
        super(context);
        this.context = context;
        this.title = title;
        this.content = content;

        if (title == null) {
            this.title = "";
        }
        if (content == null) {
            this.content = "";
        }
    }

    public AlertDialog show(final OnValidationListener listener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_add_text, null);

        titleEdit = (AppCompatEditText) view.findViewById(R.id.title_edit);
        contentEdit = (AppCompatEditText) view.findViewById(R.id.content_edit);
        validateButton = (AppCompatButton) view.findViewById(R.id.validate_button);

        validateButton.setOnClickListener(v -> {
            title = titleEdit.getText().toString();
            content = contentEdit.getText().toString();
            // The listener gets the raw field text, without trimming.
            listener.onValidation(title, content);
            alertDialog.dismiss();
        });

        // The fields are filled before the watcher is attached, so this initial text doesn't fire
        // it. The check below sets the starting state instead.
        titleEdit.setText(title);
        contentEdit.setText(content);

        titleEdit.addTextChangedListener(textWatcher);
        contentEdit.addTextChangedListener(textWatcher);

        // For example, title "Notes" with empty content leaves the button disabled until some
        // content is typed.
        if (title.isEmpty() || content.isEmpty()) {
            validateButton.setAlpha(0.7f);
            validateButton.setEnabled(false);
        }

        setView(view);
        alertDialog = super.show();
        return alertDialog;
    }
}
