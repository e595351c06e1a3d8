// A small stand-in for the WordPress passcodelock library's
// org.wordpress.passcodelock.PasscodeManagePasswordActivity, written from the app's calls:
// int extra "type" 0 sets a passcode, 1 removes it. Its views are built in code.
package org.wordpress.passcodelock;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Type 0: the passcode is typed twice and must match, then it is stored. Type 1: the current
 * passcode must be typed correctly, then it is removed; with none set the activity finishes at
 * once. It finishes when done; a wrong entry shows a Toast and lets the user retry.
 */
public class PasscodeManagePasswordActivity extends Activity {
    private AppLock appLock;
    private int type;
    private TextView prompt;
    private EditText passcodeField;
    // The first entry while setting a passcode; null while waiting for it.
    private String firstEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appLock = AppLockManager.getInstance().getCurrentAppLock();
        type = getIntent().getIntExtra("type", -1);

        if (type != 0 && !appLock.isPasswordLocked()) {
            finish();
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        prompt = new TextView(this);
        prompt.setText(type == 0 ? "Enter a new passcode" : "Enter your passcode");
        layout.addView(prompt);

        passcodeField = new EditText(this);
        passcodeField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        layout.addView(passcodeField);

        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOk();
            }
        });
        layout.addView(ok);

        setContentView(layout);
    }

    private void onOk() {
        String entry = passcodeField.getText().toString();
        if (entry.length() == 0) {
            return;
        }
        passcodeField.setText("");

        if (type == 0) {
            if (firstEntry == null) {
                firstEntry = entry;
                prompt.setText("Enter the passcode again");
            } else if (firstEntry.equals(entry)) {
                appLock.setPassword(entry);
                finish();
            } else {
                firstEntry = null;
                prompt.setText("Enter a new passcode");
                Toast.makeText(this, "Passcodes do not match", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (appLock.verifyPassword(entry)) {
                appLock.setPassword(null);
                finish();
            } else {
                Toast.makeText(this, "Wrong passcode", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
