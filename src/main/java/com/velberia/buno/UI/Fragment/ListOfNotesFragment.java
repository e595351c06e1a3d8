/*
 * Shows a folder's notes in a swipeable list, or every note when no folder is set, and handles
 * each row's open, move, delete and share actions; the code never treats adapter position 0 as a
 * note. setupLayout starts async loads through ParseOffline with the fragment itself as delegate,
 * then builds the item provider, the swipe-wrapped adapter and the touch and swipe managers.
 * Loaded notes and folders come back through the two processFinish overloads. notesList mirrors
 * the provider's rows shifted by one, so provider position p is notesList index p - 1, and the two
 * are edited together. Deletes and moves save the note to the local datastore and then start a
 * SyncThread. The fragment must be hosted by MainActivity, which supplies the uncategorized folder
 * and the sliding panel that this list's scroll state feeds.
 */
package com.velberia.buno.UI.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;

import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.velberia.buno.Global.AsyncResponse;
import com.velberia.buno.Global.BusProvider;
import com.velberia.buno.Global.ParseFunctions.ParseOffline;
import com.velberia.buno.Model.Folder;
import com.velberia.buno.Model.Note;
import com.velberia.buno.OttoBusEvents.FolderDataChanged;
import com.velberia.buno.OttoBusEvents.ParseServerDataModified;
import com.velberia.buno.R;
import com.velberia.buno.Sync.SyncThread;
import com.velberia.buno.UI.Activity.MainActivity;
import com.velberia.buno.UI.Adapter.FolderListMoveAdapter;
import com.velberia.buno.UI.Adapter.NoteListSwipeableAdapter;
import com.velberia.buno.UI.Custom.SlidingUpPanelLayout;
import com.velberia.buno.UI.Interfaces.EventListener;
import com.velberia.buno.UI.Provider.RecyclerNoteItemProvider;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.rey.material.app.BottomSheetDialog;
import com.rey.material.widget.ProgressView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class ListOfNotesFragment extends BaseFragment {

    private static final String LOG_TAG = ListOfNotesFragment.class.getCanonicalName();

    /**
     * Returns null when the fragment lists all notes rather than one folder.
     */
    public Folder getCurFolder() {
        return curFolder;
    }

    /**
     * The folder is stored before any view exists; setupLayout reads it to choose which notes to
     * load, and null means all notes.
     */
    public static ListOfNotesFragment newInstance(Folder f) {
        ListOfNotesFragment fragment = new ListOfNotesFragment();
        fragment.setupFragmentForFolder(f);
        return fragment;
    }

    public void setupFragmentForFolder (Folder f) {
        setCurFolder(f);
    }

    public RecyclerView getmRecyclerView () {
        return mRecyclerView;
    }

    /**
     * Bound by the generated view binder; these three fields are null before binding and after
     * unbind, which is why the async callbacks check them.
     */
    @Bind(R.id.recycler_view)
    public RecyclerView mRecyclerView;
    @Bind(R.id.empty_view)
    LinearLayout emptyView;
    @Bind(R.id.circularProgress)
    ProgressView circularProgressView;

    /**
     * Same object as noteListSwipeableAdapter; row change notifications are sent to it, while the
     * RecyclerView itself holds mWrappedAdapter.
     */
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerViewTouchActionGuardManager mRecyclerViewTouchActionGuardManager;
    private RecyclerViewSwipeManager mRecyclerViewSwipeManager;
    /**
     * Swipe wrapper that the swipe manager builds around the note adapter; it is the adapter
     * actually set on the RecyclerView and is released through WrapperAdapterUtils.
     */
    private RecyclerView.Adapter mWrappedAdapter;
    public NoteListSwipeableAdapter noteListSwipeableAdapter;

    /**
     * Set to this fragment in setupLayout and passed to every ParseOffline load, so the results
     * return through processFinish.
     */
    public AsyncResponse delegate = null;

    /**
     * Points at the provider's live data list once updateFolderList runs; clonedList is a shallow
     * copy of that same list.
     */
    public ArrayList<Note> noteItemLinkedList;
    /**
     * Loaded notes, most recently updated first, kept one index behind provider positions:
     * provider position 3 is notesList index 2.
     */
    public ArrayList<Note> notesList;
    /**
     * Destination folders for the move sheet, filled by the folder callback with the uncategorized
     * folder appended last.
     */
    private ArrayList<Folder> folderList;
    private RecyclerNoteItemProvider recyclerNoteItemProvider;

    /**
     * Null means every note of the user; a folder equal to MainActivity's uncategorized folder
     * means the notes that have no folder.
     */
    private Folder curFolder;

    /**
     * Host activity, cast in onAttach; it receives taps on unpinned notes.
     */
    private OnFragmentInteractionListener mListener;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_recycler_list_view;
    }

    /**
     * Runs once the layout's views are bound. The load calls go out first, and the provider,
     * adapters and listeners are built afterwards in this same call.
     */
    @Override
    protected void setupLayout() {
        delegate = this;
        circularProgressView.start();
        notesList = new ArrayList<>();
        folderList = new ArrayList<>();
        // Folder load for the move sheet; its result arrives in the folder overload of
        // processFinish.
        ParseOffline.getAllFoldersOfUser(delegate, true);

        if (curFolder != null) {
            // Uncategorized notes are stored with no folder, so this folder is queried as null
            // rather than by itself.
            if (curFolder.equals(((MainActivity) getActivity()).getUncategorizedFolder())) {
                ParseOffline.getAllNotesOfUserFromFolder(getActivity().getApplicationContext(), null, delegate);
            } else {
                ParseOffline.getAllNotesOfUserFromFolder(getActivity().getApplicationContext(), curFolder, delegate);
            }
        } else {
            ParseOffline.getAllNotesOfUser(getActivity().getApplicationContext(), delegate);
        }

        // Creates an empty provider; the note callback fills it later, and the adapter built below
        // reads from this instance.
        initializeNoteProvider();

        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        // touch guard manager
        mRecyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        // Blocks vertical scrolling while item animations run, such as a swipe dismissal.
        mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        mRecyclerViewTouchActionGuardManager.setEnabled(true);

        // swipe manager
        mRecyclerViewSwipeManager = new RecyclerViewSwipeManager();

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Assumes the host is MainActivity; any other activity throws ClassCastException
                // here.
                final SlidingUpPanelLayout slidingUpPanelLayout = ((MainActivity) getActivity()).getSlidingUpPanelLayout();
                // Marks the panel's list as at its top only when the list can't scroll further up,
                // the scroll is upward or still, and the panel is collapsed. The value assigned is
                // true under this condition; otherwise the flag keeps its last value.
                if (!mRecyclerView.canScrollVertically(-1)
                        && dy <= 0
                        && slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    ((MainActivity) getActivity()).getSlidingUpPanelLayout().isRecyclerViewAtTop = !mRecyclerView
                            .canScrollVertically(-1);
                }
                // Redraws the panel on every scroll so it reflects the flag.
                slidingUpPanelLayout.invalidate();
            }

            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // Estimates the full list height after each layout and hands it to the sliding panel
        // through viewHeight and isHeightGreaterThanScreen.
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // onDestroyView sets mRecyclerView to null, and this listener can still fire after
                // that.
                if (mRecyclerView == null)
                    return;
                if (notesList != null) {
                    int noteSize = notesList.size();
                    if (noteSize > 0) {
                        if (mRecyclerView != null) {
                            Rect r = new Rect();
                            mRecyclerView.getWindowVisibleDisplayFrame(r);

                            // Needs at least two laid-out children, since child 0 and child 1 are
                            // both measured.
                            if (mRecyclerView.getChildCount() > 1) {
                                // Row 0's height plus one row height per note, taking every note
                                // row as tall as child 1. For example, 200 plus 100 times 5 notes
                                // gives 700, and on a 1920-pixel-tall display
                                // isHeightGreaterThanScreen becomes false.
                                int height = mRecyclerView.getChildAt(0)
                                        .getHeight();
                                height += (mRecyclerView.getChildAt(1)
                                        .getHeight() * noteSize);


                                DisplayMetrics displaymetrics = new DisplayMetrics();
                                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                                int screenHeight = displaymetrics.heightPixels;
                                ((MainActivity) getActivity()).getSlidingUpPanelLayout().isRecyclerViewAtTop = !mRecyclerView
                                        .canScrollVertically(-1);
                                if (height > screenHeight) {
                                    ((MainActivity) getActivity()).getSlidingUpPanelLayout().isHeightGreaterThanScreen = true;
                                    ((MainActivity) getActivity()).getSlidingUpPanelLayout().viewHeight = height;
                                } else {
                                    ((MainActivity) getActivity()).getSlidingUpPanelLayout().viewHeight = height;
                                    ((MainActivity) getActivity()).getSlidingUpPanelLayout().isHeightGreaterThanScreen = false;
                                }
                            }
                        }
                    } else {
                        ((MainActivity) getActivity()).getSlidingUpPanelLayout().viewHeight = 0;
                        ((MainActivity) getActivity()).getSlidingUpPanelLayout().isHeightGreaterThanScreen = false;
                    }
                } else {
                    ((MainActivity) getActivity()).getSlidingUpPanelLayout().viewHeight = 0;
                    ((MainActivity) getActivity()).getSlidingUpPanelLayout().isHeightGreaterThanScreen = false;
                }
            }
        });


        // The adapter reads rows from the provider; the listener below handles row taps and the
        // icons on a swiped row.
        noteListSwipeableAdapter = new NoteListSwipeableAdapter(getActivity(),recyclerNoteItemProvider);
        noteListSwipeableAdapter.setEventListener(new EventListener() {

            @Override
            public void onItemViewClicked(View v) {
                // Closes the soft keyboard before any tap handling.
                hideDefaultKeyboard();

                // NO_POSITION is returned when the view is no longer tied to an adapter item, and
                // the tap is then ignored.
                int position = mRecyclerView.getChildAdapterPosition(v);
                if (position != RecyclerView.NO_POSITION) {
                    Note data = recyclerNoteItemProvider.getItem(position);
                    Folder folder = data.getFolder();
                    // A note without a folder is reported to the host as belonging to the
                    // uncategorized folder.
                    if (folder == null) {
                        folder = ((MainActivity) getActivity()).getUncategorizedFolder();
                    }
                    // Tapping a pinned row only unpins it and rebinds that row; only a tap on an
                    // unpinned row opens the note through the host.
                    if (data.isPinned()) {
                        // unpin if tapped the pinned item
                        data.setPinned(false);
                        mAdapter.notifyItemChanged(position);
                    } else {
                        mListener.slideDownNote(data, folder);
                    }
                }
            }

            @Override
            public void onItemViewClicked(Folder data, int position) {
            }

            @Override
            public void onItemPinned(int position) {
                // Remembered so that the next swipe start or resetLastPinned can unpin this row;
                // -1 means none.
                lastPinned = position;
            }

            @Override
            public void onMoveItemClicked(int position) {
                // Position 0 is not a note, so no move sheet is offered for it.
                if (position != 0) {
                    Note data = recyclerNoteItemProvider.getItem(position);
                    // Kept for the move sheet's click handler, which moves this note.
                    curNote = data;
                    // Builds a fresh bottom sheet whose folder list leaves out the note's current
                    // folder.
                    setupMoveRecycler(curNote.getFolder());

                    hideDefaultKeyboard();
                    // A view can have only one parent, so it is detached before it becomes the new
                    // dialog's content.
                    if (bottomSheet.getParent() != null) {
                        ((ViewGroup) bottomSheet.getParent()).removeView(bottomSheet);
                    }
                    bottomSheetDialog = new BottomSheetDialog(getActivity())
                            .contentView(bottomSheet)
                            .applyStyle(R.style.BottomSheet);
                    bottomSheetDialog.show();

                }
            }

            @Override
            public void onDeleteIconClicked(final int position) {
                if (position != 0) {
                    // Shows a confirmation dialog naming the note; nothing changes until Delete is
                    // pressed.
                    View dialogView = getActivity().getLayoutInflater().inflate(R.layout.popup_delete_note, null);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(dialogView);
                    final AlertDialog dialog = builder.create();

                    Button delete = (Button) dialogView.findViewById(R.id.button_delete);
                    Button cancel = (Button) dialogView.findViewById(R.id.button_cancel);
                    TextView deleteNoteName = (TextView) dialogView.findViewById(R.id.delete_note_name);

                    delete.setText("Delete");
                    cancel.setText("Cancel");

                    deleteNoteName.setText(recyclerNoteItemProvider.getItem(position).getNoteTitle());

                    delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uses the position captured when the icon was tapped, so the dialog
                            // relies on the list not being reordered while it is open.
                            final Note data = recyclerNoteItemProvider.getItem(position);

                            // Set is_deleting to true and force a rebind of the item
                            data.setIsDeleting(true);
                            mAdapter.notifyItemChanged(position);
                            data.setIsDeleting(false);


                            // Unpins the note and clears lastPinned before removal, so a later
                            // swipe start does not rebind a position that now holds another note.
                            data.setPinned(false);
                            lastPinned = -1;
                            // The provider row is removed first, then the notesList entry at
                            // position - 1: deleting provider position 4 removes notesList index
                            // 3.
                            recyclerNoteItemProvider.removeItem(position);
                            mAdapter.notifyItemRemoved(position);
                            hideDefaultKeyboard();
                            notesList.remove(position - 1);

                            // With no notes left, the list is swapped for the empty view.
                            if (notesList.size() == 0) {
                                mRecyclerView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }

                            // The note is flagged with is_delete rather than removed, then saved
                            // to the local datastore.
                            data.put("is_delete", true);

                            data.pinInBackground(new SaveCallback() {
                                @Override
                                public void done(com.parse.ParseException e) {
                                    // The sync thread and the snapshot refresh run only when the
                                    // local save succeeded.
                                    if (e == null) {
                                        SyncThread syncThread = new SyncThread(getActivity());
                                        syncThread.start();

                                        updateFolderList();
                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // Dismissed at once; the save finishes in the background.
                            dialog.dismiss();
                        }
                    });

                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel only unpins the row and rebinds it.
                            recyclerNoteItemProvider.getItem(position).setPinned(false);
                            mAdapter.notifyItemChanged(position);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }

            @Override
            public void onShareIconClicked(int position) {
                if (position != 0) {
                    // The note text comes from notesList at position - 1, and image references are
                    // stripped before sharing.
                    String noteContent = notesList.get(position - 1).getNoteContent();
                    String noteContentWithoutImages = "";
                    // Matches image markup of the form ![](name.jpg ""), where the name is made of
                    // letters, digits and hyphens.
                    Pattern p = Pattern.compile("(\\!\\[\\]\\([a-zA-Z0-9-]+.jpg \\\"\\\"\\))");
                    Matcher m = p.matcher(noteContent);

                    // Copies the text between matches. For a![](x1.jpg "")b the match spans
                    // indices 1 to 15, so a is kept and startPointer moves to 15; the tail b is
                    // appended after the loop, giving ab.
                    int startPointer = 0;
                    int endPointer = noteContent.length();

                    while (m.find()) {
                        int startIndex = m.start();
                        int endIndex = m.end();

                        if (startIndex >= 0) {
                            noteContentWithoutImages += noteContent.substring(startPointer, startIndex);
                        }
                        startPointer = endIndex;
                    }
                    // Appends the text after the last match, or the whole note when nothing
                    // matched.
                    noteContentWithoutImages += noteContent.substring(startPointer, endPointer);

                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, noteContentWithoutImages);

                    startActivity(Intent.createChooser(sharingIntent, "Share Via"));
                    // Unpins the row after the share chooser is launched.
                    recyclerNoteItemProvider.getItem(position).setPinned(false);
                    mAdapter.notifyItemChanged(position);
                }
            }
        });

        mAdapter = noteListSwipeableAdapter;
        // The wrapper adds swipe handling; row notifications still go to mAdapter.
        mWrappedAdapter = mRecyclerViewSwipeManager.createWrappedAdapter(noteListSwipeableAdapter);      // wrap for swiping

        final GeneralItemAnimator animator = new SwipeDismissItemAnimator();

        // Disable change animations
        animator.setSupportsChangeAnimations(false);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mWrappedAdapter);  // requires *wrapped* adapter
        mRecyclerView.setItemAnimator(animator);

        // Both managers are attached after the wrapped adapter is set, and onDestroyView releases
        // them before it detaches that adapter.
        mRecyclerViewTouchActionGuardManager.attachRecyclerView(mRecyclerView);
        mRecyclerViewSwipeManager.attachRecyclerView(mRecyclerView);


        // When a new swipe begins, the previously pinned row is unpinned and rebound; lastPinned
        // keeps its value.
        mRecyclerViewSwipeManager.setOnItemSwipeEventListener(new RecyclerViewSwipeManager.OnItemSwipeEventListener() {
            @Override
            public void onItemSwipeStarted(int position) {
                if (lastPinned != -1) {
                    Note item = recyclerNoteItemProvider.getItem(lastPinned);
                    item.setPinned(false);
                    mAdapter.notifyItemChanged(lastPinned);
                }
            }

            @Override
            public void onItemSwipeFinished(final int position, final int result, final int afterSwipeReaction) {
            }
        });

        // Gives the folder callback an adapter to fill before any move sheet exists;
        // setupMoveRecycler replaces it each time a sheet is built.
        mMoveAdapter = new FolderListMoveAdapter(getActivity(), folderList);
    }

    private void setCurFolder(String folderId) {
        ParseQuery<Folder> query = Folder.getQuery();
        query.whereEqualTo("is_delete", false);
        query.orderByDescending("updatedAt");
        query.fromLocalDatastore();

        if (folderId != null && folderId.length() != 36) {
            query.getInBackground(folderId, new GetCallback<Folder>() {
                public void done(Folder folder, com.parse.ParseException e) {
                    curFolder = folder;
                    ((NoteFragment) (getFragmentManager().findFragmentById(R.id.note_fragment_container))).noteSetup(null, curFolder);
                }
            });
        } else {
            query.whereEqualTo("uuid", folderId);
            query.getFirstInBackground(new GetCallback<Folder>() {
                @Override
                public void done(Folder folder, ParseException e) {
                    curFolder = folder;
                }
            });
        }
    }

    /**
     * Only stores the folder; no notes are reloaded.
     */
    private void setCurFolder(Folder folder) {
        this.curFolder = folder;
    }

    /**
     * Inflates a new sheet each time and fills it with every loaded folder except the note's own
     * folder, or except the uncategorized folder when the note has none, so only other
     * destinations appear. remove compares with equals and drops only the first match.
     */
    private void setupMoveRecycler(Folder folderToRemove) {
        LayoutInflater li = LayoutInflater.from(getActivity());
        bottomSheet = li.inflate(
                getResources().getLayout(R.layout.move_folder_bottom_sheet), null);

        RecyclerView mMoveRecycler = (RecyclerView) bottomSheet.findViewById(R.id.move_note_recycler);
        mMoveRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        ArrayList<Folder> moveFolderList = new ArrayList<>();
        moveFolderList.addAll(folderList);

        if (folderToRemove != null) {
            moveFolderList.remove(folderToRemove);
        } else {
            moveFolderList.remove(((MainActivity) getActivity()).getUncategorizedFolder());
        }

        // Replaces the adapter built in setupLayout, so later folder callbacks fill this list.
        mMoveAdapter = new FolderListMoveAdapter(getActivity(), moveFolderList);
        mMoveAdapter.setEventListener(new EventListener() {
            @Override
            public void onItemPinned(int position) {

            }

            @Override
            public void onItemViewClicked(View v) {

            }

            @Override
            public void onDeleteIconClicked(int position) {
            }

            @Override
            public void onMoveItemClicked(int position) {
            }

            @Override
            public void onShareIconClicked(int position) {
            }

            @Override
            public void onItemViewClicked(Folder movedFolder, int position) {

                // Converts the note's notesList index to its provider position by adding one.
                int curNoteIndex = notesList.indexOf(curNote) + 1;
                // When one folder is shown, the moved note leaves this list. When all notes are
                // shown, it stays, moves to the top of both lists and is unpinned.
                if (curFolder != null) {
                    Folder fromFolder = curFolder;
                    recyclerNoteItemProvider.removeItem(curNoteIndex);
                    mAdapter.notifyItemRemoved(curNoteIndex);

                    notesList.remove(curNoteIndex - 1);

                    if (notesList.size() == 0) {
                        mRecyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    Folder fromFolder = curNote.getFolder();
                    recyclerNoteItemProvider.moveItemToTop(curNoteIndex);
                    notesList.remove(curNote);
                    notesList.add(0, curNote);

                    curNote.setPinned(false);
                    mAdapter.notifyDataSetChanged();
                }

                curNote.put("is_local", true);
                // The uncategorized folder is stored as a null folder, matching how setupLayout
                // queries it.
                if (movedFolder.equals(((MainActivity) getActivity()).getUncategorizedFolder())) {
                    curNote.setFolder(null);
                } else {
                    curNote.setFolder(movedFolder);
                }

                // Saved to the local datastore; the callback then starts the sync thread and
                // refreshes the snapshots.
                curNote.pinInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        SyncThread syncThread = new SyncThread(getActivity());
                        syncThread.start();
                        updateFolderList();
                    }
                });
                // The pinned row was the note just moved, so nothing is left to reset.
                lastPinned = -1;
                Toast.makeText(getActivity(), "Moved to " + movedFolder.getFolderTitle(), Toast.LENGTH_SHORT).show();

                // Closes the dialog that onMoveItemClicked created.
                bottomSheetDialog.dismiss();
            }
        });
        mMoveRecycler.setAdapter(mMoveAdapter);
    }

    /**
     * Provider position of the row the adapter last reported as pinned, or -1 when none.
     */
    private int lastPinned = -1;
    private Note curNote;
    /**
     * Root view of the current move sheet, replaced on every move tap.
     */
    private View bottomSheet;
    private BottomSheetDialog bottomSheetDialog;

    private FolderListMoveAdapter mMoveAdapter;


    /**
     * No toolbar title for this fragment.
     */
    @Override
    protected String setupToolbarTitle() {
        return null;
    }

    /**
     * Releases the managers first, then detaches the animator and adapter from the view, then
     * releases the wrapper chain. Each reference is nulled, so a second call skips it.
     */
    @Override
    public void onDestroyView() {
        if (mRecyclerViewSwipeManager != null) {
            mRecyclerViewSwipeManager.release();
            mRecyclerViewSwipeManager = null;
        }

        if (mRecyclerViewTouchActionGuardManager != null) {
            mRecyclerViewTouchActionGuardManager.release();
            mRecyclerViewTouchActionGuardManager = null;
        }

        if (mRecyclerView != null) {
            mRecyclerView.setItemAnimator(null);
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }

        if (mWrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
            mWrappedAdapter = null;
        }
        mAdapter = null;
        mLayoutManager = null;

        super.onDestroyView();
    }


    @Override
    public void processFinish(List<Note> resultNotes, int resultType) {
        // Handles only result type 2. A non-empty result replaces notesList, newest first; an
        // empty or null one shows the empty view. The view fields are checked because they are
        // null once unbound.
        if (resultType == 2) {
            if (resultNotes != null && resultNotes.size() != 0) {
                if (mRecyclerView != null && emptyView != null) {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
                if (circularProgressView != null) {
                    circularProgressView.stop();
                }

                // Sorts descending by getNoteUpdatedAt, so index 0 is the most recently updated
                // note.
                Collections.sort(resultNotes, new Comparator<Note>() {
                    @Override
                    public int compare(Note lhs, Note rhs) {
                        return rhs.getNoteUpdatedAt().compareTo(lhs.getNoteUpdatedAt());
                    }
                });
                // notesList is replaced rather than appended to.
                notesList.clear();
                notesList.addAll(resultNotes);

                // Every loaded note starts unpinned.
                for (int i = 0; i < notesList.size(); i++) {
                    notesList.get(i).setPinned(false);
                }

                recyclerNoteItemProvider.addAllItem(resultNotes);

                notifyDataSetChanged();

                // ArrayList.clone copies only the list, so clonedList shares its note objects with
                // the provider.
                clonedList = (ArrayList<Note>) recyclerNoteItemProvider.getDataList().clone();

                updateFolderList();
            } else {
                if (circularProgressView != null) {
                    circularProgressView.stop();
                }
                if (mRecyclerView != null && emptyView != null) {
                    mRecyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                updateFolderList();
            }
        }
    }


    @Override
    public void processFinish(List<Folder> folders, int resultType, boolean findInBackground) {
        // Only result type 5 with at least one folder changes the list; an empty or null result
        // keeps the previous folders.
        if (resultType == 5) {
            if (folders != null && folders.size() != 0) {
                folderList.clear();
                folderList.addAll(folders);
                // The uncategorized folder is appended last, so it can be offered as a move
                // target.
                folderList.add(((MainActivity) getActivity()).getUncategorizedFolder());
                mMoveAdapter.addAllFolders(folderList);
            }
        }
    }

    /**
     * Shallow snapshot of the provider's notes, refreshed after loads, creates, deletes and moves.
     */
    public ArrayList<Note> clonedList;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Inflates the long-press menu for a list item.
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.long_press_list_item_context, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed; onPause unregisters, so bus events that arrive while
        // paused are not handled here.
        BusProvider.getInstance().register(this);
        circularProgressView.applyStyle(R.style.Progress);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement OnFragmentInteractionListener; otherwise attaching fails
            // with a ClassCastException naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Implemented by the host to open a note; this fragment passes the uncategorized folder for a
     * note that has none.
     */
    public interface OnFragmentInteractionListener {
        void slideDownNote(Note content, Folder folder);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment no longer references the detached activity.
        mListener = null;
    }

    /**
     * Does nothing while no adapter exists, that is, before setupLayout or after onDestroyView.
     */
    public void notifyDataSetChanged() {
        if(mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    /**
     * The new note goes to the front of notesList, matching the newest-first order; the whole list
     * is rebound and both snapshots are refreshed.
     */
    public void createNewNote(Note newNote) {
        recyclerNoteItemProvider.addItem(newNote);
        notesList.add(0, newNote);
        mAdapter.notifyDataSetChanged();
        clonedList = (ArrayList<Note>) recyclerNoteItemProvider.getDataList().clone();
        updateFolderList();
    }

    /**
     * Changes no folders: it repoints noteItemLinkedList at the provider's list and takes a new
     * shallow clone of it.
     */
    public void updateFolderList() {
        noteItemLinkedList = recyclerNoteItemProvider.getDataList();
        clonedList = (ArrayList<Note>) noteItemLinkedList.clone();
    }

    public void initializeNoteProvider() {
        // Each call replaces the provider and drops its items; it must run before the adapter is
        // built, because the adapter holds this instance.
        recyclerNoteItemProvider = new RecyclerNoteItemProvider(null);
    }

    public LinearLayout getEmptyView() {
        return emptyView;
    }

    @Subscribe
    public void folderChanged(FolderDataChanged event) {
        ParseOffline.getAllFoldersOfUser(delegate, false);
    }

    @Subscribe
    public void onParseServerDataChanged(ParseServerDataModified event) {
        if (curFolder != null) {
            ParseOffline.getAllNotesOfUserFromFolder(getActivity().getApplicationContext(), curFolder.equals(((MainActivity) getActivity()).getUncategorizedFolder()) ? null : curFolder, delegate);
        } else {
            ParseOffline.getAllNotesOfUser(getActivity().getApplicationContext(), delegate);
        }
        ParseOffline.getAllFoldersOfUser(delegate, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

	private void hideDefaultKeyboard () {
		// Hides the soft keyboard only when some view in the activity has focus, using that view's
		// window token.
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

    /**
     * Unpins and rebinds the remembered row and clears lastPinned; does nothing when lastPinned is
     * already -1.
     */
    public void resetLastPinned() {
        if (lastPinned != -1) {
            Note item = recyclerNoteItemProvider.getItem(lastPinned);
            item.setPinned(false);
            mAdapter.notifyItemChanged(lastPinned);
            lastPinned = -1;
        }
    }
}
