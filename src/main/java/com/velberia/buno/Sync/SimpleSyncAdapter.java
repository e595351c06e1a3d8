/*
 * Pushes local Parse changes for the signed-in user to the server when the sync framework runs
 * this adapter. onPerformSync checks for a connected network and a current user, then runs
 * deleteNotes (which ends by calling saveNotes), deleteFolders and saveFolders in that order. Each
 * step works on objects pinned in the local datastore and flagged with is_delete or is_local. The
 * steps set the shared sendPush flag when they change server data, and onPerformSync then calls a
 * cloud function for the user's devices and clears the flag. Failed saves put is_local back so the
 * next run retries them.
 */
package com.velberia.buno.Sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.velberia.buno.Global.BusProvider;
import com.velberia.buno.Model.Folder;
import com.velberia.buno.Model.Note;
import com.velberia.buno.Services.ParseService;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleSyncAdapter extends AbstractThreadedSyncAdapter {

    private String LOG_TAG = SimpleSyncAdapter.class.getSimpleName();
    /**
     * Set by the delete and save steps during a run, then read and reset at the end of
     * onPerformSync; if an exception skips the reset, it stays true into the next run.
     */
    private boolean sendPush = false;

    public SimpleSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

        try {

            ConnectivityManager cm =
                    (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo ni = cm.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when no network is active; without a signed-in
            // user the run only logs.
            if (ni != null && ni.isConnected() && (ParseUser.getCurrentUser() != null)) {
                // Notes are saved inside deleteNotes after its deletions; folders are deleted here
                // before saveFolders, which also skips folders flagged is_delete.
                deleteNotes();
                deleteFolders();
                saveFolders();
                if (sendPush) {
                    sendPushToDevices();
                }
                // Reset whether or not a push was sent.
                sendPush = false;
            } else
                Log.d(LOG_TAG, "No Internet");
        } catch (Exception e) {
            Log.e(LOG_TAG, "No Internet");
            // Any exception, not only a network failure, is counted as an I/O error in the sync
            // result.
            syncResult.stats.numIoExceptions++;
            e.printStackTrace();
        }
    }

    /**
     * A note without an objectId exists only on the device, so it is unpinned and deleted; a note
     * with one is deleted on the server and unpinned only if the server reports it already gone.
     * Only server-backed notes set sendPush. A ParseException thrown by an unpin inside a catch
     * ends the loop and skips saveNotes.
     */
    private void deleteNotes() {
        ParseQuery<Note> query = Note.getQuery();
        query.whereEqualTo("is_delete", true);
        query.fromLocalDatastore();
        try {
            List<Note> notes = query.find();
            for (Note note : notes) {
                if (note.getObjectId() == null) {
                    try {
                        note.unpin();
                        note.delete();
                    } catch (ParseException e1) {
                        if (e1.getCode() == ParseException.OBJECT_NOT_FOUND) {
                            note.unpin();
                        }
                    }
                } else {
                    try {
                        // On errors other than not-found the note stays pinned with is_delete set
                        // and is tried again next sync.
                        note.delete();
                    } catch (ParseException e1) {
                        if (e1.getCode() == ParseException.OBJECT_NOT_FOUND) {
                            note.unpin();
                        }
                    }
                    sendPush = true;
                }
            }
            // Reached only when the local query and the loop finished without a ParseException.
            saveNotes();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same split as deleteNotes, but device-only folders are unpinned and deleted in the
     * background without waiting or checking errors.
     */
    private void deleteFolders() {
        ParseQuery<Folder> query = Folder.getQuery();
        query.whereEqualTo("is_delete", true);
        query.fromLocalDatastore();
        try {
            List<Folder> folders = query.find();
            for (Folder folder : folders) {
                if (folder.getObjectId() == null) {
                    folder.unpinInBackground();
                    folder.deleteInBackground();
                } else {
                    try {
                        folder.delete();
                    } catch (ParseException e1) {
                        if (e1.getCode() == ParseException.OBJECT_NOT_FOUND) {
                            folder.unpin();
                        }
                    }
                    sendPush = true;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves folders pinned with is_local true and is_delete false, then links each saved one into
     * the current user's folders relation. The relation's members are fetched from the server
     * first so a folder already in it is not added twice.
     */
    private void saveFolders() {
        ParseQuery<Folder> query = Folder.getQuery();
        query.whereEqualTo("is_local", true);
        query.whereEqualTo("is_delete", false);
        query.fromLocalDatastore();
        try {
            List<Folder> folders = query.find();
            ParseRelation<Folder> relation = ParseUser.getCurrentUser().getRelation("folders");
            ParseQuery<Folder> folderParseQuery = relation.getQuery();
            List<Folder> foldersList = folderParseQuery.find();
            if (folders.size() > 0) {
                for (Folder folder : folders) {
                    folder.remove("is_local");
                    try {
                        folder.save();
                    } catch (ParseException e) {
                        // If the server no longer has the folder, it is marked deleted and
                        // unpinned locally; otherwise it stays pending for the next sync. Either
                        // way it is not added to the relation.
                        if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                            folder.put("is_delete", true);
                            folder.unpin();
                        } else {
                            folder.put("is_local", true);
                        }
                        continue;
                    }
                    if (!foldersList.contains(folder)) {
                        relation.add(folder);
                    }
                }
                // Persists the relation additions without waiting; a failure here is not reported.
                ParseUser.getCurrentUser().saveInBackground();
                Log.d(LOG_TAG, "Number of unsaved folders" + folders.size());
                // Set once any folder was pending, even if every save failed.
                sendPush = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks notes flagged is_local whose is_delete is anything but true and saves them in one
     * batch.
     */
    private void saveNotes() {
        ParseQuery<Note> query = Note.getQuery();
        query.whereEqualTo("is_local", true);
        query.whereNotEqualTo("is_delete", true);
        query.fromLocalDatastore();
        try {
            final List<Note> notes = query.find();
            if (notes.size() > 0) {
                for (Note note : notes) {
                    // Cleared before the batch save so saved notes no longer carry it; the failure
                    // callback sets it again.
                    note.remove("is_local");
                }

                // All notes go in one background batch, and images upload only after the batch
                // succeeds; after a failure the notes stay pending. sendPush is set right away,
                // before the save finishes.
                ParseObject.saveAllInBackground(notes, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            uploadImages();
                            Log.d(LOG_TAG, "Number of unsaved notes" + notes.size());
                        } else {
                            for (Note note : notes) {
                                note.put("is_local", true);
                            }
                            e.printStackTrace();
                        }
                    }
                });

                sendPush = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the SendPush cloud function with this device's installation id; the outcome is only
     * logged.
     */
    private void sendPushToDevices() {
        Map<String, String> map = new HashMap<>();
        map.put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());
        ParseCloud.callFunctionInBackground("SendPush", map, new FunctionCallback<String>() {
            @Override
            public void done(String object, ParseException e) {
                if (e == null) {
                    Log.d(LOG_TAG, "Push Sent Succesfully");
                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Starts ParseService; called only from the successful note-save callback.
     */
    private void uploadImages() {
        Intent intent = new Intent(getContext(), ParseService.class);
        getContext().startService(intent);
    }
}
