/*
 * Binds a list of Scan records to recycler rows that show brand, product label, creation time, an
 * optional first-scan section and a thumbnail. onCreateViewHolder inflates one row layout and
 * caches its child views in the nested holder. onBindViewHolder fills that holder from the scan at
 * the given position, using one date format shared by all rows. The list is stored as passed, not
 * copied, so changes to it appear only after the adapter is notified.
 */
package com.evrenor.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrenor.android.R;
import com.evrenor.android.models.Scan;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ScansListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private final List<Scan> scanList;
	private final DateFormat dateFormat;

	public ScansListAdapter(List<Scan> scanList) {
		this.scanList = scanList;
		// The pattern gives, for example, "05-03-24 / 14:07": day, month and two-digit year, then
		// the time on a 24-hour clock.
		this.dateFormat = new SimpleDateFormat("dd-MM-yy / HH:mm", Locale.getDefault());
		// The device's default time zone is read once, here, and used for every row afterwards.
		dateFormat.setTimeZone(Calendar.getInstance().getTimeZone());
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scan, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final Context context = holder.itemView.getContext();
		final Scan scan = scanList.get(position);
		// This cast holds because onCreateViewHolder creates no other holder type.
		final ViewHolder viewHolder = ((ViewHolder)holder);

		viewHolder.brandText.setText(scan.brandName);
		viewHolder.referenceText.setText(scan.productLabel);
		viewHolder.datetimeText.setText(dateFormat.format(scan.creationDate));

		// Rows are recycled, so both branches must set visibility. Otherwise a reused row would
		// keep the section of the scan it showed before.
		if (scan.scanDate != null) {
			viewHolder.scanDateLayout.setVisibility(View.VISIBLE);
			// A null or empty receiver name falls back to the receiver_unknown string.
			if (scan.receiverName != null && !scan.receiverName.isEmpty()) {
				viewHolder.receiverNameText.setText(scan.receiverName);
			} else {
				viewHolder.receiverNameText.setText(R.string.receiver_unknown);
			}
			viewHolder.firstScanDateText.setText(dateFormat.format(scan.scanDate));
		} else {
			viewHolder.scanDateLayout.setVisibility(View.GONE);
		}

		// A path that starts with "http" (which includes "https") is loaded as a URL. Anything
		// else is loaded as a local file path.
		if (scan.thumbnailUrl != null) {
			RequestCreator requestCreator;
			//Online
			if (scan.thumbnailUrl.startsWith("http")) {
				requestCreator = Picasso.with(context).load(scan.thumbnailUrl);
			//Local
			} else {
				requestCreator = Picasso.with(context).load(new File(scan.thumbnailUrl));
			}
			requestCreator.into(viewHolder.packagingImage);
		} else {
			// A recycled row may still have a load running from its earlier scan. Cancelling it
			// before clearing the image stops that load from filling the image later.
			Picasso.with(context).cancelRequest(viewHolder.packagingImage);
			viewHolder.packagingImage.setImageDrawable(null);
		}
	}

	@Override
	public int getItemCount() {
		return scanList.size();
	}

	/**
	 * Looks up each row's child views once per inflated row, so binding needs no further
	 * findViewById calls.
	 */
	private static class ViewHolder extends RecyclerView.ViewHolder {
		private final TextView brandText;
		private final TextView referenceText;
		private final TextView datetimeText;
		private final ImageView packagingImage;
		private final TextView receiverNameText;
		private final TextView firstScanDateText;
		private final View scanDateLayout;

		private ViewHolder(View view) {
			super(view);
			brandText = (TextView) view.findViewById(R.id.brand_text);
			referenceText = (TextView) view.findViewById(R.id.reference_text);
			datetimeText = (TextView) view.findViewById(R.id.datetime_text);
			packagingImage = (ImageView) view.findViewById(R.id.packaging_image);
			receiverNameText = (TextView) view.findViewById(R.id.receiver_name_text);
			firstScanDateText = (TextView) view.findViewById(R.id.first_scan_date_text);
			scanDateLayout = view.findViewById(R.id.scan_date_layout);
		}
	}
}
