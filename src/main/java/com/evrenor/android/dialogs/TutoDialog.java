/*
 * Shows a tutorial dialog over an activity. After set_in_scan_mode_error, it reuses the same
 * layout with a different image and title and content strings, and hides the info view. When it
 * closes, it sends the main activity back to the barcode fragment and, if a fragment was passed
 * in, calls that fragment's bc_anim. A static flag shared by all instances stops a second copy
 * from showing.
 */
package com.evrenor.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrenor.android.R;
import com.evrenor.android.activities.MainActivity;
import com.evrenor.android.fragments.BarCodeFragment;

public class TutoDialog extends AlertDialog.Builder {
	private Activity activity;
	private AlertDialog alertDialog;
	private static boolean dialogShown = false;
	/**
	 * This stays null with the one-argument constructor, and then no animation call is made on
	 * close.
	 */
	private BarCodeFragment barCodeFragment;
	private boolean scan_mode =false;

	public TutoDialog(Activity a_) {
		super(a_);
		this.activity = a_;
	}

	public TutoDialog(Activity a_, BarCodeFragment barcode_fragment_) {
		super(a_);
		this.activity = a_;
		this.barCodeFragment = barcode_fragment_;
	}

	/**
	 * This must be called before show, because show reads scan_mode while building the view.
	 */
	public void set_in_scan_mode_error()
	{
		this.scan_mode = true;
	}

	@Override
	public AlertDialog show() {
		if(dialogShown) {
			return null;
		}

		LayoutInflater inflater = LayoutInflater.from(this.activity);
		View view = inflater.inflate(R.layout.dialog_tuto, null);

		if(scan_mode)
		{
			view.findViewById(R.id.info).setVisibility(View.GONE);

			ImageView pic = (ImageView)view.findViewById(R.id.image);
			pic.setImageResource(R.drawable.scan_unknown);

			TextView title = (TextView)view.findViewById(R.id.title);
			title.setText(this.activity.getText(R.string.dialog_scan_nrs_title));

			TextView content = (TextView)view.findViewById(R.id.content);
			content.setText(this.activity.getText(R.string.dialog_scan_nrs_content));
		}

		view.findViewById(R.id.ok_button).setOnClickListener(v -> {
			alertDialog.dismiss();
			close_dialog();
		});

		setView(view);
		this.alertDialog = super.create();
		this.alertDialog.setOnDismissListener(dialog -> dialogShown = false);

		// While the activity is finishing, the dialog is returned unshown and the flag stays
		// false.
		if(this.activity.isFinishing()) {
			return this.alertDialog;
		}

		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alertDialog.show();

		dialogShown = true;

		// Once shown, this listener replaces the one that only cleared the flag. Closing now also
		// goes back to the barcode fragment.
		alertDialog.setOnDismissListener(dialog -> {
			close_dialog();

			if(barCodeFragment!=null) {
				barCodeFragment.bc_anim();
			}
		});

		set_layout();

		return this.alertDialog;
	}

	/**
	 * The activity must be a MainActivity, because of the cast below.
	 */
	private void close_dialog() {
		dialogShown = false;

		((MainActivity)this.activity).openBarcodeFragment(false);
	}

	private void set_layout() {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// The dialog takes 70% of each screen dimension. For example, 1080×1920 gives 756×1344.
		int width = (int)(size.x*0.7);
		int height = (int)(size.y*0.7);
		alertDialog.getWindow().setLayout(width, height);
	}
}
