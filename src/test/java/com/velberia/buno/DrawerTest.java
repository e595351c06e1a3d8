/*
 * Robolectric tests drive MainActivity's navigation drawer, its Back handling and its permission
 * callbacks. Each test signs up a user, seeds folders and notes through inherited helpers, starts
 * the activity and then clicks drawer rows, dialogs and buttons. Loading and saving run
 * asynchronously, so assertions wait through waitFor or idle before reading rows, toasts or flags
 * such as is_local and is_delete in the local datastore. startWithRows blocks until the drawer
 * holds a given number of items, and opened clicks a row and reads back the folder that the list
 * fragment in content_frame then shows.
 */
package com.velberia.buno;

import android.Manifest;
import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.velberia.buno.Model.Folder;
import com.velberia.buno.Model.Note;
import com.velberia.buno.UI.Activity.MainActivity;
import com.velberia.buno.UI.Custom.AdvancedMenuDrawerItem;
import com.velberia.buno.UI.Fragment.ListOfNotesFragment;
import com.parse.ParseQuery;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends AppTest {

    /**
     * Folders arrive after start, so the drawer's item count is polled until it matches; with two
     * folders the count is five: the BUCKETS header, All Notes, both folders and Uncategorized.
     */
    MainActivity startWithRows(int rows) throws Exception {
        final MainActivity activity = startMain();
        waitFor("drawer rows", () -> activity.getMaterialDrawer().getDrawerItems().size() == rows);
        return activity;
    }

    Folder opened(MainActivity activity, String row) {
        row(activity, row).performClick();
        // Idling the main looper lets the click's fragment work finish before the fragment's
        // current folder is read, which is null for All Notes.
        idle();
        return ((ListOfNotesFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame)).getCurFolder();
    }

    @Test
    public void drawerShowsUserAndBucketsNewestFirstAndOpensThem() throws Exception {
        signUp("Ann");
        Folder work = folder("Work");
        folder("Home");
        // Home was created after Work, so the newest-first order puts Home first, between All
        // Notes and Uncategorized.
        MainActivity activity = startWithRows(5);
        assertEquals("[BUCKETS, All Notes, Home, Work, Uncategorized]", rowNames(activity).toString());
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.username)).getText().toString());
        ImageView initial = (ImageView) activity.findViewById(R.id.profile_text_image);
        assertEquals(View.VISIBLE, initial.getVisibility());
        assertTrue(initial.getDrawable() instanceof TextDrawable);

        assertEquals(work.getObjectId(), opened(activity, "Work").getObjectId());
        // assertSame requires the activity's own Uncategorized instance, not an equal copy fetched
        // again.
        assertSame(activity.getUncategorizedFolder(), opened(activity, "Uncategorized"));
        assertNull(opened(activity, "All Notes"));

        // A one-element array lets the lambda record the click, because lambdas may only capture
        // effectively final locals.
        final boolean[] clicked = {false};
        activity.getMaterialDrawer().addItem(new AdvancedMenuDrawerItem().withName("X").withOnMenuItemClickListener(v -> clicked[0] = true));
        // Clicking the overflow view of an AdvancedMenuDrawerItem must reach the listener set with
        // withOnMenuItemClickListener.
        row(activity, "X").findViewById(R.id.material_drawer_menu_overflow).performClick();
        assertTrue(clicked[0]);
    }

    @Test
    public void foldersAreCreatedRenamedAndDeletedInEditMode() throws Exception {
        signUp("Ann");
        Folder keep = folder("Keep"), drop = folder("Drop");
        Note kept = note("n", "c", keep), moved = note("n", "c", drop);
        MainActivity activity = startWithRows(5);

        // Clicking mode_text on the header enters edit mode: its label becomes "done" and folder
        // rows show their delete button.
        row(activity, "BUCKETS").findViewById(R.id.mode_text).performClick();
        assertEquals("done", ((TextView) row(activity, "BUCKETS").findViewById(R.id.mode_text)).getText().toString());
        assertEquals(View.VISIBLE, row(activity, "Keep").findViewById(R.id.delete_folder_button).getVisibility());
        // In edit mode a row with an empty name holds the text box used to add a new folder.
        EditText editor = (EditText) row(activity, "").findViewById(R.id.edit_drawer_text);
        // The empty name, "all notes" (which differs from the All Notes row only in case) and
        // "Uncategorized" are each refused with a toast; only "Trip" passes, showing none.
        // Resetting the toasts each round makes lastToast report only that attempt.
        for (String name : new String[]{"", "all notes", "Uncategorized", "Trip"}) {
            ShadowToast.reset();
            editor.setText(name);
            editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals(name.equals("Trip") ? null : "Invalid name for the folder", lastToast());
        }
        // The new folder goes straight after All Notes, ahead of the older folders, and no empty
        // editor row is listed here.
        assertEquals("[BUCKETS, All Notes, Trip, Drop, Keep, Uncategorized]", rowNames(activity).toString());
        // Counts folders pinned locally with is_local set: one after Trip is created, two once
        // Keep is renamed.
        ParseQuery<Folder> pinned = Folder.getQuery().fromLocalDatastore().whereEqualTo("is_local", true);
        waitFor("Trip pinned", () -> pinned.count() == 1);
        assertEquals("Trip", pinned.getFirst().getFolderTitle());

        row(activity, "BUCKETS").findViewById(R.id.mode_text).performClick();
        ((EditText) row(activity, "Keep").findViewById(R.id.edit_drawer_text)).setText("Kept");
        // The title typed into Keep's box is applied only on this mode_text click, which is why
        // the row reads Kept afterwards.
        row(activity, "BUCKETS").findViewById(R.id.mode_text).performClick();
        assertEquals("[BUCKETS, All Notes, Trip, Drop, Kept, Uncategorized]", rowNames(activity).toString());
        waitFor("rename pinned", () -> pinned.count() == 2);
        assertEquals("Kept", local(keep).getFolderTitle());

        row(activity, "BUCKETS").findViewById(R.id.mode_text).performClick();
        // With transfer checked, Drop is flagged is_delete while its note loses folder_id and
        // stays undeleted; unchecked, Kept and its note are both flagged deleted.
        deleteFolder(activity, "Drop", true);
        waitFor("notes moved", () -> local(drop).getBoolean("is_delete") && !local(moved).has("folder_id"));
        assertFalse(local(moved).getBoolean("is_delete"));
        deleteFolder(activity, "Kept", false);
        waitFor("notes deleted", () -> local(keep).getBoolean("is_delete") && local(kept).getBoolean("is_delete"));
        // The empty-named row is back because edit mode was entered again before the deletions.
        assertEquals("[BUCKETS, , All Notes, Trip, Uncategorized]", rowNames(activity).toString());
    }

    /**
     * Needs edit mode so the delete button is shown; the checkbox on the latest dialog picks
     * between moving the folder's notes out and deleting them with it.
     */
    void deleteFolder(MainActivity activity, String name, boolean transfer) {
        row(activity, name).findViewById(R.id.delete_folder_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((com.rey.material.widget.CheckBox) dialog.findViewById(R.id.transfer_notes)).setChecked(transfer);
        dialog.findViewById(R.id.button_delete).performClick();
    }

    @Test
    public void backCollapsesTheNoteThenExitsOnASecondPressWithinThreeSeconds() throws Exception {
        signUp("Ann");
        MainActivity activity = startMain();
        // With the note panel expanded, Back only collapses it and must not show the exit toast.
        slide(activity, PanelState.EXPANDED);
        activity.onBackPressed();
        settle(activity, PanelState.COLLAPSED);
        assertNotEquals("Press Back again to Exit.", lastToast());
        activity.onBackPressed();
        assertEquals("Press Back again to Exit.", lastToast());
        // Three seconds of looper time end the exit window, so the next press shows the toast
        // again without finishing, and only the press after it closes the activity.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionRationaleDeniedAndNeverAskPathsOfMainActivity() throws Exception {
        signUp("Ann");
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        String[] accounts = {Manifest.permission.GET_ACCOUNTS}, storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // With a rationale due for GET_ACCOUNTS, starting the activity shows the rationale popup;
        // the launch itself has already made a request with code 0.
        packages.setShouldShowRequestPermissionRationale(accounts[0], true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        AlertDialog popup = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Allow closes the popup and requests again with code 1, the code later paired with the
        // contacts permission.
        popup.findViewById(R.id.button_allow).performClick();
        assertFalse(popup.isShowing());
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        popup.findViewById(R.id.button_deny).performClick();
        assertToast(R.string.permission_contact_denied);
        // Without a rationale due, a denial under code 1 is read as never-ask and shows a
        // different toast from a plain denial.
        packages.setShouldShowRequestPermissionRationale(accounts[0], false);
        activity.onRequestPermissionsResult(1, accounts, new int[]{PERMISSION_DENIED});
        assertToast(R.string.permission_contact_neverask);

        // Code 0 carries the storage permission: a denial with no rationale due gives the
        // never-ask toast, and with one due the denied toast.
        activity.onRequestPermissionsResult(0, storage, new int[]{PERMISSION_DENIED});
        assertToast(R.string.permission_storage_neverask);
        packages.setShouldShowRequestPermissionRationale(storage[0], true);
        activity.onRequestPermissionsResult(0, storage, new int[]{PERMISSION_DENIED});
        assertToast(R.string.permission_storage_denied);
        // Once storage is granted, a granted result starts a fetch whose end is signalled by the
        // "Sync done" toast.
        shadowOf(app()).grantPermissions(storage);
        activity.onRequestPermissionsResult(0, storage, new int[]{PERMISSION_GRANTED});
        waitFor("fetch", () -> "Sync done".equals(lastToast()));

        shadowOf(app()).denyPermissions(storage);
        // With storage denied again, a fresh activity shows a dialog whose negative button leads
        // to the storage-denied toast.
        Robolectric.buildActivity(MainActivity.class).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertToast(R.string.permission_storage_denied);
    }
}
