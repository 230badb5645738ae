/*
 * Shows the signed-in user's profile screen, records a screen view in Google Analytics, and offers
 * a logout button. Logout signs out of Facebook, clears the stored login in Preferences, deletes
 * every locally stored Scan, then replaces this screen with LoginActivity.
 */
package com.evrenor.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.evrenor.android.EvreNorApplication;
import com.evrenor.android.R;
import com.evrenor.android.db.CupboardDBHelper;
import com.evrenor.android.models.Scan;
import com.evrenor.android.utils.Preferences;

import nl.nl2312.rxcupboard.RxCupboard;
import nl.nl2312.rxcupboard.RxDatabase;

public class MyProfileActivity extends EvreNorActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myprofile);
        setupToolbar(true);

        View logout = findViewById(R.id.logout_button);
        logout.setOnClickListener(v -> logout());

        // Google Analytics
        Tracker t = ((EvreNorApplication) getApplication()).getDefaultTracker();
        t.setScreenName("MY_PROFILE");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void logout() {
        // facebook logout
        LoginManager.getInstance().logOut();
        // logging out of the stored preferences
        Preferences.from(this).logout();
        // deleting local scans
        RxDatabase rxCupboard = RxCupboard.withDefault(CupboardDBHelper.getConnection(this));
        // Removes all rows of the Scan type, so scans stored by the previous user are not kept for
        // the next one.
        rxCupboard.query(Scan.class).subscribe(rxCupboard.delete());

        // Finishes this screen before opening login, so Back from login does not return to the
        // logged-out profile.
        finish();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("fromMainActivity", true);
        startActivity(intent);
    }
}
