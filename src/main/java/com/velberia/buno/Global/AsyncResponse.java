package com.velberia.buno.Global;

import com.velberia.buno.Model.Folder;
import com.velberia.buno.Model.Note;

import java.util.List;

/**
 * Receives the results of the ParseOffline loaders: notes with result type 2, folders with
 * result type 5.
 */
public interface AsyncResponse {

    void processFinish(List<Note> resultNotes, int resultType);

    void processFinish(List<Folder> folders, int resultType, boolean isFirst);
}
