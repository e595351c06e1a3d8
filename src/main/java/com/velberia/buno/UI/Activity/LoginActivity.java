/*
 * setupLayout is the entry point, called by BaseActivity after the layout is bound; with a current
 * user it forwards straight to MainActivity and leaves the form unwired. Both buttons validate the
 * fields locally and then call Parse in the background. Both callbacks end in signedIn, which
 * links the installation to the user, makes the sync account when none exists and replaces this
 * screen with MainActivity.
 */
package com.velberia.buno.UI.Activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velberia.buno.R;
import com.velberia.buno.Sync.SyncUtil;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

/**
 * Launcher: with a user logged in it opens MainActivity at once. Otherwise it logs in with email
 * and password, or signs up with a name as well, creates the sync account and opens MainActivity.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Stay null when a user is already logged in, since setupLayout returns before looking the
     * views up.
     */
    private EditText name, email, password;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_login;
    }

    @Override
    protected void setupLayout() {
        if (ParseUser.getCurrentUser() != null) {
            openMainActivity();
            return;
        }
        name = (EditText) findViewById(R.id.login_name);
        email = (EditText) findViewById(R.id.login_email);
        password = (EditText) findViewById(R.id.login_password);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
        findViewById(R.id.signup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });
    }

    private void logIn() {
        // Only emptiness is checked here; any other problem is reported by the server, and
        // signedIn shows its message.
        if (email.getText().toString().isEmpty() || password.getText().toString().isEmpty()) {
            Toast.makeText(this, "Please enter your email and password", Toast.LENGTH_SHORT).show();
            return;
        }
        ParseUser.logInInBackground(email.getText().toString(), password.getText().toString(), new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                signedIn(e);
            }
        });
    }

    private void signUp() {
        if (name.getText().toString().isEmpty() || email.getText().toString().isEmpty() || password.getText().toString().isEmpty()) {
            Toast.makeText(this, "Please enter your name, email and password", Toast.LENGTH_SHORT).show();
            return;
        }
        ParseUser user = new ParseUser();
        // The email doubles as the username, so logIn's email field is what logInInBackground
        // matches as the username.
        user.setUsername(email.getText().toString());
        user.setEmail(email.getText().toString());
        user.setPassword(password.getText().toString());
        user.put("name", name.getText().toString());
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                signedIn(e);
            }
        });
    }

    /**
     * Called from Parse callbacks on the main thread, so it can show toasts and start activities
     * directly.
     */
    private void signedIn(ParseException e) {
        if (e != null) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        // The installation names its user, so the server can push to the user's other devices.
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("user", ParseUser.getCurrentUser());
        installation.saveInBackground();
        SyncUtil syncUtil = new SyncUtil(this);
        // Skipped when the account already exists, so repeated sign-ins on one device keep a
        // single sync account.
        if (!syncUtil.isSyncAccountExists()) {
            try {
                // The password is read from the field after the callback returns; a failure is
                // only printed, and MainActivity opens anyway.
                syncUtil.createSyncAccount(password.getText().toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        openMainActivity();
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // finish removes this screen, so Back from MainActivity does not return to the login form.
        finish();
    }
}
