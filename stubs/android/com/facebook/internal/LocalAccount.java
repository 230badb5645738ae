/*
 * Stand-in for the Facebook sign-in service: one local account, the tokens issued for it and the
 * permissions each token was granted.
 */
package com.facebook.internal;

import com.facebook.AccessToken;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class LocalAccount {

    public static final String USER_ID = "100004281953706";
    public static final String EMAIL = "fb.user@example.com";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Set<String>> GRANTED_BY_TOKEN = new HashMap<>();

    private LocalAccount() {
    }

    /** Signs the account in: a new random token granted the asked permissions. */
    public static synchronized AccessToken signIn(Collection<String> permissions) {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder("EAA");
        for (byte b : bytes) {
            token.append(String.format("%02x", b & 0xff));
        }
        Set<String> granted = new HashSet<>(permissions);
        granted.add("public_profile");
        GRANTED_BY_TOKEN.put(token.toString(), granted);
        return new AccessToken(token.toString(), USER_ID);
    }

    /** The permissions granted to the token, or null when this account never issued it. */
    public static synchronized Set<String> permissionsOf(String token) {
        Set<String> granted = GRANTED_BY_TOKEN.get(token);
        return granted == null ? null : new HashSet<>(granted);
    }
}
