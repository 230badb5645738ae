/*
 * Stand-in for the Facebook Android SDK's com.facebook.login.LoginManager: signs the stand-in's
 * local account in (the result goes, on the main looper, through the CallbackManager to the
 * callback registered for LOGIN_REQUEST_CODE) and out (clears the current token).
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.LocalAccount;

import java.util.Collection;

public class LoginManager {

    private static final String TAG = "LoginManager";
    public static final int LOGIN_REQUEST_CODE = 64206;
    private static final String EXTRA_TOKEN = "com.facebook.login.token";
    private static final String EXTRA_USER_ID = "com.facebook.login.userId";

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** Routes the sign-in results that reach callbackManager to callback. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, use CallbackManager.Factory.create()");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
                return;
            }
            if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(EXTRA_TOKEN) == null) {
                callback.onError(new FacebookException("Sign-in failed: no token in the result"));
                return;
            }
            callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra(EXTRA_TOKEN),
                    data.getStringExtra(EXTRA_USER_ID))));
        });
    }

    /** Signs the local account in with the permissions and posts the result to callbackManager. */
    public void logIn(CallbackManager callbackManager, Collection<String> permissions) {
        AccessToken token = LocalAccount.signIn(permissions);
        AccessToken.setCurrentAccessToken(token);
        Log.i(TAG, "signed in " + token + " with " + permissions);
        Intent data = new Intent()
                .putExtra(EXTRA_TOKEN, token.getToken())
                .putExtra(EXTRA_USER_ID, token.getUserId());
        new Handler(Looper.getMainLooper()).post(() ->
                callbackManager.onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_OK, data));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Log.i(TAG, "signed out");
    }
}
