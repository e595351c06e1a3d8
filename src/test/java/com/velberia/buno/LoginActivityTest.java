/*
 * Tests the login screen against the Parse backend: sign-up, sign-in, the redirect when a user is
 * already signed in, and the error toasts for wrong or missing input. The inherited login helper
 * builds a LoginActivity with name, email and password filled in; a button click then runs
 * asynchronously, so the tests wait for the activity to finish or for a toast before asserting.
 */
package com.velberia.buno;

import android.accounts.AccountManager;
import android.content.Intent;
import android.widget.EditText;

import com.velberia.buno.UI.Activity.LoginActivity;
import com.velberia.buno.UI.Activity.MainActivity;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTest {

    @Test
    public void signUpThenSignInOpensMainWithSyncAccount() throws Exception {
        // nanoTime makes the email differ on each run so sign-up never meets an existing account.
        String email = "ann" + System.nanoTime() + "@example.com";
        final LoginActivity signUp = login("Ann", email, "secret");
        signUp.findViewById(R.id.signup_button).performClick();
        waitFor("sign-up", () -> signUp.isFinishing());
        Intent next = shadowOf(signUp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Ann", ParseUser.getCurrentUser().getString("name"));
        // A successful sign-up also registers exactly one account of the sync type with
        // AccountManager.
        assertEquals(1, AccountManager.get(app()).getAccountsByType("com.velberia.buno.Sync").length);

        ParseUser.logOut();
        // Logging out first makes this a fresh sign-in; the name is left empty because signing in
        // needs only email and password.
        final LoginActivity signIn = login("", email, "secret");
        signIn.findViewById(R.id.login_button).performClick();
        waitFor("sign-in", () -> signIn.isFinishing());
        assertEquals(email, ParseUser.getCurrentUser().getEmail());
        assertEquals(MainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());

        // Signed in, the launcher goes straight on to MainActivity.
        ActivityController<LoginActivity> again = Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(again.get().isFinishing());
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreShown() throws Exception {
        String email = signUp("Bob").getEmail();
        ParseUser.logOut();
        // A wrong password must leave the screen open and no user signed in, with a toast
        // containing "invalid" in any case.
        final LoginActivity activity = login("", email, "wrong");
        activity.findViewById(R.id.login_button).performClick();
        waitFor("error toast", () -> lastToast() != null);
        assertTrue(lastToast(), lastToast().toLowerCase().contains("invalid"));
        assertFalse(activity.isFinishing());
        assertNull(ParseUser.getCurrentUser());

        ((EditText) activity.findViewById(R.id.login_password)).setText("");
        activity.findViewById(R.id.login_button).performClick();
        assertEquals("Please enter your email and password", lastToast());
        activity.findViewById(R.id.signup_button).performClick();
        assertEquals("Please enter your name, email and password", lastToast());
    }
}
