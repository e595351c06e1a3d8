package com.velberia.buno.UI.Activity;

import android.view.View;
import android.widget.TextView;

import com.velberia.buno.R;

/**
 * Help screen of the settings drawer: a short text and a back button. PrivacyActivity and
 * TermsActivity show their own text the same way.
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_info;
    }

    protected int getTextResource() {
        return R.string.help_text;
    }

    @Override
    protected void setupLayout() {
        ((TextView) findViewById(R.id.info_text)).setText(getTextResource());
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
