/*
 * Shows and hides views with short alpha animations, using the platform's short animation time as
 * the duration. Each call first cancels the view's running animation, so a fade-in and a fade-out
 * can follow each other without the older one finishing on top.
 */
package com.evrenor.android.utils;

import android.view.View;

/**
 * Alpha fades that also set the views' visibility.
 */
public class Animations {

    private static final String TAG = "Animations";

    private static long duration(View view) {
        return view.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public static void fadeIn(View view) {
        view.animate().cancel();
        if (view.getVisibility() != View.VISIBLE) {
            // A hidden view starts fully transparent so that it visibly fades in; a view that is
            // already visible fades up from its current alpha.
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate()
                .alpha(1f)
                .setDuration(duration(view))
                .setListener(null);
    }

    public static void fadeOut(View view) {
        view.animate().cancel();
        view.animate()
                .alpha(0f)
                .setDuration(duration(view))
                .setListener(null)
                .withEndAction(() -> {
                    // a fade-in started meanwhile keeps the view shown
                    if (view.getAlpha() == 0f) {
                        view.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Fades shown in while hidden fades out.
     */
    public static void crossFade(View shown, View hidden) {
        fadeIn(shown);
        fadeOut(hidden);
    }
}
