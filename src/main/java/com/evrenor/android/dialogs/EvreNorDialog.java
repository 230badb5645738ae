/*
 * Builds an info dialog from one layout in two forms. show() displays a single continue button,
 * while show(listener) displays positive and negative buttons that report to the listener. Both
 * forms hide the unused button group, create the dialog, and skip showing it while the activity is
 * finishing. A static flag shared by every instance keeps more than one from being visible at a
 * time. Custom button labels come from setButtonsText, which must be called before show(listener).
 */
package com.evrenor.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evrenor.android.R;

/*
 * Can be just text + ok button (show() without parameter) or two buttons (show(OnDialogResponseListener listener)).
 */
public class EvreNorDialog extends AlertDialog.Builder {
	private Context context;
	private String content;
	private String title;

	private String positiveText;
	private String negativeText;
	private AlertDialog alertDialog;
	/**
	 * Because the flag is static, it blocks any EvreNorDialog, not just this one. The buttons and
	 * the dismiss listener both clear it.
	 */
	private static boolean dialogShown = false;

	public interface OnDialogResponseListener {
		void onPositive();
		void onNegative();
	}

	public EvreNorDialog(Context context, String title, String content) {
		super(context);
		this.context = context;
		this.title = title;
		this.content = content;
	}

	@Override
	public AlertDialog show() {
		if (dialogShown) {
			// Returns null while another dialog is showing, so callers must allow for null.
			return null;
		}

		LayoutInflater inflater = LayoutInflater.from(this.context);
		View view = inflater.inflate(R.layout.dialog_info, null);

		((TextView) view.findViewById(R.id.title_text)).setText(title);
		((TextView) view.findViewById(R.id.content_text)).setText(content);

		view.findViewById(R.id.buttons_layout).setVisibility(View.GONE);
		view.findViewById(R.id.continue_button).setVisibility(View.VISIBLE);

		view.findViewById(R.id.continue_button).setOnClickListener(v -> {
			alertDialog.dismiss();
			dialogShown = false;
		});

		setView(view);
		this.alertDialog = super.create();
		// Closing the dialog with back or an outside touch also clears the flag.
		this.alertDialog.setOnDismissListener(dialog -> dialogShown = false);

		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return alertDialog;
		}

		// Unlike the two-button form, this form keeps the default window background.
		alertDialog.show();

		dialogShown = true;
		return this.alertDialog;
	}

	public void setButtonsText(String positiveText, String negativeText) {
		this.positiveText = positiveText;
		this.negativeText = negativeText;
	}

	public AlertDialog show(final OnDialogResponseListener listener) {
		if (dialogShown) {
			return null;
		}

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_info, null);

		((TextView) view.findViewById(R.id.title_text)).setText(title);
		((TextView) view.findViewById(R.id.content_text)).setText(content);

		view.findViewById(R.id.continue_button).setVisibility(View.GONE);
		view.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);

		AppCompatButton positiveButton = (AppCompatButton) view.findViewById(R.id.positive_button);
		AppCompatButton negativeButton = (AppCompatButton) view.findViewById(R.id.negative_button);

		// When no label was set, the button keeps the label from the layout.
		if (positiveText != null) {
			positiveButton.setText(positiveText);
		}
		if (negativeText != null) {
			negativeButton.setText(negativeText);
		}

		positiveButton.setOnClickListener(v -> {
			alertDialog.dismiss();
			// The flag is cleared here, before the callback, so the listener can show another
			// dialog at once without waiting on the dismiss listener.
			dialogShown = false;
			if (listener != null) {
				listener.onPositive();
			}
		});
		negativeButton.setOnClickListener(v -> {
			alertDialog.dismiss();
			dialogShown = false;
			if (listener != null) {
				listener.onNegative();
			}
		});

		setView(view);
		this.alertDialog = super.create();
		this.alertDialog.setOnDismissListener(dialog -> dialogShown = false);

		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return alertDialog;
		}

		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alertDialog.show();

		dialogShown = true;
		return this.alertDialog;
	}
}
