/*
 * Lets the signed-in user send typed feedback with their email to the SendFeedback cloud function,
 * after rejecting empty or very short text. While resumed it listens on the event bus for
 * AppLogOutEvent and closes itself. A result code of 2 for request code 2 logs out from here: it
 * asks the server to remove this device's installation, signs out of Parse, posts the logout event
 * and opens the passcode screen.
 */
package com.velberia.buno.UI.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.OnClick;

import com.velberia.buno.Global.BusProvider;
import com.velberia.buno.OttoBusEvents.AppLogOutEvent;
import com.velberia.buno.R;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.rey.material.widget.ProgressView;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

import org.wordpress.passcodelock.PasscodeManagePasswordActivity;

public class FeedbackActivity extends BaseActivity {


    @Bind(R.id.feedback_text)
    EditText feedBackContent;
    @Bind(R.id.feedback_button)
    Button feedbackButton;
    @Bind(R.id.progress_circular_button)
    ProgressView feedbackProgress;

    /**
     * Bound to the back button by the view binder; acts like the system back key.
     */
    @OnClick(R.id.back_button)
    void back(){
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void setupLayout() {

    }

    @OnClick(R.id.feedback_button)
    void sendFeedback() {
        // Empty text gets its own message; text of 1 to 9 characters, spaces included, gets the
        // second. For example "too slow" (8 characters) is rejected, while a 10-character message
        // is sent.
        if (feedBackContent.getText().toString().equals("")) {
            Toast.makeText(this, "Please enter your feedback", Toast.LENGTH_SHORT).show();
        } else if (feedBackContent.getText().toString().length() < 10) {
            Toast.makeText(this, "Please further describe your feedback", Toast.LENGTH_SHORT).show();
        } else {
            Map<String, String> map = new HashMap<>();
            map.put("feedback", feedBackContent.getText().toString());
            // Needs a signed-in user; a null getCurrentUser() would throw here.
            map.put("email", ParseUser.getCurrentUser().getEmail());
            // The button label is blanked and the button disabled while the spinner runs. The
            // callback restores both after success and failure.
            feedbackButton.setText("");
            feedbackButton.setEnabled(false);
            feedbackProgress.start();
            ParseCloud.callFunctionInBackground("SendFeedback", map, new FunctionCallback<String>() {
                @Override
                public void done(String object, ParseException e) {
                    feedbackButton.setText("Send Feedback");
                    feedbackButton.setEnabled(true);
                    feedbackProgress.stop();
                    if (e == null) {
                        Toast.makeText(FeedbackActivity.this, "Thank you for sending feedback", Toast.LENGTH_SHORT).show();
                        feedBackContent.setText("");
                    } else {
                        Toast.makeText(FeedbackActivity.this, "Unable to send feedback", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Receives logout events posted while this activity is registered on the bus.
     */
    @Subscribe
    public void onLogOut(AppLogOutEvent appLogOutEvent) {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so events posted while this screen is in
        // the background do not reach it.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs only when both the request code and the result code are 2.
        if (requestCode == 2 && resultCode == 2) {
            HashMap<String, String> params = new HashMap<String, String>();
            String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
            params.put("installationId", installationId);
            // The installation removal runs in the background and logout does not wait for it;
            // errors are only printed.
            ParseCloud.callFunctionInBackground("RemoveInstallation", params, new FunctionCallback<String>() {
                public void done(String response, ParseException e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                }
            });
            ParseUser.logOut();
            BusProvider.getInstance().post(new AppLogOutEvent());
            Intent i = new Intent(this, PasscodeManagePasswordActivity.class);
            i.putExtra("type", 1);
            startActivity(i);
            // finish() is called directly because onActivityResult runs before onResume, so this
            // activity is not registered for the event it just posted.
            finish();
        }
    }
}
