/*
 * Pairs an in-memory bitmap with an id string, which is either freshly generated or derived from a
 * given name.
 */
package com.velberia.buno.Model;

import android.graphics.Bitmap;

import java.util.UUID;

public class NoteImage {

    private String NoteUUID;
    private Bitmap noteImageBm;

    public NoteImage(Bitmap bm){
        NoteUUID = UUID.randomUUID().toString();
        noteImageBm=bm;
    }

    public NoteImage(Bitmap bm,String noteUUID){
        this.noteImageBm = bm;
        // Drops the last four characters of the given string; a string shorter than four
        // characters throws.
        NoteUUID = noteUUID.substring(0, noteUUID.length() - 4);
    }

    public String getUUID() {
        return NoteUUID;
    }

    public Bitmap getNoteImageBitmap() {
        return noteImageBm;
    }
}
