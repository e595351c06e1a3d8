/*
 * Gives the app's fragments one view setup and empty handlers for both AsyncResponse callbacks.
 * Subclasses supply the layout, the setup step and the title, and setupLayout runs only after
 * binding, so it can use the bound fields.
 */
package com.velberia.buno.UI.Fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.velberia.buno.Global.AsyncResponse;
import com.velberia.buno.Model.Folder;
import com.velberia.buno.Model.Note;

import java.util.List;

/**
 * Base of the app's fragments: inflates getLayoutResource, binds the views with ButterKnife,
 * then calls setupLayout. A non-null setupToolbarTitle becomes the screen's title.
 */
public abstract class BaseFragment extends Fragment implements AsyncResponse {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment manager, as onCreateView
        // expects.
        View view = inflater.inflate(getLayoutResource(), container, false);
        ButterKnife.bind(this, view);
        setupLayout();
        if (setupToolbarTitle() != null) {
            getActivity().setTitle(setupToolbarTitle());
        }
        return view;
    }

    protected abstract int getLayoutResource();

    protected abstract void setupLayout();

    protected abstract String setupToolbarTitle();

    /**
     * Both callbacks are empty, so a subclass overrides only the one it awaits.
     */
    @Override
    public void processFinish(List<Note> resultNotes, int resultType) {
    }

    @Override
    public void processFinish(List<Folder> folders, int resultType, boolean isFirst) {
    }
}
