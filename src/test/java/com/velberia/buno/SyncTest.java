/*
 * Checks two-way sync of notes and folders for a signed-in user, acting on the server through rest
 * and query as another client would. Titles are encrypted with AESCrypt keyed by the user's
 * objectId, the same way in create and in serverTitles, so server state is compared as plain
 * titles. The first test makes local edits, checks each requests a sync, then runs
 * SimpleSyncAdapter offline and online and checks the server and the push log; the second changes
 * the server and checks a push broadcast brings the changes into the open MainActivity.
 */
package com.velberia.buno;

import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.scottyab.aescrypt.AESCrypt;
import com.velberia.buno.Model.Folder;
import com.velberia.buno.Model.Note;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.velberia.buno.Sync.SimpleSyncAdapter;
import com.velberia.buno.UI.Activity.MainActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends AppTest {

    /**
     * Builds a Parse pointer as JSON text, for a user field or a relation entry.
     */
    private static String ptr(String className, String id) {
        return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + id + "\"}";
    }

    /** Creates an object as another client would, with the title encrypted as the app stores it. */
    private static String create(String className, String title, String fields) throws Exception {
        // The key is the current user's objectId, so a user must be signed in first.
        String enc = AESCrypt.encrypt(ParseUser.getCurrentUser().getObjectId(), title);
        // Only notes carry note_content, which gets the same encrypted text as the title.
        String content = className.equals("Note") ? "\"note_content\":\"" + enc + "\"," : "";
        // The title field is named from the lowercased class, so Folder writes folder_title;
        // fields are raw JSON members appended after is_delete, such as "user_id" with a pointer.
        return rest("POST", "classes/" + className, "{\"" + className.toLowerCase() + "_title\":\"" + enc
                + "\"," + content + "\"is_delete\":false," + fields + "}").getString("objectId");
    }

    private static void folderRelation(String op, String folderId) throws Exception {
        // op is a Parse relation operation, AddRelation or RemoveRelation, on the user's folders
        // relation, which links a folder to its owner.
        rest("PUT", "users/" + ParseUser.getCurrentUser().getObjectId(),
                "{\"folders\":{\"__op\":\"" + op + "\",\"objects\":[" + ptr("Folder", folderId) + "]}}");
    }

    private static List<String> serverTitles(String className, String where) throws Exception {
        JSONArray results = query("classes/" + className, where);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            // Reads note_title or folder_title, matching the field create writes.
            String enc = results.getJSONObject(i).getString(className.toLowerCase() + "_title");
            titles.add(AESCrypt.decrypt(ParseUser.getCurrentUser().getObjectId(), enc));
        }
        return titles;
    }

    private static List<String> listRows(MainActivity activity) {
        return texts(activity.getListOfNotesFragment().getmRecyclerView());
    }

    @Test
    public void localChangesRequestSyncsThatReachTheServerAndPushOtherDevices() throws Exception {
        String me = ptr("_User", signUp("Sam").getObjectId());
        note("Old", "Old", null);
        final String device = UUID.randomUUID().toString();
        // A second device of the same user with a push token, so a sync push has another
        // installation to reach.
        rest("POST", "installations", "{\"installationId\":\"" + device + "\",\"deviceType\":\"android\",\"pushType\":\"gcm\","
                + "\"deviceToken\":\"token-" + device + "\",\"user\":" + me + "}");
        final MainActivity activity = startMain();
        waitFor("start fetch", () -> listRows(activity).contains("Old"));
        final ShadowContentResolver.Status status = syncStatus();

        slide(activity, PanelState.EXPANDED);
        editor(activity).getTitleEditText().setText("Fresh");
        slide(activity, PanelState.COLLAPSED);
        waitFor("note sync request", () -> status.syncRequests > 0);

        activity.getMaterialDrawer().getRecyclerView().findViewById(R.id.mode_text).performClick();
        idle();
        EditText editor = (EditText) row(activity, "").findViewById(R.id.edit_drawer_text);
        editor.setText("Trips");
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("folder sync request", () -> status.syncRequests > 1);
        // Saved so the delete step must raise the count past both earlier requests.
        final int requests = status.syncRequests;

        RecyclerView list = activity.getListOfNotesFragment().getmRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("Old")) {
                list.getChildAt(i).findViewById(R.id.note_delete_button).performClick();
            }
        }
        // Confirms the delete in the dialog that the row's delete button opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_delete).performClick();
        waitFor("delete sync request", () -> status.syncRequests > requests);

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        final String notes = "{\"user_id\":" + me + "}";
        SimpleSyncAdapter adapter = new SimpleSyncAdapter(app(), true);
        // With no active network the sync must send nothing, so the server still holds only Old.
        shadowOf(cm).setActiveNetworkInfo(null);
        adapter.onPerformSync(account(), new Bundle(), AUTHORITY, null, new SyncResult());
        assertEquals("[Old]", serverTitles("Note", notes).toString());

        shadowOf(cm).setActiveNetworkInfo(network);
        adapter.onPerformSync(account(), new Bundle(), AUTHORITY, null, new SyncResult());
        // The push log holds one line per push; the loop keeps the last line naming the other
        // device.
        final File pushes = new File("/tmp/buno-parse/pushes.jsonl");
        // A one-element array lets the lambda store the line it found.
        final String[] push = {null};
        waitFor("server state and push", () -> {
            for (String line : pushes.exists() ? Files.readAllLines(pushes.toPath()) : new ArrayList<String>()) {
                push[0] = line.contains(device) ? line : push[0];
            }
            return push[0] != null && serverTitles("Note", notes).toString().equals("[Fresh]")
                    && serverTitles("Folder", "{\"$relatedTo\":{\"object\":" + me + ",\"key\":\"folders\"}}").contains("Trips");
        });
        // The push must not name the installation that ran the sync.
        assertFalse(push[0].contains(ParseInstallation.getCurrentInstallation().getInstallationId()));
    }

    @Test
    public void serverChangesComeDownAtStartAndOnPush() throws Exception {
        String me = ptr("_User", signUp("Dee").getObjectId());
        Folder garden = folder("Garden");
        Note before = note("Before", "Before", garden);

        final MainActivity activity = startMain();
        waitFor("start fetch", () -> listRows(activity).contains("Before") && rowNames(activity).contains("Garden"));

        create("Note", "After", "\"user_id\":" + me);
        // A new folder needs both the Folder object and an entry in the user's folders relation.
        folderRelation("AddRelation", create("Folder", "Shed", "\"folder_owner\":" + me));
        rest("DELETE", "classes/Note/" + before.getObjectId(), null);
        folderRelation("RemoveRelation", garden.getObjectId());
        // Two seconds of main-thread time let the start sync finish; clearing toasts then means
        // the final Sync done toast comes from the push.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowToast.reset();

        // The broadcast stands for a Parse push whose data asks for a sync; setPackage keeps it
        // within the app.
        app().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app().getPackageName())
                .putExtra("com.parse.Data", "{\"sync\":true}"));
        shadowOf(Looper.getMainLooper()).idle();
        // The sync bar shows as soon as the push is handled, before the fetch completes.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sync_bottom).getVisibility());
        waitFor("push fetch", () -> listRows(activity).contains("After") && rowNames(activity).contains("Shed"));
        assertFalse(listRows(activity).contains("Before"));
        assertFalse(rowNames(activity).contains("Garden"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two more seconds later the bar is hidden and the sync has reported its result.
        assertEquals(View.GONE, activity.findViewById(R.id.sync_bottom).getVisibility());
        assertEquals("Sync done", lastToast());
    }
}
