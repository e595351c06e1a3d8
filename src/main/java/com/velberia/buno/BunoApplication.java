package com.velberia.buno;

import android.app.Application;

import com.velberia.buno.Model.Folder;
import com.velberia.buno.Model.Note;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParseObject;

import org.wordpress.passcodelock.AppLockManager;

/**
 * Starts Parse (local datastore, the Note and Folder subclasses, the server named by the
 * parse_* string resources), saves this device's installation and readies the passcode lock.
 */
public class BunoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ParseObject.registerSubclass(Note.class);
        ParseObject.registerSubclass(Folder.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());
        ParseInstallation.getCurrentInstallation().saveInBackground();
        AppLockManager.getInstance().enableDefaultAppLockIfAvailable(this);
    }
}
