/*
 * Stand-in for the Facebook Android SDK's com.facebook.GraphRequest, limited to the "me" request,
 * answered from the stand-in's local account (com.facebook.internal.LocalAccount): the "id" and the
 * fields asked for in the "fields" parameter that the token may read ("email" needs the email
 * permission). The callback runs on the main looper.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.internal.LocalAccount;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

/**
 * Answers only the "me" request, and locally rather than through the Graph API. The object holds
 * the id and, when asked for and granted, the email. Other fields, and the id-and-name default
 * when no fields are given, are not returned, unlike the real API.
 */
public class GraphRequest {

    private static final String TAG = "GraphRequest";

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {

        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject object = null;
            GraphResponse response;
            try {
                object = answerMe();
                response = new GraphResponse(200, object, null);
            } catch (FacebookException e) {
                response = new GraphResponse(400, null, e.getMessage());
            } catch (JSONException e) {
                response = new GraphResponse(500, null, e.getMessage());
            }
            Log.d(TAG, "me " + response);
            if (callback != null) {
                callback.onCompleted(object, response);
            }
        });
    }

    private JSONObject answerMe() throws JSONException {
        Set<String> granted = accessToken == null ? null : LocalAccount.permissionsOf(accessToken.getToken());
        if (granted == null) {
            throw new FacebookException("Invalid OAuth access token.");
        }
        JSONObject me = new JSONObject();
        me.put("id", LocalAccount.USER_ID);
        String fields = parameters.getString("fields", "");
        for (String field : fields.split(",")) {
            if (field.trim().equals("email") && granted.contains("email")) {
                me.put("email", LocalAccount.EMAIL);
            }
        }
        return me;
    }
}
