/*
 * Keeps one process-wide SimpleSyncAdapter, built under a static lock by the first instance of
 * this service to be created, and returns its binder on every bind.
 */
package com.velberia.buno.Sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SimpleSyncAdapterService extends Service {

    private String TAG = SimpleSyncAdapterService.class.getSimpleName();

    private static SimpleSyncAdapter sSyncAdapter = null;

    private static final Object sSyncAdapterLock = new Object();

    @Override
    public void onCreate() {
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                // Built from the application context, so the static adapter holds no reference to
                // this service.
                sSyncAdapter = new SimpleSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
