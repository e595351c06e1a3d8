package com.velberia.buno.UI.Activity;

import com.velberia.buno.R;

/**
 * Terms screen of the settings drawer, laid out like HelpActivity.
 */
public class TermsActivity extends HelpActivity {

    @Override
    protected int getTextResource() {
        return R.string.terms_text;
    }
}
