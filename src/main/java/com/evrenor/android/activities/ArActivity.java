/*
 * Opened by MainActivity.onOpenAR for an enrichment that offers augmented-reality masks: shows the
 * brand logo and the names of the masks asked for, one per line. The AR renderer itself (camera
 * overlay drawing the masks) is not rebuilt here.
 */
package com.evrenor.android.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrenor.android.R;
import com.squareup.picasso.Picasso;

public class ArActivity extends EvreNorActivity {

    private static final String TAG = "ArActivity";
    private static final String EXTRA_LOGO_URL = "logoUrl";
    private static final String EXTRA_MASK_NAMES = "maskNames";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ar);
        setupToolbar(true);
        setTitle(R.string.title_ar);

        ImageView logoImage = (ImageView) findViewById(R.id.logo_image);
        TextView masksText = (TextView) findViewById(R.id.masks_text);

        String logoUrl = getIntent().getStringExtra(EXTRA_LOGO_URL);
        if (!TextUtils.isEmpty(logoUrl)) {
            Picasso.with(this)
                    .load(logoUrl)
                    .into(logoImage);
        }

        String[] maskNames = getIntent().getStringArrayExtra(EXTRA_MASK_NAMES);
        if (maskNames == null) {
            maskNames = new String[0];
        }
        Log.d(TAG, "onCreate: logo '" + logoUrl + "', " + maskNames.length + " masks");
        masksText.setText(TextUtils.join("\n", maskNames));
    }
}
