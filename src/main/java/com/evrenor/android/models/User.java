/*
 * Request body for the users and users/login endpoints, in an email-password form and a Facebook
 * form.
 */
package com.evrenor.android.models;

public class User {
    public String email;
    public String password;
    public String facebookId;
    public String authToken;
    public String deviceId;
    public String advertisingId;

    /**
     * Email-password form: facebookId and authToken stay null.
     */
    public User(String email, String password, String deviceId, String advertisingId) {
        this.email = email;
        this.password = password;
        this.deviceId = deviceId;
        this.advertisingId = advertisingId;
    }

    /**
     * Facebook form: password stays null.
     */
    public User(String email, String facebookId, String authToken, String deviceId, String advertisingId) {
        this.email = email;
        this.facebookId = facebookId;
        this.authToken = authToken;
        this.deviceId = deviceId;
        this.advertisingId = advertisingId;
    }
}
