/*
 * Tests the note list in MainActivity: newest-first order, filtering by drawer bucket, the empty
 * view, the progress spinner, and the swipe actions for delete, share and move, plus tapping a row
 * to open the editor. start seeds two folders and three notes and waits until every row is bound.
 * rows reads titles from adapter position 1 onward, and swipeOpen calls the adapter's swipe
 * callback directly in place of a touch gesture, then checks that the row stays half open.
 */
package com.velberia.buno;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.velberia.buno.Global.ParseAsyncTaskFetch;
import com.velberia.buno.Model.Folder;
import com.velberia.buno.Model.Note;
import com.velberia.buno.UI.Activity.MainActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.velberia.buno.UI.Interfaces.Swipeable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NoteListTest extends AppTest {

    private MainActivity activity;
    private Folder work;
    private Note oldest, middle;

    /** All Notes (drawer position 2), then Home 3, Work 4, Uncategorized 5. */
    private void start() throws Exception {
        // Notes are created oldest first; the list must show them in reverse. Middle has no
        // folder, the other two are in Work.
        signUp("Lia");
        work = folder("Work");
        folder("Home");
        // This content holds two image marks, which sharing must strip down to "see this".
        oldest = note("Oldest", "see ![](ab-12.jpg \"\")this![](c3.jpg \"\")", work);
        middle = note("Middle", "mid", null);
        note("Newest", "new", work);
        activity = startMain();
        // Waits until all three rows are bound, since an unbound holder is reported as "?".
        waitFor("the fetched notes", () -> rows().size() == 3 && !rows().contains("?"));
    }

    private void open(int drawerPosition) {
        // Selecting by position with the flag set runs the drawer's click handling, and idle lets
        // the list switch finish.
        activity.getMaterialDrawer().setSelectionAtPosition(drawerPosition, true);
        idle();
    }

    private RecyclerView list() {
        return activity.getListOfNotesFragment().getmRecyclerView();
    }

    private List<String> rows() {
        List<String> out = new ArrayList<>();
        // Position 0 is not a note row, so titles are read from 1; a null list gives an empty
        // result.
        for (int p = 1; list() != null && p < list().getAdapter().getItemCount(); p++) {
            RecyclerView.ViewHolder h = list().findViewHolderForAdapterPosition(p);
            out.add(h == null ? "?" : ((TextView) h.itemView.findViewById(R.id.note_title)).getText().toString());
        }
        return out;
    }

    private float slide(int p) {
        // -0.5 means the row is held half open to the left, 0 means closed.
        return ((AbstractSwipeableItemViewHolder) list().findViewHolderForAdapterPosition(p)).getSwipeItemHorizontalSlideAmount();
    }

    /** A left swipe, as RecyclerViewSwipeManager reports it to the adapter. */
    private View swipeOpen(int p) {
        RecyclerView.ViewHolder h = list().findViewHolderForAdapterPosition(p);
        // Reports a left swipe and runs the returned action as the swipe manager would, then
        // checks the row stayed open.
        activity.getListOfNotesFragment().noteListSwipeableAdapter.onSwipeItem(h, p, Swipeable.RESULT_SWIPED_LEFT).performAction();
        idle();
        assertEquals(-0.5f, slide(p), 0);
        return h.itemView;
    }

    private boolean progressRunning() {
        // The spinner's background animation tells whether loading is still shown.
        return ((Animatable) activity.findViewById(R.id.circularProgress).getBackground()).isRunning();
    }

    @Test
    public void listsBucketNewestFirstOrEmpty() throws Exception {
        start();
        assertEquals(Arrays.asList("Newest", "Middle", "Oldest"), rows());
        // One second of looper time later the spinner must have stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(progressRunning());

        // Position 5 is Uncategorized, holding only Middle; after a new uncategorized note and a
        // fetch, Later comes first.
        open(5);
        waitFor("Uncategorized", () -> rows().equals(Collections.singletonList("Middle")));
        note("Later", "l", null);
        new ParseAsyncTaskFetch(app()).execute();
        waitFor("Uncategorized after a fetch", () -> rows().equals(Arrays.asList("Later", "Middle"))
                && list().getVisibility() == View.VISIBLE);

        // Home (position 3) has no notes, so the empty view shows and the list is gone.
        open(3);
        waitFor("the empty view", () -> activity.getListOfNotesFragment().getEmptyView().getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list().getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(progressRunning());

        // Notes saved at the same moments still load, newest first.
        List<Note> batch = new ArrayList<>();
        // Titles and times repeat every three notes at 0, 1000 and 2000 ms, so 10 t2, 11 t1 and 11
        // t0 notes share timestamps; sorted newest first, t2 fills 0 to 9 and t0 fills 21 to 31.
        for (int i = 0; i < 32; i++) {
            Note note = new Note();
            note.setNoteTitle("t" + i % 3);
            note.setNoteUpdatedAt(new Date(i % 3 * 1000L));
            batch.add(note);
        }
        activity.getListOfNotesFragment().processFinish(batch, 2);
        List<Note> shown = activity.getListOfNotesFragment().notesList;
        assertEquals("t2", shown.get(0).getNoteTitle());
        assertEquals("t0", shown.get(31).getNoteTitle());
    }

    @Test
    public void rowsOpenCloseOpenNoteAndDelete() throws Exception {
        start();
        swipeOpen(2).findViewById(R.id.note_delete_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Middle", ((TextView) dialog.findViewById(R.id.delete_note_name)).getText().toString());
        // Cancelling closes the dialog, slides the row shut and keeps all three notes.
        dialog.findViewById(R.id.button_cancel).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(0, slide(2), 0);
        assertEquals(3, rows().size());

        int requests = syncStatus().syncRequests;
        swipeOpen(2).findViewById(R.id.note_delete_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_delete).performClick();
        // Confirming sends a sync request, drops Middle from the list and flags it is_delete
        // locally.
        waitFor("a sync request", () -> syncStatus().syncRequests > requests);
        assertEquals(Arrays.asList("Newest", "Oldest"), rows());
        assertTrue(local(middle).getBoolean("is_delete"));

        // A tap on an open row only closes it and leaves the editor collapsed; a tap on a closed
        // row opens the editor on that note.
        swipeOpen(1).findViewById(R.id.note_container).performClick();
        idle();
        assertEquals(0, slide(1), 0);
        settle(activity, PanelState.COLLAPSED);
        list().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.note_container).performClick();
        settle(activity, PanelState.EXPANDED);
        assertEquals("Newest", editor(activity).getTitleEditText().getText().toString());
    }

    /**
     * Opens the move sheet for a row, records every folder name shown, taps the target, expects
     * the "Moved to" toast and returns the names sorted.
     */
    private List<String> moveTo(int row, String folder) {
        swipeOpen(row).findViewById(R.id.note_move_button).performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView folders = (RecyclerView) sheet.findViewById(R.id.move_note_recycler);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < folders.getChildCount(); i++) {
            TextView name = (TextView) folders.getChildAt(i);
            names.add(name.getText().toString());
            if (name.getText().toString().equals(folder)) {
                name.performClick();
            }
        }
        idle();
        assertEquals("Moved to " + folder, lastToast());
        Collections.sort(names);
        return names;
    }

    /**
     * Share starts a chooser wrapping a SEND intent, and the note's text is read from that inner
     * intent.
     */
    private String share(int row) {
        swipeOpen(row).findViewById(R.id.note_share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareAndMove() throws Exception {
        start();
        assertEquals("see this", share(3));

        // The sheet lists every folder except the note's own; the moved note rises to the top of
        // All Notes and its local folder becomes Work.
        assertEquals(Arrays.asList("Home", "Work"), moveTo(2, "Work"));
        assertEquals(Arrays.asList("Middle", "Newest", "Oldest"), rows());
        waitFor("the saved folder", () -> work.equals(local(middle).getFolder()));
        assertEquals("mid", share(1));

        open(4);
        // Work now holds three notes, including Middle, and all rows must be bound before moving.
        waitFor("Work", () -> rows().size() == 3 && !rows().contains("?"));
        // Oldest, in Work, is offered Home and Uncategorized; moving it out removes its row and
        // clears its local folder.
        assertEquals(Arrays.asList("Home", "Uncategorized"), moveTo(3, "Uncategorized"));
        assertEquals(Arrays.asList("Newest", "Middle"), rows());
        waitFor("the saved folder", () -> local(oldest).getFolder() == null);
    }
}
