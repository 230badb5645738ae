/*
 * Builds a dialog where the user types a URL or starts a contact or PDF picker. When the user
 * validates, the typed URL goes to a listener. The pickers start through startActivityForResult on
 * the host activity, using EnrichmentActivity's request codes, so their results arrive in that
 * activity. The activity can then label the buttons through setPdf and setContactName, which work
 * only after show has inflated the view.
 */
package com.evrenor.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;

import com.evrenor.android.R;
import com.evrenor.android.activities.EnrichmentActivity;

/*
 * Dialog for adding documents (url, contact or Pdf) to link with the product
 */
public class AddDocumentsDialog extends AlertDialog.Builder {
    /**
     * This must be an Activity, because both picker methods cast it to one in order to launch.
     */
    private Context context;
    private String url;
    private AlertDialog alertDialog;
    private AppCompatEditText urlEdit;
    private AppCompatButton addContactButton;
    private AppCompatButton addPdfButton;
    private AppCompatButton validateButton;

    public interface OnValidationListener {
        void onValidation(String url);
    }

    public AddDocumentsDialog(Context context) {
        super(context);
        this.context = context;
    }

    public AlertDialog show(final OnValidationListener listener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_add_documents, null);

        urlEdit = (AppCompatEditText) view.findViewById(R.id.url_edit);
        addContactButton = (AppCompatButton) view.findViewById(R.id.add_contact_button);
        addPdfButton = (AppCompatButton) view.findViewById(R.id.add_pdf_button);
        validateButton = (AppCompatButton) view.findViewById(R.id.validate_button);

        addContactButton.setOnClickListener(v -> getContact());
        addPdfButton.setOnClickListener(v -> getPdf());
        validateButton.setOnClickListener(v -> {
            // Only the typed URL reaches the listener. A chosen contact or PDF comes back through
            // the activity result instead.
            url = urlEdit.getText().toString();
            listener.onValidation(url);
            alertDialog.dismiss();
        });

        setView(view);
        // The dialog is kept so the validate handler can dismiss it.
        alertDialog = super.show();
        return alertDialog;
    }

    /*
     * Change the text of the pdf button when a pdf document has been chosen
     */
    public void setPdf(String pdf) {
        // addPdfButton is null until show runs, so calling this earlier throws a
        // NullPointerException. The same holds for setContactName.
        addPdfButton.setText(pdf);
    }

    public void setContactName(String contactName) {
        addContactButton.setText(contactName);
    }

    /*
     * Open Android document explorer to allow user to import pdf documents
     */
    private void getPdf() {
        Intent intent = new Intent();
        // Limits the picker to openable PDF content. The result returns to the activity under
        // REQUEST_PDF.
        intent.setType("application/pdf");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        ((Activity)context).startActivityForResult(intent, EnrichmentActivity.REQUEST_PDF);
    }

    /*
     * Open Android contact explorer to allow user to import a contact
     */
    private void getContact() {
        // Opens the contacts list for picking one contact. The result returns to the activity
        // under REQUEST_CONTACT.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        ((Activity)context).startActivityForResult(intent, EnrichmentActivity.REQUEST_CONTACT);
    }
}
