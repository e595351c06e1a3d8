/*
 * Gives the app's Robolectric tests their shared steps: making a user and a sync account, driving
 * the login and main screens, reading data back from the local datastore or the server's REST API,
 * and running the main looper until work or a condition settles. Each test ends in resetParse,
 * which logs out and tears down Parse and the bus, so the next test starts from a fresh
 * application. The wait helpers mix looper idling with real sleeps because background work posts
 * its results later.
 */
package com.velberia.buno;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;
import com.velberia.buno.Global.BusProvider;
import com.velberia.buno.Model.Folder;
import com.velberia.buno.Model.Note;
import com.velberia.buno.Sync.SyncUtil;
import com.velberia.buno.UI.Activity.LoginActivity;
import com.velberia.buno.UI.Activity.MainActivity;
import com.velberia.buno.UI.Custom.SlidingUpPanelLayout;
import com.velberia.buno.UI.Fragment.NoteFragment;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.squareup.otto.Bus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the app's tests: a signed-in user with a sync account, as the sign-in screen
 * leaves it, MainActivity started as the app starts it, and waits for Parse's callbacks. Needs
 * the Parse Server stand-in (stubs/parse-server/start.sh) running.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String AUTHORITY = "com.velberia.buno.provider";

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @After
    public void resetParse() throws Exception {
        // Logging out first drops the current user before Parse's statics are reset.
        ParseUser.logOut();
        ParseTestHelper.destroy();
        // Screens a test leaves open stay subscribed to the app's static bus: forget them.
        Field handlers = Bus.class.getDeclaredField("handlersByType");
        // handlersByType is Otto's private subscriber map, so access is forced; clearing it drops
        // every subscriber without unregistering each one.
        handlers.setAccessible(true);
        ((Map<?, ?>) handlers.get(BusProvider.getInstance())).clear();
    }

    protected ParseUser signUp(String name) throws Exception {
        ParseUser user = new ParseUser();
        // nanoTime makes each address unique, so reruns do not collide with users already on the
        // server.
        String email = name.toLowerCase() + System.nanoTime() + "@example.com";
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("secret");
        user.put("name", name);
        user.signUp();
        // The sync account gets the same password the user signed up with.
        new SyncUtil(app()).createSyncAccount("secret");
        return user;
    }

    /** The sign-in screen with its fields typed in. */
    protected static LoginActivity login(String name, String email, String password) {
        // setup runs create, start and resume; the fields are filled in but nothing is submitted.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_name)).setText(name);
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        return activity;
    }

    protected void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    protected MainActivity startMain() {
        // Granted before the activity is built, so checks made during its setup find them held.
        grantPermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the first background loads post their results before the test goes on.
        idle();
        return activity;
    }

    protected Account account() {
        // Takes the first account of the app's type, so signUp must have made one; with none, the
        // index throws.
        return AccountManager.get(app()).getAccountsByType("com.velberia.buno.Sync")[0];
    }

    protected ShadowContentResolver.Status syncStatus() {
        // true creates the status entry when the account has none yet.
        return ShadowContentResolver.getStatus(account(), AUTHORITY, true);
    }

    /** A folder saved on the server in the user's "folders" relation, as the sync adapter leaves it. */
    protected static Folder folder(String title) throws Exception {
        Folder folder = new Folder();
        folder.setFolderTitle(title);
        folder.setFolderOwner(ParseUser.getCurrentUser());
        folder.put("is_delete", false);
        folder.save();
        // The relation change is stored only when the user is saved.
        ParseUser.getCurrentUser().getRelation("folders").add(folder);
        ParseUser.getCurrentUser().save();
        return folder;
    }

    protected static Note note(String title, String content, Folder folder) throws Exception {
        Note note = new Note();
        note.setNoteTitle(title);
        note.setNoteContent(content);
        note.put("user_id", ParseUser.getCurrentUser());
        note.setUuidString();
        note.put("is_delete", false);
        note.setFolder(folder);
        // Saved to the server only and not pinned, so local cannot find it until something pins
        // it.
        note.save();
        return note;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends ParseObject> T local(T object) throws Exception {
        // Looks the object up by objectId in the local datastore; get throws when it is not there.
        return (T) ParseQuery.getQuery(object.getClassName()).fromLocalDatastore().get(object.getObjectId());
    }

    /** A REST call with the master key; body is JSON text or a JSONObject. */
    protected static JSONObject rest(String method, String path, Object body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "buno-app");
        c.setRequestProperty("X-Parse-Master-Key", "buno-master-key");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // toString lets a String body and a JSONObject body be sent the same way.
            c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        }
        // A status of 400 or above makes getInputStream throw, which fails the test.
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter makes next return the whole response as one token.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    protected static JSONArray query(String path, Object where) throws Exception {
        // The where clause is URL-encoded, and only the results array is returned.
        return rest("GET", path + "?where=" + URLEncoder.encode(where.toString(), "UTF-8"), null).getJSONArray("results");
    }

    protected static NoteFragment editor(MainActivity activity) {
        return (NoteFragment) activity.getFragmentManager().findFragmentById(R.id.note_fragment_container);
    }

    protected static List<String> rowNames(MainActivity activity) {
        List<String> names = new ArrayList<>();
        for (IDrawerItem item : activity.getMaterialDrawer().getDrawerItems()) {
            // Rows without a name count as an empty string, so indexes stay aligned with the
            // drawer items.
            Nameable row = (Nameable) item;
            names.add(row.getName() == null ? "" : row.getName().getText(activity));
        }
        return names;
    }

    /** The drawer row of that name, with every row laid out. */
    protected static View row(MainActivity activity, String name) {
        RecyclerView list = activity.getMaterialDrawer().getRecyclerView();
        // An exact 4000 by 4000 pixel layout gives every row a view holder to find.
        int size = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 4000, 4000);
        // An item's adapter position is its index among the drawer items plus one.
        return list.findViewHolderForAdapterPosition(rowNames(activity).indexOf(name) + 1).itemView;
    }

    protected void slide(MainActivity activity, PanelState state) {
        activity.getSlidingUpPanelLayout().setPanelState(state);
        settle(activity, state);
    }

    /** Runs the panel's frames (computeScroll, as drawing does), a second's worth at least, until it rests in state. */
    protected void settle(MainActivity activity, PanelState state) {
        SlidingUpPanelLayout panel = activity.getSlidingUpPanelLayout();
        // Runs at least 60 frames of 16ms, about a second, then stops once the panel reaches
        // state, with a cap of 200 frames, about 3.2 seconds; the assert below then checks the
        // state.
        for (int i = 0; i < 200 && (i < 60 || panel.getPanelState() != state); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // computeScroll is what moves the panel between frames, so each frame calls it.
            panel.computeScroll();
        }
        assertEquals(state, panel.getPanelState());
        idle();
    }

    /** Runs what is due on the main thread, giving background work a moment to post more. */
    protected void idle() {
        // Five passes with 20ms sleeps, about 100ms, so results posted from other threads get run.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Up to 500 tries 20ms apart, about ten seconds, before failing with what was awaited.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected void assertToast(int text) {
        assertEquals(app().getString(text), lastToast());
    }

    /** The texts shown by the visible TextViews under a view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // An invisible view hides its whole subtree, so the recursion stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Empty texts are skipped, and a TextView that is also a ViewGroup gives its own text
        // before its children's.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interruption becomes unchecked, so callers need not declare it.
            throw new RuntimeException(e);
        }
    }
}
