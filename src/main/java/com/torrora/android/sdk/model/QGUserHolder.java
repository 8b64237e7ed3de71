/*
 * Wraps the state code that QuickGameManager passes with the user: 1 after a usable /login reply,
 * -1 after a failure.
 */
package com.torrora.android.sdk.model;

/**
 * The outcome of a login: state code 1 is success, any other code a failure.
 */
public class QGUserHolder {
    private final int stateCode;

    public QGUserHolder(int stateCode) {
        this.stateCode = stateCode;
    }

    public int getStateCode() {
        return stateCode;
    }
}
