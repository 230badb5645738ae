/*
 * Stand-in for the Facebook Android SDK's com.facebook.login.widget.LoginButton: a button that
 * signs in the stand-in's local account through LoginManager with the read permissions it was
 * given, the result going to the callback registered with registerCallback.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

    private static final String TAG = "LoginButton";

    private List<String> readPermissions = new ArrayList<>();
    private CallbackManager callbackManager;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
        super.setOnClickListener(view -> logIn());
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = new ArrayList<>(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }

    private void logIn() {
        if (callbackManager == null) {
            Log.w(TAG, "no callback registered, sign-in not started");
            return;
        }
        LoginManager.getInstance().logIn(callbackManager, readPermissions);
    }
}
