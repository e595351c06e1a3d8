/*
 * Parse-backed folder record whose title is stored encrypted with AESCrypt, using the current
 * user's object id as the password. Reserved titles are the exception and are stored as plain
 * text. Notes attach through the "notes" field, the owner through "folder_owner", and a random
 * UUID can be stamped under "uuid". Getters read those Parse fields directly, so the values are
 * available after a fetch or a local query.
 */
package com.velberia.buno.Model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.scottyab.aescrypt.AESCrypt;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

@ParseClassName("Folder")
public class Folder extends ParseObject {

    private String objectId;
    private String folderTitle;
    private int folderColor;
    private ArrayList<com.velberia.buno.Model.Note> notes;
    private ParseUser folderOwner;
    private Date folderCreatedAt;
    private Date folderUpdatedAt;
    private Boolean isCategorized;

    public String getFolderTitle() {
        String folderTitle="";
        try {
            folderTitle=getString("folder_title");
            // The reserved titles "Uncategorized" and "All Notes" (any case) and the empty string
            // are kept in plain text, so only other titles are decrypted; a decryption failure
            // yields an empty title instead of an exception.
            if(!folderTitle.equalsIgnoreCase("Uncategorized") &&!folderTitle.equalsIgnoreCase("All Notes") && !folderTitle.equalsIgnoreCase(""))
                folderTitle=AESCrypt.decrypt(ParseUser.getCurrentUser().getObjectId(),folderTitle);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            folderTitle="";
        }
        return folderTitle;
    }

    public void setFolderTitle(String folderTitle) {
        try {
            // Only the exact-case "Uncategorized" is written in plain text and every other title
            // is encrypted; if encryption fails nothing is put, so the stored title keeps its
            // previous value.
            if(!folderTitle.equals("Uncategorized")) {
                this.folderTitle = AESCrypt.encrypt(ParseUser.getCurrentUser().getObjectId(), folderTitle);
                put("folder_title", this.folderTitle);
            }else{
                put("folder_title", folderTitle );
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
    }

    public ParseRelation<com.velberia.buno.Model.Note> getNotesRelation() {
        return getRelation("notes");
    }

    public void addNotes(Note notes) {
        // addUnique skips a note already present in the "notes" array, so adding the same note
        // twice stores it once.
        addUnique("notes", notes);
    }

    public void setNotes(ArrayList<com.velberia.buno.Model.Note> notes) {
        this.notes = notes;
        // Merges into the stored array without removing entries already there; notes present in
        // both are not duplicated.
        addAllUnique("notes",notes);
    }

    public ParseUser getFolderOwner() {
        return getParseUser("folder_owner");
    }

    public void setFolderOwner(ParseUser folderOwner) {
        this.folderOwner = folderOwner;
        put("folder_owner", folderOwner);
    }

    public Date getFolderCreatedAt() {
        return getCreatedAt();
    }

    public Date getFolderUpdatedAt() {
        return getUpdatedAt();
    }

    public Boolean getIsCategorized() {
        return getBoolean("is_categorized");
    }

    /**
     * Each call stamps a fresh random UUID, replacing any earlier one.
     */
    public void setUuidString() {
        put("uuid",UUID.randomUUID().toString());
    }

    public String getUuidString() {
        return getString("uuid");
    }

    public static ParseQuery<Folder> getQuery() {
        return ParseQuery.getQuery(Folder.class);
    }
}
