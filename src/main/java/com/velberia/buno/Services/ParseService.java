package com.velberia.buno.Services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.velberia.buno.Model.Note;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the local image files of the user's saved notes that the notes do not list in
 * note_images yet. Started by SimpleSyncAdapter once the notes are saved.
 */
public class ParseService extends IntentService {

    public ParseService() {
        super("ParseService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ParseQuery<Note> query = Note.getQuery();
        query.fromLocalDatastore();
        query.whereEqualTo("user_id", ParseUser.getCurrentUser());
        query.whereNotEqualTo("is_delete", true);
        query.whereExists("objectId");
        try {
            List<Note> notes = query.find();
            for (Note note : notes) {
                // The server prefixes a file's name, so its last 40 characters are the local name.
                List<String> uploadedNames = new ArrayList<>();
                if (note.getNoteImages() != null) {
                    for (ParseFile pf : note.getNoteImages()) {
                        String filename = pf.getName();
                        uploadedNames.add(filename.substring(filename.length() - 40, filename.length()));
                    }
                }

                boolean added = false;
                for (File file : imageDir(this, note).listFiles()) {
                    if (!uploadedNames.contains(file.getName())) {
                        try {
                            byte[] bytes = new byte[(int) file.length()];
                            DataInputStream dis = new DataInputStream(new FileInputStream(file));
                            dis.readFully(bytes);
                            dis.close();

                            ParseFile parseFile = new ParseFile(file.getName(), bytes);
                            parseFile.save();
                            note.add("note_images", parseFile);
                            added = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (added) {
                    note.save();
                    note.pin();
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public static File imageDir(Context context, Note note) {
        File picturesDir = context.getDir("DIRECTORY_PICTURES", Context.MODE_PRIVATE);
        File dir;
        // A note has no objectId until it is first saved to the server, so its files live under
        // its uuid until then; that folder is renamed to the objectId once there is one.
        if (note.getObjectId() == null) {
            dir = new File(picturesDir, note.getUuidString());
        } else {
            dir = new File(picturesDir, note.getObjectId());
            if (note.getUuidString() != null) {
                File uuidDir = new File(picturesDir, note.getUuidString());
                if (uuidDir.exists()) {
                    uuidDir.renameTo(dir);
                }
            }
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
