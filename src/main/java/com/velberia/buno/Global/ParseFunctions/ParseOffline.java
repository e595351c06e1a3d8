/*
 * Builds local-datastore queries scoped to the current user that skip rows flagged is_delete, runs
 * them with findInBackground and hands the result to an AsyncResponse. Every note load goes
 * through getNotesQuery and findNotes, which attach the on-device image bitmaps before delivery. A
 * query error is printed and an empty list is delivered in place of the results, so the delegate
 * is called in either case.
 */
package com.velberia.buno.Global.ParseFunctions;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.velberia.buno.Global.AsyncResponse;
import com.velberia.buno.Model.Folder;
import com.velberia.buno.Model.Note;
import com.velberia.buno.Model.NoteImage;
import com.velberia.buno.Services.ParseService;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the current user's folders and notes from the local datastore. Results reach the
 * delegate on the main thread: folders with result type 5, notes with result type 2.
 */
public class ParseOffline {

    /**
     * first is passed through unchanged as the delegate's isFirst argument.
     */
    public static void getAllFoldersOfUser(final AsyncResponse delegate, final boolean first) {
        ParseQuery<Folder> query = Folder.getQuery();
        query.fromLocalDatastore();
        query.whereEqualTo("folder_owner", ParseUser.getCurrentUser());
        // Not-equal-to-true rather than equal-to-false, so folders that never had is_delete set
        // are still returned.
        query.whereNotEqualTo("is_delete", true);
        query.findInBackground(new FindCallback<Folder>() {
            @Override
            public void done(List<Folder> folders, ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                    folders = new ArrayList<>();
                }
                delegate.processFinish(folders, 5, first);
            }
        });
    }

    public static void getAllNotesOfUser(Context context, AsyncResponse delegate) {
        findNotes(context, getNotesQuery(), delegate);
    }

    /**
     * A null folder stands for Uncategorized: the notes that have no folder.
     */
    public static void getAllNotesOfUserFromFolder(Context context, Folder folder, AsyncResponse delegate) {
        ParseQuery<Note> query = getNotesQuery();
        if (folder == null) {
            query.whereDoesNotExist("folder_id");
        } else {
            query.whereEqualTo("folder_id", folder);
        }
        findNotes(context, query, delegate);
    }

    private static ParseQuery<Note> getNotesQuery() {
        ParseQuery<Note> query = Note.getQuery();
        query.fromLocalDatastore();
        query.whereEqualTo("user_id", ParseUser.getCurrentUser());
        query.whereNotEqualTo("is_delete", true);
        return query;
    }

    /**
     * context is needed only to locate each note's image directory through ParseService.imageDir,
     * which also creates that directory or renames the note's uuid directory.
     */
    private static void findNotes(final Context context, ParseQuery<Note> query, final AsyncResponse delegate) {
        query.findInBackground(new FindCallback<Note>() {
            @Override
            public void done(List<Note> notes, ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                    notes = new ArrayList<>();
                }
                // Each note gets the image files kept beside it on this device.
                for (Note note : notes) {
                    // Cleared first so that images from an earlier load of the same Note object
                    // are not added a second time.
                    note.clearNoteImages();
                    // listFiles returns null if the directory cannot be listed; the check below
                    // then leaves the note with no images.
                    File[] files = ParseService.imageDir(context, note).listFiles();
                    if (files != null) {
                        for (File file : files) {
                            // Each file is decoded to a full bitmap inside the callback, before
                            // processFinish runs, and keeps its file name beside it.
                            note.addNoteImages(new NoteImage(BitmapFactory.decodeFile(file.getPath()), file.getName()));
                        }
                    }
                }
                delegate.processFinish(notes, 2);
            }
        });
    }
}
