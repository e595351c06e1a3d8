/*
 * Creates one SimpleAuthenticator per instance of this service in onCreate and returns that
 * authenticator's binder to every client that binds.
 */
package com.velberia.buno.Sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SimpleAuthenticatorService extends Service {

    private String TAG = SimpleAuthenticatorService.class.getSimpleName();
    private SimpleAuthenticator mAuthenticator;


    @Override
    public void onCreate() {
        mAuthenticator = new SimpleAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
