/*
 * Pages through every tutorial screen. Opened from MainActivity's drawer, it gets a back button.
 */
package com.evrenor.android.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;

import com.evrenor.android.R;
import com.evrenor.android.adapters.TutorialPagerAdapter;

public class TutorialActivity extends EvreNorActivity {

    /**
     * Intent extra that, when true, gives the toolbar a back button.
     */
    private static final String EXTRA_FROM_MAIN_ACTIVITY = "extraFromMainActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        setupToolbar(getIntent().getBooleanExtra(EXTRA_FROM_MAIN_ACTIVITY, false));
        setTitle(R.string.title_tutorial);

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new TutorialPagerAdapter(TutorialPagerAdapter.TUTORIAL_ALL));
    }
}
