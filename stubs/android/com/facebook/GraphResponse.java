/*
 * Stand-in for the Facebook Android SDK's com.facebook.GraphResponse: the answer to a Graph
 * request, a JSON object or an error.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final int responseCode;
    private final JSONObject jsonObject;
    private final String error;

    GraphResponse(int responseCode, JSONObject jsonObject, String error) {
        this.responseCode = responseCode;
        this.jsonObject = jsonObject;
        this.error = error;
    }

    @Override
    public String toString() {
        return "{Response:  responseCode: " + responseCode + ", graphObject: " + jsonObject + ", error: " + error + "}";
    }
}
