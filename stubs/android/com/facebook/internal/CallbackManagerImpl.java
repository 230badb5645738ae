/*
 * Stand-in for the Facebook Android SDK's CallbackManager implementation: a table of result
 * handlers by request code, filled by LoginButton.registerCallback.
 */
package com.facebook.internal;

import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;

import com.facebook.CallbackManager;

/**
 * Looks results up by request code only; unlike the SDK's, it has no static callbacks to fall back
 * on.
 */
public class CallbackManagerImpl implements CallbackManager {

    private static final String TAG = "CallbackManagerImpl";

    private final SparseArray<Callback> callbacks = new SparseArray<>();

    public interface Callback {

        void onActivityResult(int resultCode, Intent data);
    }

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        if (callback == null) {
            Log.d(TAG, "no callback for request " + requestCode);
            return false;
        }
        callback.onActivityResult(resultCode, data);
        return true;
    }
}
