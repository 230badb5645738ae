/*
 * Reply body of the users/login and users endpoints; CreateAccountActivity stores all three fields
 * as the session.
 */
package com.evrenor.android.models;

public class LoginResponse {
    public String email;
    public String authToken;
    public boolean allowAlerts;
}
