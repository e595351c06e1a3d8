package com.velberia.buno.UI.Activity;

import com.velberia.buno.R;

/**
 * Privacy screen of the settings drawer, laid out like HelpActivity.
 */
public class PrivacyActivity extends HelpActivity {

    @Override
    protected int getTextResource() {
        return R.string.privacy_text;
    }
}
