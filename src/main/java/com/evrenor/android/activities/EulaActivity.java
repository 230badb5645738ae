/*
 * Shows the licence agreement: the layout holds the text in a scroll view.
 */
package com.evrenor.android.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.evrenor.android.R;

public class EulaActivity extends EvreNorActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);
        setupToolbar(true);
        setTitle(R.string.title_eula);
    }
}
