/*
 * getAuthToken answers from the token already stored with the account and never contacts a server.
 * Every other callback returns null.
 */
package com.velberia.buno.Sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

/**
 * Authenticator of the app's sync account type. Accounts are made by SyncUtil at sign-in, with
 * the user's objectId as the auth token, so this only hands that token back.
 */
public class SimpleAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Needed to reach the AccountManager that holds the stored token.
     */
    private Context context;

    public SimpleAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        // peekAuthToken returns the cached token or null. An account with no token stored for this
        // type therefore gets a bundle whose auth token is null, not a prompt or an error.
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, AccountManager.get(context).peekAuthToken(account, authTokenType));
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        // Returning null here offers no screen for adding an account from system settings;
        // accounts come only from the app's own sign-in flow.
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        return null;
    }
}
