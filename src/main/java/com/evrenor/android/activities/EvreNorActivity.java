package com.evrenor.android.activities;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.evrenor.android.R;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Base of the app's activities: Rx scheduling bound to the activity lifecycle and the toolbar setup.
 */
public class EvreNorActivity extends RxAppCompatActivity {

    private static final String TAG = "EvreNorActivity";

    /**
     * Subscribes on the io scheduler, observes on the main thread and unsubscribes when the
     * activity reaches the matching lifecycle event.
     */
    protected <T> Observable.Transformer<T, T> applySchedulersAndBindToLifecycle() {
        final Observable.Transformer<T, T> bindToLifecycle = bindToLifecycle();
        return observable -> observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle);
    }

    /**
     * Uses the layout's R.id.toolbar as the support action bar; with hasBackButton the up arrow
     * is shown and finishes the activity.
     */
    protected void setupToolbar(boolean hasBackButton) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar == null) {
            Log.w(TAG, "setupToolbar: no toolbar in " + getClass().getSimpleName() + "'s layout");
            return;
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(hasBackButton);
            actionBar.setHomeButtonEnabled(hasBackButton);
        }
        if (hasBackButton) {
            toolbar.setNavigationOnClickListener(v -> finish());
        }
    }
}
