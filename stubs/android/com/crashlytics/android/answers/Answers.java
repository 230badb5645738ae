/*
 * Stand-in for Fabric Answers' com.crashlytics.android.answers.Answers: logs the events it is given
 * instead of sending them.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logRating(RatingEvent event) {
        Log.i(TAG, "logRating " + event);
    }
}
