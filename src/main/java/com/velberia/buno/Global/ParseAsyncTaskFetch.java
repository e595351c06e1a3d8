/*
 * Runs the blocking Parse calls of a full download on a background thread and mirrors the result
 * into the Parse local datastore and the app-private picture directory. doInBackground calls
 * refreshParseData, and its boolean decides in onPostExecute whether ParseServerDataModified is
 * posted. SyncFinished and the optional listener are signalled after each run either way. Inside
 * refreshParseData the order matters: everything fetched is pinned and the image files are
 * reconciled first. Only then do the pruning passes compare the local datastore against the lists
 * just fetched.
 */
package com.velberia.buno.Global;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.util.Log;

import com.velberia.buno.Global.ParseFunctions.ParseAsyncTaskCompleted;
import com.velberia.buno.Model.Folder;
import com.velberia.buno.Model.Note;
import com.velberia.buno.OttoBusEvents.ParseServerDataModified;
import com.velberia.buno.OttoBusEvents.SyncFinished;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the current user's folders and notes, with their image files, from the Parse Server
 * into the local datastore, and drops local copies that the server no longer has. Posts
 * ParseServerDataModified once the data is pinned, then SyncFinished, and tells its listener.
 */
public class ParseAsyncTaskFetch extends AsyncTask<Void, Void, Boolean> {

    /**
     * Needed to resolve the app-private DIRECTORY_PICTURES directory for each note's images.
     */
    private Context context;
    /**
     * Optional; stays null with the one-argument constructor, and onPostExecute then skips the
     * callback.
     */
    private ParseAsyncTaskCompleted listener;

    public ParseAsyncTaskFetch(Context context) {
        this.context = context;
    }

    public ParseAsyncTaskFetch(Context context, ParseAsyncTaskCompleted listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Runs off the main thread, which is why refreshParseData may use the blocking get, find,
        // pin and getData calls.
        return refreshParseData(context);
    }

    @Override
    protected void onPostExecute(Boolean pinned) {
        // pinned is false when no user is logged in or a ParseException cut the fetch short; then
        // only SyncFinished is posted.
        if (pinned) {
            BusProvider.getInstance().post(new ParseServerDataModified());
        }
        BusProvider.getInstance().post(new SyncFinished());
        if (listener != null) {
            listener.onParseAsyncTaskCompleted();
        }
    }

    /**
     * Returns true only when the user get, the folder and note queries and the pins all succeed.
     * Any ParseException among them ends the method early with false, and whatever was already
     * pinned stays pinned.
     */
    private boolean refreshParseData(final Context context){
        if(ParseUser.getCurrentUser()!=null) {

            ParseQuery<ParseUser> query = ParseUser.getQuery();
            try {
                // Fetches the user afresh from the server by objectId, so the folders relation
                // below is read from the server's copy.
                final ParseUser user = query.get(ParseUser.getCurrentUser().getObjectId());
                // Store the current user data in the Local Datastore.
                user.pin("Current User");
                // Folders are reached through the user's folders relation, while notes are queried
                // by their user_id pointer below.
                final ParseRelation<Folder> relation = user.getRelation("folders");
                final List<Folder> folderList = relation.getQuery().find();
                // Add the latest results for the query to the Local Datastore.
                ParseObject.pinAll("Current User Folders", folderList);

                // Notes are found by their owner, so notes with no folder come down too.
                ParseQuery<Note> noteQuery = Note.getQuery();
                noteQuery.whereEqualTo("user_id", user);
                final List<Note> notesList = noteQuery.find();
                // A copy of the fetched notes, handed to deleteOldNotes as the set of notes to
                // keep.
                final List<Note> allNoteList = new ArrayList<Note>(notesList);

                // Save the notes
                ParseObject.pinAll(notesList);

                // For each note, the directory named after its objectId is first pruned of files
                // the note no longer lists, then filled with each listed file that is not on disk
                // yet.
                for (Note note : notesList) {

                    // get all the ParseFiles of the note
                    final List<ParseFile> imageFiles = note.getNoteImages();

                    final String noteObjectId = note.getObjectId();
                    ContextWrapper cw = new ContextWrapper(context);
                    // Same directory and naming that ParseService.imageDir uses for a note that
                    // has an objectId.
                    File directory = cw.getDir("DIRECTORY_PICTURES", Context.MODE_PRIVATE);
                    final File myDir = new File(directory, noteObjectId);
                    // if not exists create a directory
                    if (!myDir.exists())
                        myDir.mkdirs();
                    String existingImages[] = {};
                    //List the available files in the note's folder
                    if (myDir != null) {
                        existingImages = myDir.list();
                    }

                    // Deletion runs before download, so a file whose name is still listed is kept
                    // and not fetched again.
                    for (String existingImage : existingImages) {
                        deleteOldFiles(note, myDir, existingImage);
                    }
                    if (imageFiles != null) {
                        for (ParseFile imagePF : imageFiles) {
                            saveDataFromParseFileLocally(imagePF, myDir);
                        }
                    }
                }
                // Pruning runs only after every note and its files are stored, and compares local
                // copies with this fetch's results.
                deleteOldNotes(allNoteList);
                deleteOldFolders(folderList);
                return true;
            } catch (ParseException e) {
                Log.i("ParseAsyncTaskFetch", "Error fetching data: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Keeps a local image only if its name equals the last 40 characters of one of the note's
     * ParseFile names, the same trimmed name that saveDataFromParseFileLocally writes. A note with
     * no note_images list loses every file in its directory.
     */
    private void deleteOldFiles(Note note, File myDir, String existingImage) {
        File imageFile = new File(myDir,existingImage);
        // see if the filename exist in DS, if not delete it.

        boolean delete = true;

        if(note.getNoteImages()!=null) {

            for (ParseFile pf : note.getNoteImages()) {
                String filename = pf.getName();
                // For a 52-character name, substring(12, 52) keeps characters 12 through 51, the
                // last 40.
                String trimmedFileName = filename.substring(filename.length() - 40, filename.length());

                if (existingImage.equals(trimmedFileName)) {
                    delete = false;
                    break;
                }
            }
        }
        if(delete){
            // A failed delete is only logged; the file stays and is checked again on the next
            // fetch.
            if (!imageFile.delete()) {
                Log.e("ParseAsyncTaskFetch", "Cannot delete old image");
            }
        }
    }

    /**
     * Writes a file only when none of that trimmed name exists yet, so each image is downloaded
     * once per directory.
     */
    private static void saveDataFromParseFileLocally(final ParseFile parseFile, final File myDir) {

        String filename = parseFile.getName();
        String trimmedFileName = filename.substring(filename.length() - 40, filename.length());


        final File fileWithinMyDir = new File(myDir, trimmedFileName);
        if(!fileWithinMyDir.exists()){
            try {
                // getData downloads the whole file into memory before it is written out.
                byte[] data = parseFile.getData();
                FileOutputStream fos = new FileOutputStream(fileWithinMyDir);
                fos.write(data);
                fos.close();
            } catch (ParseException | IOException e1) {
                // A failed download or write is only printed, so the remaining images and notes
                // are still processed.
                e1.printStackTrace();
            }
        }
    }

    /**
     * Unpins each local note of the current user that has an objectId, is not flagged is_delete
     * and not marked is_local, yet is missing from the server's list. Local-only notes and notes
     * pending deletion fall outside the query and so remain.
     */
    private void deleteOldNotes(List<Note> noteList){
        ParseQuery<Note> query = Note.getQuery();
        query.fromLocalDatastore();
        query.whereEqualTo("user_id", ParseUser.getCurrentUser());
        query.whereEqualTo("is_delete", false);
        // Only notes that reached the server have an objectId, so never-saved notes are not
        // pruned.
        query.whereExists("objectId");
        query.whereNotEqualTo("is_local", true);
        query.orderByDescending("updatedAt");
        try {
            List<Note> allNoteList = query.find();
            for (Note note : allNoteList){
                if(!noteList.contains(note)){
                    note.unpin();
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets is_delete to true, rather than unpinning, on each local folder of the current user that
     * has an objectId, is not local-only and not already flagged, but is absent from the server's
     * folder list.
     */
    private void deleteOldFolders(List<Folder> folderList){
        ParseQuery<Folder> query = Folder.getQuery();
        query.fromLocalDatastore();
        query.whereEqualTo("folder_owner", ParseUser.getCurrentUser());
        query.orderByAscending("folder_title");
        query.whereExists("objectId");
        query.whereNotEqualTo("is_local", true);
        query.whereNotEqualTo("is_delete", true);

        try {
            List<Folder> allFolderList = query.find();
            for (Folder folder : allFolderList){
                if(!folderList.contains(folder)){
                    folder.put("is_delete", true);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
