// A small stand-in for the WordPress passcodelock library's org.wordpress.passcodelock.AppLockManager,
// written from the app's calls: a singleton that holds the app's one AppLock.
package org.wordpress.passcodelock;

import android.app.Application;

public class AppLockManager {
    private static AppLockManager instance;

    private AppLock currentAppLock;

    private AppLockManager() {
    }

    public static synchronized AppLockManager getInstance() {
        if (instance == null) {
            instance = new AppLockManager();
        }
        return instance;
    }

    /**
     * Creates the lock over the app's default SharedPreferences; call once from
     * Application.onCreate. Later calls keep the lock already made.
     */
    public void enableDefaultAppLockIfAvailable(Application app) {
        if (currentAppLock == null) {
            currentAppLock = new AppLock(app);
        }
    }

    /**
     * Null until enableDefaultAppLockIfAvailable has been called.
     */
    public AppLock getCurrentAppLock() {
        return currentAppLock;
    }
}
