/*
 * Keeps the logged-in player in one process-wide singleton: QuickGameManager sets it on login and
 * logout, and pay, sendRole and the tests read it.
 */
package com.torrora.android.sdk.service;

import com.torrora.android.sdk.bean.QGUserData;

/**
 * The SDK's managers; the user manager holds the logged-in player.
 */
public class ServiceManager {
    private static final ServiceManager INSTANCE = new ServiceManager();
    private final UserManager userManager = new UserManager();

    public static ServiceManager getInstance() {
        return INSTANCE;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public static class UserManager {
        /**
         * volatile, so a player set on the main thread is seen at once by other threads, such as a
         * test's thread.
         */
        private volatile QGUserData userData;

        /** Null while no player is logged in. */
        public QGUserData getUserData() {
            return userData;
        }

        public void setUserData(QGUserData userData) {
            this.userData = userData;
        }
    }
}
