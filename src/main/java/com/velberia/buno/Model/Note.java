/*
 * Parse-backed note whose title and content are encrypted on write and decrypted on read with
 * AESCrypt, using the current user's object id as the password. Images are held two ways:
 * ParseFiles in the "note_images" field, and an in-memory list of NoteImage bitmaps that this
 * class never puts into Parse. The id, pinned and deleting flags are likewise local only. The
 * folder link, uuid and a client-set update time are stored as fields.
 */
package com.velberia.buno.Model;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.scottyab.aescrypt.AESCrypt;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@ParseClassName("Note")
public class Note extends ParseObject {

    private String noteTitle;
    private int Id;
    private String noteContent;
    private ArrayList<NoteImage> noteImages;
    private boolean mPinned;
    private boolean isDeleting=false;
    private Folder folder;
    private Date noteUpdatedAt =null;
    private Date noteCreatedAt=null;
    private String objectId;

    public String getNoteTitle() {
        String noteTitle="";
        try {
            // On a decryption failure the empty default is returned.
            noteTitle = AESCrypt.decrypt(ParseUser.getCurrentUser().getObjectId(),getString("note_title"));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return noteTitle;
    }

    public void setNoteTitle(String noteTitle) {
        try {
            // An encryption failure is swallowed, leaving the stored title unchanged.
            this.noteTitle = AESCrypt.encrypt(ParseUser.getCurrentUser().getObjectId(),noteTitle);
            put("note_title",this.noteTitle);
        } catch (GeneralSecurityException e) {
        }
    }

    public String getNoteContent() {
        String noteContent="";
        try {
            noteContent = AESCrypt.decrypt(ParseUser.getCurrentUser().getObjectId(),getString("note_content"));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return noteContent;
    }

    public void setNoteContent(String noteContent) {
        try {
            this.noteContent = AESCrypt.encrypt(ParseUser.getCurrentUser().getObjectId(),noteContent);
            put("note_content",this.noteContent);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
    }

    public List<ParseFile> getNoteImages() {
        return getList("note_images");
    }

    public ArrayList<NoteImage> getNoteImagesBitmap() {
        return noteImages;
    }

    public void addNoteImages(NoteImage noteImage) {
        // The list is created lazily, so even a null image leaves an empty list in place; the null
        // itself is not added.
        if(noteImages==null)
            noteImages=new ArrayList<>();
        if(noteImage!=null) {
            noteImages.add(noteImage);
        }
    }

    public void clearNoteImages(){
        this.noteImages = new ArrayList<NoteImage>();
    }

    public Date getNoteUpdatedAt() {
      // Returns the later of the server's updatedAt and the client-set "noteUpdatedAt" field, or
      // whichever one is non-null; for example, server time T and field time T+5 min gives T+5
      // min, and both null gives null.
      if(getUpdatedAt()==null)
          if(getDate("noteUpdatedAt")==null)
            return getUpdatedAt();
          else
              return getDate("noteUpdatedAt");
      else if(getDate("noteUpdatedAt")!=null)
          return getUpdatedAt().before(getDate("noteUpdatedAt")) ? getDate("noteUpdatedAt") : getUpdatedAt();
        else
          return getUpdatedAt();
    }

    public void setNoteUpdatedAt(Date updatedAt) {
        this.noteUpdatedAt = updatedAt;
        // Stored as a field so that a locally set edit time can win over the server's updatedAt in
        // getNoteUpdatedAt.
        put("noteUpdatedAt",updatedAt);
    }

    public Date getNoteCreatedAt() {
        return getCreatedAt();
    }

    public void setUuidString() {
        put("uuid",UUID.randomUUID().toString());
    }

    public String getUuidString() {
        return getString("uuid");
    }

    public Folder getFolder() {
        // The cast expects "folder_id" to hold a Folder pointer; if the field is absent the result
        // is null.
        return (Folder) get("folder_id");
    }

    public void setFolder(Folder folder) {
        // A null folder removes the field instead of storing a null value.
        if(folder==null)
            remove("folder_id");
        else
            put("folder_id",folder);
    }

    public static ParseQuery<Note> getQuery() {
        return ParseQuery.getQuery(Note.class);
    }

    public void removeImageBitmap(int position){
        // Indexes only the in-memory bitmap list; the ParseFiles in "note_images" are not touched.
        noteImages.remove(position);
    }

    public void removeImageFromArray(List<ParseFile> pf){
        removeAll("note_images", pf);
    }

    public void setNoteImages(ArrayList<NoteImage> noteImages) {
        // Swaps in a copy of the given images and marks the stored "note_images" field for
        // removal, so the earlier files are dropped from the note once it is saved.
        this.noteImages = new ArrayList<>();
        this.remove("note_images");
        this.noteImages.addAll(noteImages);
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public boolean isPinned() {
        return mPinned;
    }

    public void setPinned(boolean mPinned) {
        this.mPinned = mPinned;
    }

    public boolean isDeleting() {
        return isDeleting;
    }

    public void setIsDeleting(boolean mDeleting) {
        isDeleting = mDeleting;
    }
}
