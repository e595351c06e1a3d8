package com.velberia.buno.UI.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.velberia.buno.Global.AsyncResponse;
import com.velberia.buno.Global.Navigator;
import com.velberia.buno.Model.Folder;
import com.velberia.buno.Model.Note;

import java.util.List;

/**
 * Base of the app's screens: sets the layout from getLayoutResource, binds the views with
 * ButterKnife, then calls setupLayout. Screens take the loader results they need by overriding
 * processFinish.
 */
public abstract class BaseActivity extends AppCompatActivity implements AsyncResponse {

    protected Navigator navigator;
    protected Bundle savedInstanceState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        this.navigator = new Navigator();
        setContentView(getLayoutResource());
        ButterKnife.bind(this);
        setupLayout();
    }

    protected abstract int getLayoutResource();

    protected abstract void setupLayout();

    @Override
    public void processFinish(List<Note> resultNotes, int resultType) {
    }

    @Override
    public void processFinish(List<Folder> folders, int resultType, boolean isFirst) {
    }
}
