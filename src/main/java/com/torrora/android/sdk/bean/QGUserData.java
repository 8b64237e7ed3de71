/*
 * Immutable pair of uid and token; the token is what pay and sendRole send, and the test expects a
 * new one on each login.
 */
package com.torrora.android.sdk.bean;

/**
 * The logged-in player, as the server's /login gives it.
 */
public class QGUserData {
    private final String uid;
    private final String token;

    public QGUserData(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }
}
