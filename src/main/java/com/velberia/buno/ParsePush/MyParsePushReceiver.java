package com.velberia.buno.ParsePush;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;

import com.velberia.buno.Global.BusProvider;
import com.velberia.buno.Global.ParseAsyncTaskFetch;
import com.velberia.buno.Model.Folder;
import com.velberia.buno.Model.Note;
import com.velberia.buno.OttoBusEvents.ParseServerDataModified;
import com.velberia.buno.OttoBusEvents.SyncStarted;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MyParsePushReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected void onPushReceive(final Context context, final Intent intent) {
        BusProvider.getInstance().register(this);
        BusProvider.getInstance().post(new SyncStarted());
        BusProvider.getInstance().unregister(this);

        ParseAsyncTaskFetch asyncTaskFetch = new ParseAsyncTaskFetch(context);
        asyncTaskFetch.execute();
    }

    private void refreshParseData(final Context context){
        Log.d("My Parse Receive", "yooo");
        if(ParseUser.getCurrentUser()!=null) {

            final ParseUser user = ParseUser.getCurrentUser();
            ParseQuery<ParseUser> query = ParseUser.getQuery();

            BusProvider.getInstance().register(this);
            BusProvider.getInstance().post(new SyncStarted());
            BusProvider.getInstance().unregister(this);

            query.getInBackground(user.getObjectId(), new GetCallback<ParseUser>() {
                @Override
                public void done(final ParseUser user, ParseException e) {
                    if (e == null) {
                        // Store the current user data in the Local Datastore.
                        user.pinInBackground("Current User", new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    final ParseRelation<Folder> relation = user.getRelation("folders");
                                    if (relation != null) {
                                        final ParseRelation<Folder> folderRelation = relation;
                                        ParseQuery<Folder> query = folderRelation.getQuery();

                                        query.findInBackground(new FindCallback<Folder>() {
                                            @Override
                                            public void done(final List<Folder> folderList, ParseException e) {
                                                if (e == null) {
                                                    // Add the latest results for the query to the Local Datastore.
                                                    ParseObject.pinAllInBackground(
                                                            "Current User Folders", folderList, new SaveCallback() {
                                                                        @Override
                                                                        public void done(ParseException e) {
                                                                            final List<Note> allNoteList = new ArrayList<Note>();
                                                                            for (Folder f : folderList) {
                                                                                ParseRelation<Note> r = f.getRelation("notes");
                                                                                final ParseRelation<Note> noteRelation = r;

                                                                                ParseQuery<Note> query = noteRelation.getQuery();
                                                                                try {
                                                                                    final List<Note> notesList = query.find();
                                                                                    allNoteList.addAll(notesList);

                                                                                    // Save the notes
                                                                                    ParseObject.pinAll(notesList);

                                                                                    for (Note note : notesList) {

                                                                                        // get all the ParseFiles of the note
                                                                                        final List<ParseFile> imageFiles = note.getNoteImages();

                                                                                        final String NoteUUID = note.getObjectId();
                                                                                        ContextWrapper cw = new ContextWrapper(context);
                                                                                        File directory = cw.getDir("DIRECTORY_PICTURES", Context.MODE_PRIVATE);
                                                                                        final File myDir = new File(directory, NoteUUID);
                                                                                        // if not exists create a directory
                                                                                        if (!myDir.exists())
                                                                                            myDir.mkdirs();
                                                                                        String existingImages[] = {};
                                                                                        //List the available files in the NoteUUID folder
                                                                                        if (myDir != null) {
                                                                                            existingImages = myDir.list();
                                                                                        }

                                                                                        for (String existingImage : existingImages) {
                                                                                            deleteOldFiles(note, myDir, existingImage);
                                                                                        }
                                                                                        if (imageFiles != null) {
                                                                                            for (ParseFile imagePF : imageFiles) {
                                                                                                saveDataFromParseFileLocally(imagePF, myDir);
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                } catch (ParseException e1) {
                                                                                    e1.printStackTrace();
                                                                                }
                                                                            }
                                                                            deleteOldNotes(allNoteList);
                                                                            deleteOldFolders(folderList);

                                                                            BusProvider.getInstance().register(this);
                                                                            BusProvider.getInstance().post(new ParseServerDataModified());
                                                                            BusProvider.getInstance().unregister(this);
                                                                        }
                                                                    }
                                                            );
                                                } else {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    Log.i("TodoListActivity",
                                            "Error pinning todos: " + e.getMessage());
                                }
                            }
                        });
                    } else {
                        Log.i("TodoListActivity",
                                "loadFromParse: Error finding pinned todos: "
                                        + e.getMessage());
                    }
                }
            });
        }
    }

    private void deleteOldFiles(Note note, File myDir, String existingImage) {
        File imageFile = new File(myDir,existingImage);
        // see if the filename exist in DS, if not delete it.

        boolean delete = true;

        if(note.getNoteImages()!=null) {

            for (ParseFile pf : note.getNoteImages()) {
                String filename = pf.getName();
                String trimmedFileName = filename.substring(filename.length() - 40, filename.length());

                if (existingImage.equals(trimmedFileName)) {
                    delete = false;
                    break;
                }
            }
        }
        if(delete){
            if (!imageFile.delete()) {
                Log.e("MyParsePushReceiver", "Cannot delete old image");
            }
        }
    }

    private static void saveDataFromParseFileLocally(final ParseFile parseFile, final File myDir) {

        String filename = parseFile.getName();
        String trimmedFileName = filename.substring(filename.length() - 40, filename.length());


        final File fileWithinMyDir = new File(myDir, trimmedFileName);
        if(!fileWithinMyDir.exists()){
            try {
                fileWithinMyDir.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            parseFile.getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    Log.d("MyParsePushReceiver", parseFile.getName() + "does not exist");
                    if (e != null || data == null) {
                        if (e != null) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    try {
                        FileOutputStream fos = new FileOutputStream(fileWithinMyDir);
                        fos.write(data);
                        fos.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            });
        }
    }

    private void deleteOldNotes(List<Note> noteList){
        ParseQuery<Note> query = Note.getQuery();
        query.fromLocalDatastore();
        query.whereEqualTo("user_id", ParseUser.getCurrentUser());
        query.whereEqualTo("is_delete", false);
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
