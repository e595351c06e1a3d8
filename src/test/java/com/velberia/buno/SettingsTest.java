/*
 * Drives MainActivity's settings drawer through Robolectric: the security lock switch, the
 * feedback form, the three text screens and logging out, checking server state with rest and
 * query. start keeps the activity's controller in main, which passcode later pauses and resumes,
 * so start or openSettings must run before passcode. Started screens are read one at a time with
 * next and then built from that same intent, so extras such as the passcode type reach them.
 * Logging out is proven by counting this device's installation records on the server.
 */
package com.velberia.buno;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.velberia.buno.UI.Activity.FeedbackActivity;
import com.velberia.buno.UI.Activity.HelpActivity;
import com.velberia.buno.UI.Activity.MainActivity;
import com.velberia.buno.UI.Activity.PrivacyActivity;
import com.velberia.buno.UI.Activity.TermsActivity;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.wordpress.passcodelock.PasscodeManagePasswordActivity;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    /**
     * Controller of the MainActivity built by the latest start; passcode pauses and resumes it
     * around the passcode screen.
     */
    private ActivityController<MainActivity> main;

    private MainActivity start() throws Exception {
        grantPermissions();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = main.get();
        // The drawer starts with three rows (BUCKETS, All Notes, Uncategorized, as checked after
        // going back in the lock test); waiting for them keeps clicks off a half-built drawer.
        waitFor("bucket rows", () -> rowNames(activity).size() == 3);
        return activity;
    }

    private MainActivity openSettings() throws Exception {
        MainActivity activity = start();
        // The settings button sits in the drawer's account header; clicking it swaps the bucket
        // rows for the settings list.
        activity.getMaterialDrawer().getHeader().findViewById(R.id.account_header_settings).performClick();
        idle();
        return activity;
    }

    private static Intent next(Activity activity, Class<?> expected) {
        // Robolectric hands out each started intent once, so successive calls read successive
        // starts; the class check fails the test if another screen opened.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static int passcodeType(Activity activity) {
        // 0 asks the passcode screen to set a passcode and 1 to remove it; -1 means the extra was
        // missing.
        return next(activity, PasscodeManagePasswordActivity.class).getIntExtra("type", -1);
    }

    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // Building from the started intent keeps its extras, as the real launch would.
        return Robolectric.buildActivity(type, next(from, type)).setup().get();
    }

    private static int installations(String id) throws Exception {
        return query("installations", new JSONObject().put("installationId", id)).length();
    }

    /** Saves this device's installation with its user, as the sign-in screen does. */
    private String saveInstallation() throws Exception {
        // The application's own save at start must not land after the removal.
        waitFor("the app's installation save", () -> ParseInstallation.getCurrentInstallation().getObjectId() != null);
        String id = ParseInstallation.getCurrentInstallation().getInstallationId();
        rest("POST", "installations", new JSONObject().put("installationId", id).put("deviceType", "android").put("user",
                new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", ParseUser.getCurrentUser().getObjectId())));
        // Exactly one record with this id gives the log-out tests a known starting count.
        assertEquals(1, installations(id));
        return id;
    }

    private void passcode(int type, String... entries) {
        Intent intent = next(main.get(), PasscodeManagePasswordActivity.class);
        assertEquals(type, intent.getIntExtra("type", -1));
        // Pausing main mirrors the passcode screen covering it, so the resume afterwards runs as
        // on a return.
        main.pause();
        Activity screen = Robolectric.buildActivity(PasscodeManagePasswordActivity.class, intent).setup().get();
        // The passcode screen's content is one vertical layout holding the prompt, the field and
        // the OK button, in that order.
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (String entry : entries) {
            for (int i = 0; i < form.getChildCount(); i++) {
                // Since the field comes before the button, each entry is typed and then OK is
                // pressed; the plain prompt TextView matches neither branch. For type 0 with 1234,
                // 1234 the first press keeps the entry and the second matches and stores it.
                if (form.getChildAt(i) instanceof EditText) {
                    ((EditText) form.getChildAt(i)).setText(entry);
                } else if (form.getChildAt(i) instanceof Button) {
                    form.getChildAt(i).performClick();
                }
            }
        }
        // With no entries a set request stays open, as when the user leaves without a passcode;
        // given entries must complete the flow and finish the screen.
        assertEquals(entries.length > 0, screen.isFinishing());
        // Resuming lets main read the lock's new state; idle runs the work that follows.
        main.resume();
        idle();
    }

    @Test
    public void securityLockSwitchSetsAndRemovesThePasscode() throws Exception {
        signUp("Ann");
        MainActivity activity = openSettings();
        assertEquals("[SETTINGS, Security Lock, FeedBack, Help, Privacy, Terms, Log Out]", rowNames(activity).toString());
        View toggle = row(activity, "Security Lock").findViewById(R.id.material_drawer_switch);
        toggle.performClick();
        // Type 0: the passcode is typed twice and must match before it is stored.
        passcode(0, "1234", "1234");
        assertTrue(((Switch) toggle).isChecked());

        toggle.performClick();
        // Type 1: removing needs the current passcode.
        passcode(1, "1234");
        assertFalse(((Switch) toggle).isChecked());

        // Switched on but left without a passcode: the switch follows the lock back to off.
        toggle.performClick();
        passcode(0);
        assertFalse(((Switch) toggle).isChecked());

        // The header's back button returns the drawer to the bucket rows seen at start.
        activity.getMaterialDrawer().getHeader().findViewById(R.id.account_header_back).performClick();
        assertEquals("[BUCKETS, All Notes, Uncategorized]", rowNames(activity).toString());
    }

    @Test
    public void feedbackRefusesShortTextAndSendsTheRest() throws Exception {
        String email = signUp("Bob").getEmail();
        MainActivity activity = openSettings();
        row(activity, "FeedBack").performClick();
        final FeedbackActivity feedback = open(activity, FeedbackActivity.class);
        final EditText text = (EditText) feedback.findViewById(R.id.feedback_text);
        View send = feedback.findViewById(R.id.feedback_button);
        send.performClick();
        assertEquals("Please enter your feedback", lastToast());
        idle();
        text.setText("too slow!");
        // The nine-character text is refused too; the sixteen-character one below is accepted.
        send.performClick();
        assertEquals("Please further describe your feedback", lastToast());
        idle();

        text.setText("Sync is too slow");
        send.performClick();
        // The test waits for the thanks toast, since sending completes after the click returns.
        waitFor("thanks", () -> "Thank you for sending feedback".equals(lastToast()));
        assertEquals("", text.getText().toString());
        // The Feedback object is found by the signed-in user's email, and exactly one must hold
        // the typed text.
        JSONArray sent = query("classes/Feedback", new JSONObject().put("email", email));
        assertEquals(1, sent.length());
        assertEquals("Sync is too slow", sent.getJSONObject(0).getString("feedback"));

        feedback.findViewById(R.id.back_button).performClick();
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void helpPrivacyAndTermsShowTheirTexts() throws Exception {
        signUp("Cy");
        MainActivity activity = openSettings();
        // Each entry: the drawer row's name, the screen it opens and the string resource that
        // screen must show in info_text.
        Object[][] rows = {{"Help", HelpActivity.class, R.string.help_text}, {"Privacy", PrivacyActivity.class, R.string.privacy_text},
                {"Terms", TermsActivity.class, R.string.terms_text}};
        for (Object[] r : rows) {
            row(activity, (String) r[0]).performClick();
            // The cast is unchecked because the table holds Objects; each second entry is an
            // Activity class.
            Activity screen = open(activity, (Class<? extends Activity>) r[1]);
            assertEquals(app().getString((Integer) r[2]), ((TextView) screen.findViewById(R.id.info_text)).getText().toString());
        }
    }

    @Test
    public void logOutRowRemovesTheInstallationAndClosesTheScreens() throws Exception {
        signUp("Dee");
        String installationId = saveInstallation();
        final MainActivity activity = openSettings();
        // A second open screen shows that logging out closes other screens too, not only main.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        row(activity, "Log Out").performClick();
        waitFor("log out", () -> activity.isFinishing());
        assertTrue(feedback.isFinishing());
        assertNull(ParseUser.getCurrentUser());
        // Logging out also starts the passcode screen with type 1, to remove the lock.
        assertEquals(1, passcodeType(activity));
        assertEquals(0, installations(installationId));
    }

    @Test
    public void resultTwoLogsOutInMainAndFeedback() throws Exception {
        signUp("Eve");
        final String installationId = saveInstallation();
        MainActivity activity = start();
        Intent request = new Intent(activity, PasscodeManagePasswordActivity.class);
        activity.startActivityForResult(request, 2);
        // Delivers result code 2 with no data for this request, as the passcode screen would on
        // return; the activity answers by logging out.
        shadowOf(activity).receiveResult(request, 2, null);
        assertNull(ParseUser.getCurrentUser());
        assertTrue(activity.isFinishing());
        assertEquals(1, passcodeType(activity));
        // The installation is removed after the activity finishes, so the test waits instead of
        // asserting at once.
        waitFor("installation removed", () -> installations(installationId) == 0);

        // A fresh sign-up and save give the second half the same starting state on the same device
        // installationId.
        signUp("Eve");
        saveInstallation();
        activity = start();
        // main is paused because FeedbackActivity now covers it, so only the feedback screen
        // handles the result.
        main.pause();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        feedback.startActivityForResult(request, 2);
        shadowOf(feedback).receiveResult(request, 2, null);
        assertNull(ParseUser.getCurrentUser());
        assertTrue(feedback.isFinishing());
        assertEquals(1, passcodeType(feedback));
        waitFor("installation removed", () -> installations(installationId) == 0);
        // MainActivity was paused; it finds no user when it comes back.
        main.resume();
        assertTrue(activity.isFinishing());
    }
}
