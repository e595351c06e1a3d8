/*
 * Tests the slide-up note editor in MainActivity: saving new and edited notes when the panel
 * collapses, attaching a picked image, uploading it through the sync path, and the storage
 * permission prompts. NATIVE graphics mode gives bitmaps real pixels, so colors and widths can be
 * read back. Every test calls start, which waits for the first fetch to finish before touching the
 * list; note rows begin at adapter position 1. Saves and reloads are asynchronous, so checks poll
 * with waitFor and then read notes from the local datastore.
 */
package com.velberia.buno;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.velberia.buno.Global.ParseAsyncTaskFetch;
import com.velberia.buno.Model.Folder;
import com.velberia.buno.Model.Note;
import com.velberia.buno.Services.ParseService;
import com.velberia.buno.Sync.SimpleSyncAdapter;
import com.velberia.buno.UI.Activity.MainActivity;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteEditorTest extends AppTest {

    /**
     * Set by start; every helper below reads it, so start must run before them.
     */
    private MainActivity main;

    private void start() throws Exception {
        main = startMain();
        waitFor("first fetch", () -> "Sync done".equals(lastToast()));
    }

    private EditText field(int id) {
        return (EditText) editor(main).getView().findViewById(id);
    }

    private void addImage() {
        editor(main).getView().findViewById(R.id.add_image_button).performClick();
    }

    private View row(int position) {
        RecyclerView.ViewHolder row = main.getListOfNotesFragment().getmRecyclerView().findViewHolderForAdapterPosition(position);
        // Null when no holder is bound at that position yet, letting rowTitle return null so
        // waitFor keeps polling instead of failing.
        return row == null ? null : row.itemView;
    }

    private String rowTitle(int position) {
        return row(position) == null ? null : texts(row(position)).get(0);
    }

    private List<Note> localNotes() throws Exception {
        // Only the current user's notes held in the local datastore are read, never the server.
        return Note.getQuery().fromLocalDatastore().whereEqualTo("user_id", ParseUser.getCurrentUser()).find();
    }

    private Note localNote(String title) throws Exception {
        // Takes the first note whose title matches exactly; get throws if none has been saved yet.
        return localNotes().stream().filter(n -> n.getNoteTitle().equals(title)).findFirst().get();
    }

    @Test
    public void newAndEditedNotesAreSavedOnCollapse() throws Exception {
        ParseUser user = signUp("Ann");
        Folder work = folder("Work");
        Folder home = folder("Home");
        Note old = note("Old", "text", work);
        start();
        final Spinner spinner = editor(main).getSpinner();
        waitFor("fetched note and folders", () -> "Old".equals(rowTitle(1)) && spinner.getCount() == 3);

        // Expanding and collapsing without edits must show no toast and save nothing, leaving the
        // one seeded note.
        int toasts = ShadowToast.shownToastCount();
        slide(main, PanelState.EXPANDED);
        slide(main, PanelState.COLLAPSED);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(1, localNotes().size());

        slide(main, PanelState.EXPANDED);
        field(R.id.note_title).setText("Shopping");
        field(R.id.note_content).setText("milk");
        // Takes position 0 when Home is selected and position 1 otherwise, so the folder is set
        // through the spinner and the saved toast must name it.
        int other = spinner.getSelectedItem() == home ? 0 : 1;
        Folder picked = (Folder) spinner.getItemAtPosition(other);
        spinner.setSelection(other);
        slide(main, PanelState.COLLAPSED);
        waitFor("saved toast", () -> ("Saved to " + picked.getFolderTitle()).equals(lastToast()));
        waitFor("new row on top", () -> "Shopping".equals(rowTitle(1)));
        Note saved = localNote("Shopping");
        assertEquals("milk", saved.getNoteContent());
        assertEquals(user.getObjectId(), saved.getParseUser("user_id").getObjectId());
        // A UUID string with hyphens is 36 characters long, 8-4-4-4-12.
        assertEquals(36, saved.getUuidString().length());
        assertEquals(picked.getObjectId(), saved.getFolder().getObjectId());
        assertTrue(saved.getBoolean("is_local"));

        // The new note now sits at row 1, so the seeded note has moved down to row 2.
        row(2).findViewById(R.id.note_container).performClick();
        settle(main, PanelState.EXPANDED);
        assertEquals("Old", field(R.id.note_title).getText().toString());
        field(R.id.note_title).setText("Old edited");
        slide(main, PanelState.COLLAPSED);
        waitFor("edited row on top", () -> "Old edited".equals(rowTitle(1)));
        Note edited = localNote("Old edited");
        // Editing updates the same object and keeps its folder; no second copy appears, so there
        // are still two notes.
        assertEquals(old.getObjectId(), edited.getObjectId());
        assertEquals(work.getObjectId(), edited.getFolder().getObjectId());
        assertTrue(edited.getBoolean("is_local"));
        assertEquals(2, localNotes().size());
        row(1).findViewById(R.id.note_share_button).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The chooser wraps an inner intent whose text is the note's content, "text", not its
        // title.
        assertEquals("text", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pickedImageIsShownKeptAndUploaded() throws Exception {
        signUp("Cy");
        start();
        slide(main, PanelState.EXPANDED);
        field(R.id.note_title).setText("Pic");
        addImage();
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        // An 8 by 6 red PNG is served for a content URI and delivered as the picker's result, as a
        // gallery would.
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        LinearLayout images = (LinearLayout) editor(main).getView().findViewById(R.id.note_images);
        assertEquals(Color.RED, ((BitmapDrawable) ((ImageView) images.getChildAt(0)).getDrawable()).getBitmap().getPixel(3, 3));
        // The content gains a markdown image mark with empty alt and title; group 1 captures the
        // file name, 36 characters plus ".jpg".
        Matcher mark = Pattern.compile("!\\[\\]\\((.{36}\\.jpg) \"\"\\)").matcher(field(R.id.note_content).getText());
        assertTrue(mark.find());
        String name = mark.group(1);

        ShadowContentResolver.Status sync = syncStatus();
        // Sync requests are counted before the collapse so the save must raise the count.
        int requests = sync.syncRequests;
        slide(main, PanelState.COLLAPSED);
        waitFor("saved toast and sync request", () -> "Saved to Uncategorized".equals(lastToast()) && sync.syncRequests > requests);
        Note note = localNote("Pic");
        // The picked image is kept under the note's image directory with the name written into the
        // content.
        assertTrue(new File(ParseService.imageDir(app(), note), name).exists());

        // Running the sync adapter starts ParseService; the captured intent is then handled
        // synchronously so the upload finishes before the checks.
        new SimpleSyncAdapter(app(), true).onPerformSync(account(), new Bundle(), AUTHORITY, null, new SyncResult());
        waitFor("ParseService started", () -> shadowOf(app()).peekNextStartedService() != null);
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(ParseService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(ParseService.class, service).create().handleIntent();

        byte[] bytes = Files.readAllBytes(new File(ParseService.imageDir(app(), note), name).toPath());
        List<ParseFile> files = ParseQuery.getQuery("Note").get(note.getObjectId()).getList("note_images");
        assertEquals(1, files.size());
        assertTrue(files.get(0).getName().endsWith(name));
        // The server note holds one file whose name ends with the local name and whose bytes equal
        // the stored file.
        assertArrayEquals(bytes, files.get(0).getData());

        // The list loads again after a fetch: its note gets the image from the file kept on the device.
        note.clearNoteImages();
        // The images were cleared just before, so a non-empty bitmap list proves they were loaded
        // again from the device.
        new ParseAsyncTaskFetch(app()).execute();
        waitFor("the list reloaded", () -> note.getNoteImagesBitmap().size() == 1);
        row(1).findViewById(R.id.note_container).performClick();
        settle(main, PanelState.EXPANDED);
        assertEquals("Pic", field(R.id.note_title).getText().toString());
        assertEquals(1, images.getChildCount());
        // Width 8 matches the bitmap that was picked, not some placeholder.
        assertEquals(8, ((BitmapDrawable) ((ImageView) images.getChildAt(0)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void storagePermissionRationaleDeniedAndNeverAsk() throws Exception {
        signUp("Di");
        start();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // Storage is denied with a rationale due, so Add image shows the rationale dialog instead
        // of the picker.
        shadowOf(app()).denyPermissions(storage);
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        slide(main, PanelState.EXPANDED);
        addImage();
        AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.storage_rational), shadowOf(rationale).getMessage().toString());
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertToast(R.string.permission_storage_denied);
        // After the negative button no picker is started.
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        addImage();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        // The positive button requests the permission, which Robolectric records as a started
        // activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.intent.getAction());
        // Results go to the editor fragment: a denial with a rationale due shows the denied toast,
        // without one the never-ask toast, and a grant opens the picker.
        editor(main).onRequestPermissionsResult(ask.requestCode, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertToast(R.string.permission_storage_denied);
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], false);
        editor(main).onRequestPermissionsResult(ask.requestCode, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertToast(R.string.permission_storage_neverask);
        editor(main).onRequestPermissionsResult(ask.requestCode, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }
}
