/*
 * Shows an error dialog whose title and content come from string resource ids, and returns the app
 * to the barcode screen when it closes. Building the dialog calls releaseScanProcessing on the
 * main activity straight away. A static flag shared by all instances stops a second dialog from
 * showing while one is visible. close_dialog reads the same flag so its work runs only once.
 */
package com.evrenor.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evrenor.android.R;
import com.evrenor.android.activities.MainActivity;

public class BcErrorDialog extends AlertDialog.Builder {
	private Context context;
	private Activity activity;
	private String content;
	private AlertDialog alertDialog;
	private static boolean dialogShown = false;
	private String title;


	/**
	 * title and content are string resource ids, resolved through a_'s resources, so a_ must not
	 * be null.
	 */
	public BcErrorDialog(Context context, int title, int content, Activity a_)
	{
		super(context);
		this.context = context;
		this.activity = a_;

		this.title = get_text(title);
		this.content = get_text(content);

		// This runs when the dialog is built, whether or not it is ever shown.
		MainActivity.get_ma().releaseScanProcessing();
	}

	private String get_text(int r_id_)
	{
		Resources res = this.activity.getResources();

		return res.getString(r_id_);
	}

	@Override
	public AlertDialog show() {
		if(dialogShown) {
			// Returns null instead of a dialog while another instance is showing, so callers must
			// allow for null.
			return null;
		}

		LayoutInflater inflater = LayoutInflater.from(this.context);
		View view = inflater.inflate(R.layout.dialog_barcode_error, null);

		TextView title = (TextView)view.findViewById(R.id.title);
		title.setText(this.title);

		TextView contentText = (TextView)view.findViewById(R.id.content);
		contentText.setText(this.content);

		view.findViewById(R.id.ok_button).setOnClickListener(v -> {
			alertDialog.dismiss();
			close_dialog();
		});

		setView(view);
		this.alertDialog = super.create();
		// This listener only matters when the dialog is returned unshown. Once the dialog is
		// shown, it is replaced by the listener that calls close_dialog.
		this.alertDialog.setOnDismissListener(dialog -> dialogShown = false);

		// While the activity is finishing, the dialog is created but not shown, and the flag stays
		// false.
		if(this.context instanceof Activity && ((Activity) this.context).isFinishing()) {
			return this.alertDialog;
		}

		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alertDialog.show();

		dialogShown = true;

		alertDialog.setOnDismissListener(dialog -> {
			close_dialog();
		});

		set_layout();

		return this.alertDialog;
	}

	private void close_dialog()
	{
		// Runs once for the OK button and once for the dismiss it causes: only the first goes back
		if (!dialogShown) {
			return;
		}
		dialogShown = false;

		MainActivity.get_ma().openBarcodeFragment(false);
		// Only an activity other than MainActivity is sent back. The main activity relies on
		// openBarcodeFragment alone.
		if(this.activity instanceof MainActivity)
		{
		}else
		{
			this.activity.onBackPressed();
		}

	}

	private void set_layout()
	{
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// For example, a 1080×1920 screen gives a dialog of 756×960: 70% of the width and half the
		// height.
		int width = (int)(size.x*0.7);
		int height = (int)(size.y*0.5);
		alertDialog.getWindow().setLayout(width, height);
	}
}
