/*
 * Looks up accounts of the app's sync type on its own thread and requests an immediate sync of the
 * provider authority for the first one.
 */
package com.velberia.buno.Sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

/**
 * Asks the Android sync framework to sync the app's account now, after a local change.
 */
public class SyncThread extends Thread {

    private Context context;

    public SyncThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.velberia.buno.Sync");
        // With no such account, the run ends without requesting anything.
        if (accounts.length > 0) {
            Bundle extras = new Bundle();
            // MANUAL and EXPEDITED together ask the framework to run the sync now, ignoring the
            // usual sync settings and backoff.
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(accounts[0], "com.velberia.buno.provider", extras);
        }
    }
}
