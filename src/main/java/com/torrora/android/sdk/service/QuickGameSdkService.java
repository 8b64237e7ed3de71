/*
 * Bound service whose every bind returns a new PaymentBinder tied to this service's context,
 * through which clients ask the server to verify purchases.
 */
package com.torrora.android.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.torrora.android.sdk.service.binder.PaymentBinder;

/**
 * The payment service that GooglePayHelper binds: it verifies purchases with the server.
 */
public class QuickGameSdkService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new PaymentBinder(this);
    }
}
