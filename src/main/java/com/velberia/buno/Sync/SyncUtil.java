/*
 * Checks for and creates the device account of type com.velberia.buno.Sync, under which the sync
 * framework runs sync for the com.velberia.buno.provider authority for the signed-in Parse user.
 */
package com.velberia.buno.Sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.parse.ParseUser;

public class SyncUtil {

    private Context ctx;
    private String TAG = SyncUtil.class.getSimpleName();

    public SyncUtil(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Returns false both when no such account exists and when the lookup throws.
     */
    public boolean isSyncAccountExists() {
        boolean exists = false;

        try {
            Account[] accounts = ((AccountManager) ctx.getSystemService(Context.ACCOUNT_SERVICE))
                    .getAccountsByType("com.velberia.buno.Sync");
            if (accounts.length > 0) {
                exists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return exists;
    }

    /**
     * Needs a signed-in Parse user; the account is named by that user's email and stores the
     * user's objectId as user data and as its auth token.
     */
    public void createSyncAccount(String pwd) throws Exception {
        Account newAccount = new Account(
                ParseUser.getCurrentUser().getEmail(), "com.velberia.buno.Sync");
        AccountManager accountManager =
                (AccountManager) ctx.getSystemService(
                        Context.ACCOUNT_SERVICE);
        Bundle userData = new Bundle();
        userData.putString("userObjectId", ParseUser.getCurrentUser().getObjectId());
        // addAccountExplicitly returns false when the account cannot be added, for instance if it
        // already exists, and then no sync settings are changed.
        if (accountManager.addAccountExplicitly(newAccount, pwd, userData)) {
            accountManager.setAuthToken(newAccount, "com.velberia.buno.Sync", ParseUser.getCurrentUser().getObjectId());
            ContentResolver.setIsSyncable(newAccount, "com.velberia.buno.provider", 1);
            // Turns on automatic sync for the whole device, not just this account.
            ContentResolver.setMasterSyncAutomatically(true);
            ContentResolver.setSyncAutomatically(newAccount, "com.velberia.buno.provider", true);
            // The period is in seconds, so sync is requested about every 120 seconds, i.e. two
            // minutes.
            ContentResolver.addPeriodicSync(newAccount, "com.velberia.buno.provider", new Bundle(), 120L);

            Log.i(TAG, "Account Created");
        } else {
            Log.i(TAG, "Account Can't Created Some Error Occur");
        }

    }
}
