package com.velberia.buno.Global;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.velberia.buno.R;

/**
 * Opens the app's screens: another activity, or a fragment in the content_frame.
 */
public class Navigator {

    public void openNewActivity(Activity from, Activity to) {
        from.startActivity(new Intent(from, to.getClass()));
    }

    public void openNewFragment(Activity activity, Fragment fragment) {
        activity.getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();
    }
}
