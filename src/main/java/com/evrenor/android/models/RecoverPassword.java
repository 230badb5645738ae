/*
 * Request body of the users/password endpoint, naming the account whose password is to be
 * recovered.
 */
package com.evrenor.android.models;

public class RecoverPassword {
    public String email;

    public RecoverPassword(String email) {
        this.email = email;
    }
}
