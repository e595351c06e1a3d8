package com.velberia.buno;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.scottyab.aescrypt.AESCrypt;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.velberia.buno.Sync.SimpleSyncAdapter;
import com.velberia.buno.UI.Activity.MainActivity;
import com.velberia.buno.UI.Custom.AddEditFolderDrawerItem;
import com.velberia.buno.UI.Fragment.NoteFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends AppTest {

    private static final String AUTHORITY = "com.velberia.buno.provider";

    private static String rest(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "buno-app");
        c.setRequestProperty("X-Parse-Master-Key", "buno-master-key");
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    private static String ptr(String className, String id) {
        return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + id + "\"}";
    }

    /** Creates an object as another client would, with the title encrypted as the app stores it. */
    private static String create(String className, String title, String fields) throws Exception {
        String enc = AESCrypt.encrypt(ParseUser.getCurrentUser().getObjectId(), title);
        String content = className.equals("Note") ? "\"note_content\":\"" + enc + "\"," : "";
        return new JSONObject(rest("POST", "classes/" + className, "{\"" + className.toLowerCase() + "_title\":\"" + enc
                + "\"," + content + "\"is_delete\":false," + fields + "}")).getString("objectId");
    }

    private static void folderRelation(String op, String folderId) throws Exception {
        rest("PUT", "users/" + ParseUser.getCurrentUser().getObjectId(),
                "{\"folders\":{\"__op\":\"" + op + "\",\"objects\":[" + ptr("Folder", folderId) + "]}}");
    }

    private static List<String> serverTitles(String className, String where) throws Exception {
        JSONArray results = new JSONObject(rest("GET", "classes/" + className + "?where="
                + URLEncoder.encode(where, "UTF-8"), null)).getJSONArray("results");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            String enc = results.getJSONObject(i).getString(className.toLowerCase() + "_title");
            titles.add(AESCrypt.decrypt(ParseUser.getCurrentUser().getObjectId(), enc));
        }
        return titles;
    }

    private static List<String> listRows(MainActivity activity) {
        return texts(activity.getListOfNotesFragment().getmRecyclerView());
    }

    /** Moves the note panel as the screen's frames would: drawing a frame runs the panel's settling. */
    private static void slide(MainActivity activity, PanelState state) {
        activity.getSlidingUpPanelLayout().setPanelState(state);
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 100 && activity.getSlidingUpPanelLayout().getPanelState() != state; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    @Test
    public void localChangesRequestSyncsThatReachTheServerAndPushOtherDevices() throws Exception {
        String me = ptr("_User", signUp("Sam").getObjectId());
        create("Note", "Old", "\"user_id\":" + me);
        final String device = UUID.randomUUID().toString();
        rest("POST", "installations", "{\"installationId\":\"" + device + "\",\"deviceType\":\"android\",\"pushType\":\"gcm\","
                + "\"deviceToken\":\"token-" + device + "\",\"user\":" + me + "}");
        final MainActivity activity = startMain();
        waitFor("start fetch", () -> listRows(activity).contains("Old"));
        Account account = AccountManager.get(app()).getAccountsByType("com.velberia.buno.Sync")[0];
        final ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, AUTHORITY, true);

        slide(activity, PanelState.EXPANDED);
        ((NoteFragment) activity.getFragmentManager().findFragmentById(R.id.note_fragment_container)).getTitleEditText()
                .setText("Fresh");
        slide(activity, PanelState.COLLAPSED);
        waitFor("note sync request", () -> status.syncRequests > 0);

        Drawer drawer = activity.getMaterialDrawer();
        drawer.getRecyclerView().findViewById(R.id.mode_text).performClick();
        idle();
        int row = -1;
        for (IDrawerItem item : drawer.getDrawerItems()) {
            row = item instanceof AddEditFolderDrawerItem ? drawer.getPosition(item) : row;
        }
        EditText editor = (EditText) drawer.getRecyclerView().findViewHolderForAdapterPosition(row).itemView
                .findViewById(R.id.edit_drawer_text);
        editor.setText("Trips");
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("folder sync request", () -> status.syncRequests > 1);
        final int requests = status.syncRequests;

        RecyclerView list = activity.getListOfNotesFragment().getmRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("Old")) {
                list.getChildAt(i).findViewById(R.id.note_delete_button).performClick();
            }
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.button_delete).performClick();
        waitFor("delete sync request", () -> status.syncRequests > requests);

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        final String notes = "{\"user_id\":" + me + "}";
        SimpleSyncAdapter adapter = new SimpleSyncAdapter(app(), true);
        shadowOf(cm).setActiveNetworkInfo(null);
        adapter.onPerformSync(account, new Bundle(), AUTHORITY, null, new SyncResult());
        assertEquals("[Old]", serverTitles("Note", notes).toString());

        shadowOf(cm).setActiveNetworkInfo(network);
        adapter.onPerformSync(account, new Bundle(), AUTHORITY, null, new SyncResult());
        final File pushes = new File("/tmp/buno-parse/pushes.jsonl");
        final String[] push = {null};
        waitFor("server state and push", () -> {
            for (String line : pushes.exists() ? Files.readAllLines(pushes.toPath()) : new ArrayList<String>()) {
                push[0] = line.contains(device) ? line : push[0];
            }
            return push[0] != null && serverTitles("Note", notes).toString().equals("[Fresh]")
                    && serverTitles("Folder", "{\"$relatedTo\":{\"object\":" + me + ",\"key\":\"folders\"}}").contains("Trips");
        });
        assertFalse(push[0].contains(ParseInstallation.getCurrentInstallation().getInstallationId()));
    }

    @Test
    public void serverChangesComeDownAtStartAndOnPush() throws Exception {
        String me = ptr("_User", signUp("Dee").getObjectId());
        String garden = create("Folder", "Garden", "\"folder_owner\":" + me);
        folderRelation("AddRelation", garden);
        String before = create("Note", "Before", "\"user_id\":" + me + ",\"folder_id\":" + ptr("Folder", garden));

        final MainActivity activity = startMain();
        waitFor("start fetch", () -> listRows(activity).contains("Before") && DrawerTest.rowNames(activity).contains("Garden"));

        create("Note", "After", "\"user_id\":" + me);
        folderRelation("AddRelation", create("Folder", "Shed", "\"folder_owner\":" + me));
        rest("DELETE", "classes/Note/" + before, null);
        folderRelation("RemoveRelation", garden);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowToast.reset();

        app().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app().getPackageName())
                .putExtra("com.parse.Data", "{\"sync\":true}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sync_bottom).getVisibility());
        waitFor("push fetch", () -> listRows(activity).contains("After") && DrawerTest.rowNames(activity).contains("Shed"));
        assertFalse(listRows(activity).contains("Before"));
        assertFalse(DrawerTest.rowNames(activity).contains("Garden"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, activity.findViewById(R.id.sync_bottom).getVisibility());
        assertEquals("Sync done", lastToast());
    }
}
