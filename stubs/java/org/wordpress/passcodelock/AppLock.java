// A small stand-in for the WordPress passcodelock library's app lock (org.wordpress.passcodelock),
// written from the app's calls: isPasswordLocked(), plus what PasscodeManagePasswordActivity needs.
package org.wordpress.passcodelock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Keeps the SHA-256 hash of the passcode (never the passcode itself) in the app's default
 * SharedPreferences. The app is locked while a hash is stored.
 */
public class AppLock {
    private static final String PASSCODE_HASH_KEY = "passcodelock_passcode_hash";

    private final SharedPreferences prefs;

    AppLock(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public boolean isPasswordLocked() {
        return prefs.contains(PASSCODE_HASH_KEY);
    }

    /**
     * Stores the passcode's hash, or removes the passcode when given null.
     */
    void setPassword(String passcode) {
        if (passcode == null) {
            prefs.edit().remove(PASSCODE_HASH_KEY).apply();
        } else {
            prefs.edit().putString(PASSCODE_HASH_KEY, hash(passcode)).apply();
        }
    }

    boolean verifyPassword(String passcode) {
        String stored = prefs.getString(PASSCODE_HASH_KEY, null);
        return stored != null && stored.equals(hash(passcode));
    }

    private static String hash(String passcode) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(passcode.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
