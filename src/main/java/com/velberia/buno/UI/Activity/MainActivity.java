/*
 * Runs the main notes screen. It has a drawer of folder rows ("buckets") and settings, a note list
 * for the chosen folder, and a note editor in a panel that slides over the list. ParseOffline
 * reports folders through processFinish, which builds or rebuilds the bucket rows.
 * startBucketPointer and endBucketPointer track those rows' drawer positions, shifted by one while
 * edit mode shows the add row. Folder and note changes are pinned to the Parse local datastore,
 * then a SyncThread starts and FolderDataChanged is posted. Otto events drive the sync bar and
 * logout, and collapsing the panel saves the open note.
 */
package com.velberia.buno.UI.Activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;

import com.amulyakhare.textdrawable.TextDrawable;
import com.velberia.buno.Global.AsyncResponse;
import com.velberia.buno.Global.BusProvider;
import com.velberia.buno.Global.ParseAsyncTaskFetch;
import com.velberia.buno.Global.ParseFunctions.ParseAsyncTaskCompleted;
import com.velberia.buno.Global.ParseFunctions.ParseOffline;
import com.velberia.buno.Model.Folder;
import com.velberia.buno.Model.Note;
import com.velberia.buno.OttoBusEvents.AppLogOutEvent;
import com.velberia.buno.OttoBusEvents.FolderDataChanged;
import com.velberia.buno.OttoBusEvents.ParseServerDataModified;
import com.velberia.buno.OttoBusEvents.SyncFinished;
import com.velberia.buno.OttoBusEvents.SyncStarted;
import com.velberia.buno.R;
import com.velberia.buno.Sync.SyncThread;
import com.velberia.buno.UI.Custom.AddEditFolderDrawerItem;
import com.velberia.buno.UI.Custom.BucketAddDrawerItem;
import com.velberia.buno.UI.Custom.DrawerSettingsItem;
import com.velberia.buno.UI.Custom.FolderDrawerItem;
import com.velberia.buno.UI.Custom.SettingsHeaderDrawerItem;
import com.velberia.buno.UI.Custom.SlidingUpPanelLayout;
import com.velberia.buno.UI.Fragment.ListOfNotesFragment;
import com.velberia.buno.UI.Fragment.NoteFragment;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;
import com.mikepenz.materialdrawer.model.interfaces.OnPostBindViewListener;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.ProgressView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.wordpress.passcodelock.AppLockManager;
import org.wordpress.passcodelock.PasscodeManagePasswordActivity;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class MainActivity extends BaseActivity
        implements NoteFragment.OnFragmentInteractionListener, ListOfNotesFragment.OnFragmentInteractionListener,ParseAsyncTaskCompleted{
    @Bind(R.id.sliding_layout)
    SlidingUpPanelLayout slidingUpPanelLayout;

    /**
     * The editor fragment declared in the layout, looked up once in setupLayout. The touch
     * delegate and the drawer clicks use this reference, while the panel callbacks and save paths
     * look the fragment up again by id.
     */
    private NoteFragment noteFragment;
    /**
     * Null until a drawer click or the delete flow opens a list, which is why the touch delegate
     * and saveNoteBackOnActivity check it before use.
     */
    private ListOfNotesFragment listOfNotesFragment;
    private String LOG_TAG = MainActivity.class.getCanonicalName();

    /**
     * True from onPanelExpanded until the next onPanelCollapsed. The collapse callback saves the
     * note only while this is set, so a collapse with no expansion before it saves nothing.
     */
    private boolean expandedAlready = false;
    /**
     * Chooses the save on collapse: true after slideDownNote opened an existing note, which leads
     * to saveExistingNote, and false leads to saveNewNote. The collapse handler resets it to
     * false.
     */
    private boolean alreadySaved = false;
    private Drawer materialDrawer = null;
    /**
     * bucketDrawerItems is a snapshot of the bucket items, taken when the settings view is shown.
     * settingsDrawerItems holds the fixed settings items.
     */
    private ArrayList<IDrawerItem> settingsDrawerItems, bucketDrawerItems;
    /**
     * Set to this in setupLayout and handed to ParseOffline, which calls back processFinish with
     * the folders.
     */
    public AsyncResponse delegate = null;
    /**
     * A Folder built locally in setupLayout. Uncategorized clicks and the delete flow open the
     * note list for this object, and the delete flow pins it with is_local set.
     */
    private Folder uncategorizedFolder = null;
    /**
     * Checked after each folder click; while it is true the drawer is closed by hand, since
     * withCloseOnClick(false) keeps the drawer from closing on its own.
     */
    private boolean closeTheDrawer = true;
    /**
     * User folders, newest first, in the same order as the bucket rows. folderList[i] sits at
     * drawer position i + 3 outside edit mode and i + 4 inside it, which the click handler and the
     * delete dialog rely on.
     */
    private ArrayList<Folder> folderList;
    /**
     * The folder whose notes are listed. Null means All Notes, and saveNoteBackOnActivity treats
     * null as matching any folder.
     */
    private Folder curFolder;
    /**
     * Drawer positions of the bucket rows: startBucketPointer is the first user folder (3), and
     * endBucketPointer is the Uncategorized row after the last folder. With two folders, All Notes
     * is at 2, the folders at 3 and 4 and Uncategorized at 5, so start is 3 and end is 5.
     */
    private int startBucketPointer, endBucketPointer;
    /**
     * editMode is on while the add row and the per-folder edit boxes show. settingsMode is on
     * while the drawer lists settings instead of buckets.
     */
    private boolean editMode = false, settingsMode = false;
    /**
     * The Security Lock switch from the latest bind of its settings row. It stays null until that
     * row is first shown, so every use checks it for null.
     */
    private Switch lockToggle;
    /**
     * Set by the first back press and cleared 3 seconds later; a second press while it is set
     * exits.
     */
    private Boolean exit = false;
    /**
     * Created together with the activity on the main thread, so its delayed runnables can touch
     * views.
     */
    final Handler handler = new Handler();
    @Bind(R.id.sliding_drag_layout)
    View slidingDragLayout;
    @Bind(R.id.sync_bottom)
    LinearLayout syncBottom;
    @Bind(R.id.sync_text)
    TextView syncText;
    @Bind(R.id.sync_progress)
    ProgressView syncProgress;

    /**
     * Supplies the layout for this screen. It must contain every id the view binder looks up, or
     * binding fails.
     */
    @Override
    protected int getLayoutResource() {
        return R.layout.activity_main;
    }

    /**
     * Builds the screen in this order: permission checks, the local Uncategorized folder, the
     * settings rows, touch forwarding for the panel, the drawer header and footer, and then the
     * drawer itself. Folder rows are not added here. The getAllFoldersOfUser call at the end loads
     * them, and processFinish adds them once the data arrives.
     */
    @SuppressWarnings("ResourceType")
    @Override
    protected void setupLayout() {

        // Check the runtime permissions; MainActivityPermissionsDispatcher asks for
        // the missing ones, otherwise we proceed normally.

        askForPermissions();

        //Setup our Uncategorized folder
        Folder folder = new Folder();
        folder.setFolderTitle("Uncategorized");
        this.uncategorizedFolder = folder;

        //Drawer Layout - 2 different layouts one for regular Folders and All and another for Security and others

        //Settings drawer items
        this.settingsDrawerItems = new ArrayList<>();
        settingsDrawerItems.add(new SettingsHeaderDrawerItem()
                .withName("SETTINGS")
                .withTextColor(getResources().getColor(R.color.noteText))
                .withSelectable(false));
        settingsDrawerItems.add(
                new DrawerSettingsItem()
                        .withName("Security Lock")
                        .withTextColor(getResources().getColor(R.color.noteTitleColor))
                        .withPostOnBindViewListener(new OnPostBindViewListener() {
                            @Override
                            public void onBindView(IDrawerItem drawerItem, View view) {
                                // Runs on every bind of this row, so lockToggle always refers to
                                // the switch that is currently on screen.
                                Switch c = (Switch) view.findViewById(R.id.material_drawer_switch);

                                lockToggle = c;
                                c.setVisibility(View.VISIBLE);

                                // The switch is set to match the lock before this bind's listener
                                // is attached, so matching the state does not open the passcode
                                // screen through that listener.
                                if (AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked()) {
                                    c.setChecked(true);
                                } else {
                                    c.setChecked(false);
                                }
                                c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        // Turning the switch on opens
                                        // PasscodeManagePasswordActivity with type 0, and turning
                                        // it off opens it with type 1. onResume later sets the
                                        // switch back to the lock's real state.
                                        if (isChecked) {

                                            Intent i = new Intent(MainActivity.this, PasscodeManagePasswordActivity.class);
                                            i.putExtra("type", 0);
                                            startActivity(i);
                                        } else {
                                            Intent i = new Intent(MainActivity.this, PasscodeManagePasswordActivity.class);
                                            i.putExtra("type", 1);
                                            startActivity(i);
                                        }
                                    }
                                });
                            }
                        }));

        // These names double as keys: the settings click handler in switchDrawerItems switches on
        // these exact strings, so renaming one here needs the same change there.
        settingsDrawerItems.add(new DrawerSettingsItem().withName("FeedBack").withTextColor(getResources().getColor(R.color.noteTitleColor)));
        settingsDrawerItems.add(new DrawerSettingsItem().withName("Help").withTextColor(getResources().getColor(R.color.noteTitleColor)));
        settingsDrawerItems.add(new DrawerSettingsItem().withName("Privacy").withTextColor(getResources().getColor(R.color.noteTitleColor)));
        settingsDrawerItems.add(new DrawerSettingsItem().withName("Terms").withTextColor(getResources().getColor(R.color.noteTitleColor)));
        settingsDrawerItems.add(new DrawerSettingsItem().withName("Log Out").withTextColor(getResources().getColor(R.color.noteTitleColor)));


        //Getting the Note Fragment from the XML to Note Fragment Java Object
        noteFragment = (NoteFragment) getFragmentManager().findFragmentById(R.id.note_fragment_container);

        //This part acts as delegate view for directing touch events
        //Touch events from the sliding window layout just doesnt pass on to below fragments
        // so we have to transfer it to below fragment
        slidingUpPanelLayout.setOnTouchListener(new View.OnTouchListener() {
            // Forwards the touch to the view under the panel that was hit, using screen
            // coordinates. The note title or spinner gets it while the panel is expanded, and the
            // notes list gets it while the panel is collapsed. A Rect left unset is empty and
            // contains no point, so a missing list never matches.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // listen to touch events and redirect the input to the correct fragment which
                // has the correct active view
                float rx = event.getRawX();
                float ry = event.getRawY();

                Rect delegateNoteTitleArea = new Rect();
                noteFragment.getTitleEditText().getGlobalVisibleRect(delegateNoteTitleArea);

                Rect delegateRecyclerArea = new Rect();
                if (listOfNotesFragment != null && listOfNotesFragment.getmRecyclerView() != null) {
                    listOfNotesFragment.getmRecyclerView().getGlobalVisibleRect(delegateRecyclerArea);
                }

                Rect delegateSpinnerArea = new Rect();
                noteFragment.getSpinner().getGlobalVisibleRect(delegateSpinnerArea);

                // For example, with the panel expanded, a touch at raw (100, 200) inside the
                // title's visible rect goes to the title. The same touch with the panel collapsed
                // goes nowhere unless it also lies inside the list's rect.
                if (delegateNoteTitleArea.contains((int) rx, (int) ry) && slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    noteFragment.getTitleEditText().dispatchTouchEvent(event);
                } else if (delegateSpinnerArea.contains((int) rx, (int) ry) && slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    noteFragment.getSpinner().dispatchTouchEvent(event);
                } else if (delegateRecyclerArea.contains((int) rx, (int) ry) && slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED && listOfNotesFragment != null && listOfNotesFragment.getmRecyclerView() != null) {
                    listOfNotesFragment.getmRecyclerView().dispatchTouchEvent(event);
                }

                // Returning false leaves the event unconsumed, so the panel still handles it as
                // well.
                return false;
            }
        });


        //Drawer header
        View headerView = View.inflate(this, R.layout.nav_drawer_header, null);
        final CircleImageView profileImageView = (CircleImageView) headerView.findViewById(R.id.profile_image);
        final ImageView profileTextImageView = (ImageView) headerView.findViewById(R.id.profile_text_image);
        TextView profileName = (TextView) headerView.findViewById(R.id.username);
        final ImageView settingsIcon = (ImageView) headerView.findViewById(R.id.account_header_settings);
        final ImageView backIcon = (ImageView) headerView.findViewById(R.id.account_header_back);

        //set settings behaviour
        settingsIcon.setOnClickListener(new View.OnClickListener() {
            // Entering settings first leaves edit mode without saving, so the bucket snapshot
            // taken in switchDrawerItems holds no add row. Selecting -1 clears any highlighted
            // row.
            @Override
            public void onClick(View v) {
                //account_header_settings click
                settingsIcon.setVisibility(View.INVISIBLE);
                backIcon.setVisibility(View.VISIBLE);
                settingsMode = true;

                if (editMode)
                    refreshBackFromEditMode(false);
                switchDrawerItems();
                materialDrawer.setSelectionAtPosition(-1);
            }
        });

        //set back behaviour
        backIcon.setOnClickListener(new View.OnClickListener() {
            // Restores the bucket rows that were saved when settings opened. editMode is already
            // off here, because entering settings cleared it.
            @Override
            public void onClick(View v) {
                //account_header_back click
                backIcon.setVisibility(View.INVISIBLE);
                settingsIcon.setVisibility(View.VISIBLE);
                settingsMode = false;
                switchDrawerItems();
                materialDrawer.setSelectionAtPosition(-1);
            }
        });

        profileName.setText(ParseUser.getCurrentUser().getString("name"));


        ContextWrapper cw = new ContextWrapper(this);
        // per-user directory inside the app's files dir
        final File fileDir = new File(cw.getFilesDir() + File.separator + ParseUser.getCurrentUser().getObjectId());

        // A saved profile_pic.jpg in the user's folder is shown directly. Without it, the picture
        // comes from the user's Parse file or, if there is none, from a letter avatar.
        File mypath = new File(fileDir, "profile_pic.jpg");
        if (mypath != null) {
            if (mypath.exists()) {

                Bitmap bitmap = BitmapFactory.decodeFile(mypath.getPath());
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                bitmap = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.toByteArray().length);
                profileImageView.setImageBitmap(bitmap);
                profileImageView.setVisibility(View.VISIBLE);
                profileTextImageView.setVisibility(View.INVISIBLE);
            } else {
                fetchAndSetProfilePicture(profileImageView, profileTextImageView);
            }
        } else {
            fetchAndSetProfilePicture(profileImageView, profileTextImageView);
        }

        View bannerFooter = View.inflate(this, R.layout.nav_drawer_footer, null);
        bannerFooter.findViewById(R.id.footer_copyright).setVisibility(View.GONE);

        TextView feedback = (TextView) bannerFooter.findViewById(R.id.feedback_footer);
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //feedback click
                navigator.openNewActivity(MainActivity.this, new FeedbackActivity());
            }
        });

        // The drawer starts with only the BUCKETS row, and setupMaterialDrawer later inserts All
        // Notes, the folders and Uncategorized after it. Clicks leave the drawer open unless a
        // handler closes it. With no initial selection nothing fires until setupMaterialDrawer
        // selects All Notes.
        materialDrawer = new DrawerBuilder()
                .withActivity(this)
                .withHeader(headerView)
                .withDrawerWidthRes(R.dimen._240sdp)
                .withStickyFooterDivider(false)
                .withStickyFooterShadow(false)
                .withStickyFooter((ViewGroup) bannerFooter)
                .withTranslucentStatusBar(true)
                .withSliderBackgroundColorRes(R.color.navDrawerBackground)
                .withHeaderPadding(false)
                .withActionBarDrawerToggleAnimated(true)
                .addDrawerItems(
                        (new BucketAddDrawerItem())
                                .withName("BUCKETS")
                                .withTextColor(getResources().getColor(R.color.noteText))
                                .withSelectable(false)
                                .withPostOnBindViewListener(new OnPostBindViewListener() {
                                    // The label reads done in edit mode and edit otherwise. The
                                    // updateItem loops rebind this row, so the label flips along
                                    // with the mode.
                                    @Override
                                    public void onBindView(IDrawerItem drawerItem, View view) {
                                        if (editMode)
                                            ((TextView) view.findViewById(R.id.mode_text)).setText("done");
                                        else
                                            ((TextView) view.findViewById(R.id.mode_text)).setText("edit");

                                    }
                                })
                                .withOnMenuItemClickListener(new View.OnClickListener() {
                                    // The first tap enters edit mode. It inserts the add row at
                                    // startBucketPointer - 1 (position 2), which pushes All Notes
                                    // to 3 and the first folder to 4, and rebinds the rows so
                                    // folder names become editable. The second tap checks every
                                    // folder name and, if all pass, leaves edit mode and saves the
                                    // renames.
                                    @Override
                                    public void onClick(final View v) {
                                        // Bucket edit toggle: entering edit mode adds the editor item,
                                        // leaving it saves the renamed folders


                                        if (!editMode) {

                                            materialDrawer.setSelectionAtPosition(-1);

                                            //get current Drawer items
                                            ArrayList<IDrawerItem> drawerItemArrayList = materialDrawer.getDrawerItems();
                                            editMode = true;

                                            materialDrawer.addItemAtPosition((new AddEditFolderDrawerItem())

                                                            .withOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                                // Only the IME Done action does anything. The
                                                                // current folder names are checked first, then the
                                                                // new name. A name that is blank, or equal to
                                                                // Uncategorized or All Notes ignoring case, is
                                                                // refused with a toast.
                                                                @Override
                                                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                                                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                                                        //folder check for existing name / blank name
                                                                        for (int i = startBucketPointer; i < materialDrawer.getDrawerItems().size() - 1; i++) {
                                                                            if (materialDrawer.getDrawerItems().get(i) instanceof FolderDrawerItem) {
                                                                                FolderDrawerItem folderDrawerItem = (FolderDrawerItem) materialDrawer.getDrawerItems().get(i);

                                                                                if (folderDrawerItem.getViewEditText().getText().toString().equals("") || folderDrawerItem.getViewEditText().getText().toString().equalsIgnoreCase("UNCATEGORIZED") || folderDrawerItem.getViewEditText().getText().toString().equalsIgnoreCase("All Notes")) {
                                                                                    Toast.makeText(MainActivity.this, "Pleace check for folder names", Toast.LENGTH_SHORT).show();
                                                                                    // Returning here keeps edit mode on and the typed
                                                                                    // name in place, so the bad folder name can be
                                                                                    // corrected first.
                                                                                    return false;
                                                                                }
                                                                            }
                                                                        }


                                                                        if (v.getText().toString().toUpperCase().equalsIgnoreCase("UNCATEGORIZED") || v.getText().toString().toUpperCase().equalsIgnoreCase("ALL NOTES") || v.getText().toString().equals(""))
                                                                            Toast.makeText(MainActivity.this, "Invalid name for the folder", Toast.LENGTH_SHORT).show();
                                                                        else {
                                                                            // The new row goes at startBucketPointer + 1, the
                                                                            // first folder slot while the add row shows. This
                                                                            // matches generateNewBucketAndSave putting the
                                                                            // folder at index 0 of folderList, and
                                                                            // endBucketPointer grows by one for the extra row.
                                                                            ++endBucketPointer;
                                                                            materialDrawer.addItemAtPosition((new FolderDrawerItem())
                                                                                            .withName(v.getText().toString())
                                                                                            .withTextColor(getResources().getColor(R.color.noteTitleColor))
                                                                                            .withPostOnBindViewListener(onPostBindViewListener)
                                                                                            .withSelectable(false),
                                                                                    startBucketPointer + 1);
                                                                            generateNewBucketAndSave(v.getText().toString());
                                                                            v.setText("");
                                                                            // Leaving with onDone true also removes the add row
                                                                            // and saves any folders that were renamed meanwhile.
                                                                            refreshBackFromEditMode(true);
                                                                        }
                                                                    }

                                                                    // Returning false lets the editor's default Done
                                                                    // handling run as well.
                                                                    return false;
                                                                }
                                                            })
                                                            .withSelectable(false)
                                                    , startBucketPointer - 1);//add item at position


                                            //withselecteableitems of drawerItemArrayList false
                                            for (int i = 0; i < drawerItemArrayList.size(); i++) {

                                                // While editing, folder rows cannot be selected.
                                                // updateItem then rebinds every row, so
                                                // onPostBindViewListener shows the edit box and
                                                // delete button, and the BUCKETS label reads done,
                                                // now that editMode is true.
                                                if (drawerItemArrayList.get(i) instanceof FolderDrawerItem) {
                                                    FolderDrawerItem folderDrawerItem = (FolderDrawerItem) drawerItemArrayList.get(i);
                                                    folderDrawerItem.withSelectable(false);
                                                }

                                                materialDrawer.updateItem(drawerItemArrayList.get(i));
                                            }
                                        } else {



                                            // if edit mode was already ON then check for sanity
                                            for (int i = startBucketPointer; i < materialDrawer.getDrawerItems().size() - 1; i++) {
                                                if (materialDrawer.getDrawerItems().get(i) instanceof FolderDrawerItem) {
                                                    FolderDrawerItem folderDrawerItem = (FolderDrawerItem) materialDrawer.getDrawerItems().get(i);

                                                    if (folderDrawerItem.getViewEditText().getText().toString().equals("") || folderDrawerItem.getViewEditText().getText().toString().equalsIgnoreCase("UNCATEGORIZED") || folderDrawerItem.getViewEditText().getText().toString().equalsIgnoreCase("All Notes")) {
                                                        Toast.makeText(MainActivity.this, "Pleace check for folder names", Toast.LENGTH_SHORT).show();
                                                        // A failed check returns before the selection reset
                                                        // below and leaves edit mode on, so the names can be
                                                        // fixed.
                                                        return;
                                                    }
                                                }
                                            }


                                            //sanity done proceed

                                            refreshBackFromEditMode(true);
                                        }

                                        // Clears the highlight, so a tap on BUCKETS leaves no row
                                        // selected.
                                        materialDrawer.setSelectionAtPosition(-1);

                                    }
                                }).withSelectable(false)
                )
                        //drawer listener
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    /** Called when a drawer has finished opening. */
                    public void onDrawerOpened(View drawerView) {
                        // Hides any open keyboard once the drawer has opened. With nothing
                        // focused, there is nothing to hide.
                        View view = MainActivity.this.getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }

                    /** Called when a drawer has finished closing. */
                    public void onDrawerClosed(View drawerView) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);

                        // Closing the drawer in the middle of an edit drops edit mode without
                        // saving renames (onDone false) and removes the add row.
                        if (editMode)
                            refreshBackFromEditMode(false);
                    }

                    /** Called when a drawer is sliding. */
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                    }

                })
                .withFireOnInitialOnClick(false)
                .withSelectedItem(-1)
                .withCloseOnClick(false)
                .withSavedInstance(savedInstanceState)
                .build();

        // The _5sdp dimension is already in pixels: it is the footer's top and bottom padding.
        int padding = (int) getResources().getDimension(R.dimen._5sdp);

        materialDrawer.getStickyFooter().setPadding(0, padding, 0, padding);

        // delegate is set before the folder load because ParseOffline reports back through it into
        // processFinish. The load finishes later, so the drawer has no folder rows until then.
        delegate = this;
        this.folderList = new ArrayList<>();
        ParseOffline.getAllFoldersOfUser(delegate, true);

        //Setup our sliding up panel using our NoteFragment's scrollview
        setupNotePanel();
    }


    /**
     * Each WithCheck call runs its method at once if the permission is already granted. Otherwise
     * it requests the permission, showing the matching rationale first when needed. So fetchData
     * waits on the storage permission.
     */
    private void askForPermissions(){
        MainActivityPermissionsDispatcher.checkForContactPermissionWithCheck(MainActivity.this);
        MainActivityPermissionsDispatcher.fetchDataWithCheck(MainActivity.this);
    }

    /**
     * Adds All Notes, each folder and Uncategorized below the BUCKETS row, and sets the pointers.
     * With two folders, All Notes goes to 2, the folders to 3 and 4, and Uncategorized to 5.
     * endBucketPointer reaches 6 and is stepped back to 5, Uncategorized's position.
     */
    private void setupMaterialDrawer(ArrayList<Folder> folderList) {

        // The bucket click handler is installed before any rows exist, so the All Notes selection
        // at the end reaches it.
        setNormalModeDrawer();


        endBucketPointer = 2;
        startBucketPointer = 3;
        materialDrawer.addItemAtPosition(new FolderDrawerItem()
                .withName("All Notes")
                .withTextColor(getResources().getColor(R.color.noteTitleColor))
                .withPostOnBindViewListener(onPostBindViewListener), endBucketPointer++);


        for (int i = 0; i < folderList.size(); i++) {

            materialDrawer.addItemAtPosition(new FolderDrawerItem()
                    .withName(folderList.get(i).getFolderTitle())
                    .withTextColor(getResources().getColor(R.color.noteTitleColor))
                    .withPostOnBindViewListener(onPostBindViewListener), endBucketPointer++);

        }
        materialDrawer.addItemAtPosition(new FolderDrawerItem()
                .withName("Uncategorized")
                .withTextColor(getResources().getColor(R.color.noteTitleColor))
                .withPostOnBindViewListener(onPostBindViewListener), endBucketPointer++);

        endBucketPointer--;
        // Passing true fires the click for position 2, the All Notes row, which opens the All
        // Notes list.
        materialDrawer.setSelectionAtPosition(2, true);

    }


    // Setup the note sliding panel
    public void setupNotePanel() {
        slidingUpPanelLayout.setScrollableView(findViewById(R.id.scrollView));
        // The panel starts with TOP gravity and switches to BOTTOM while expanded;
        // onPanelCollapsed puts it back.
        slidingUpPanelLayout.setGravity(Gravity.TOP);
        slidingDragLayout.setEnabled(false);
        //Now we set the scrollable view in SlidingUpPanel we pass on the
        // ScrollView to the SlidingUpPanel
        slidingUpPanelLayout.setScrollableView(noteFragment.getScrollView());
        slidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {


                // Any slide hides the keyboard of the focused view, such as the note title box.
                View view = MainActivity.this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }

            @Override
            public void onPanelCollapsed(View panel) {

                // The list under the panel takes touches again only once the panel is collapsed;
                // onPanelExpanded turns this off.
                if (getFragmentManager().findFragmentById(R.id.content_frame) instanceof ListOfNotesFragment) {
                    ((ListOfNotesFragment) getFragmentManager().findFragmentById(R.id.content_frame)).mRecyclerView.setEnabled(true);

                }


                // Runs once per expansion. It unlocks the drawer, restores TOP gravity, saves the
                // note as existing or new according to alreadySaved, and then empties the editor
                // with noteSetup(null, null).
                if (expandedAlready == true) {
                    DrawerLayout drawerLayout = materialDrawer.getDrawerLayout();
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                    slidingUpPanelLayout.setGravity(Gravity.TOP);

                    expandedAlready = false;
                    slidingUpPanelLayout.invalidate();


                    if (alreadySaved) {
                        ((NoteFragment) getFragmentManager().findFragmentById(R.id.note_fragment_container)).saveExistingNote();
                        alreadySaved = false;
                    } else {
                        ((NoteFragment) getFragmentManager().findFragmentById(R.id.note_fragment_container)).saveNewNote();
                    }

                    ((NoteFragment) getFragmentManager().findFragmentById(R.id.note_fragment_container)).noteSetup(null, null);
                }
            }

            @Override
            public void onPanelExpanded(View panel) {

                if (getFragmentManager().findFragmentById(R.id.content_frame) instanceof ListOfNotesFragment) {
                    ((ListOfNotesFragment) getFragmentManager().findFragmentById(R.id.content_frame)).mRecyclerView.setEnabled(false);
                    ((ListOfNotesFragment) getFragmentManager().findFragmentById(R.id.content_frame)).resetLastPinned();
                }


                // The guard keeps the drawer lock, the gravity change and the edge-drag disable to
                // one run per expansion. Setting it also arms the save in onPanelCollapsed.
                if (expandedAlready == false) {
                    DrawerLayout drawerLayout = materialDrawer.getDrawerLayout();
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    slidingUpPanelLayout.setGravity(Gravity.BOTTOM);
                    slidingUpPanelLayout.disableEdgeDrag();
                    slidingUpPanelLayout.invalidate();
                    expandedAlready = true;
                }
            }

            @Override
            public void onPanelAnchored(View panel) {

            }

            @Override
            public void onPanelHidden(View panel) {

            }
        });
    }


    /**
     * Only type 5 results are handled. The stored list is replaced and sorted, then either used to
     * build the drawer on the first load or used to rebuild the bucket rows on later loads.
     */
    @Override
    public void processFinish(List<Folder> folderList, int type, boolean isFirst) {
        // this function gets called from Parse Offline Async task
        // because we need to interact back with our MainActivity
        if (type == 5) {

            this.folderList.clear();
            this.folderList.addAll(folderList);

            if (isFirst) {

                // Comparing rhs to lhs sorts by createdAt in descending order, with null createdAt
                // last. For example, folders created at times 1 and 3 plus one with null sort as
                // 3, 1, null, and two nulls compare as equal.
                Collections.sort(this.folderList, new Comparator<Folder>() {
                    @Override
                    public int compare(Folder lhs, Folder rhs) {
                        if (lhs.getCreatedAt() == null)
                            return rhs.getCreatedAt() == null ? 0 : 1;
                        else if (rhs.getCreatedAt() == null)
                            return -1;
                        return rhs.getCreatedAt().compareTo(lhs.getCreatedAt());
                    }
                });

                setupMaterialDrawer(this.folderList);
            } else {
                Collections.sort(this.folderList, new Comparator<Folder>() {
                    @Override
                    public int compare(Folder lhs, Folder rhs) {
                        if (lhs.getCreatedAt() == null)
                            return rhs.getCreatedAt() == null ? 0 : 1;
                        else if (rhs.getCreatedAt() == null)
                            return -1;
                        return rhs.getCreatedAt().compareTo(lhs.getCreatedAt());
                    }
                });
                refreshFolderMenuList(this.folderList);
            }

        }
    }

    /**
     * Replaces the bucket rows in place and keeps BUCKETS, All Notes and, in edit mode, the add
     * row. The removal loop runs end - start + 1 times, once per folder plus Uncategorized, each
     * time at the first folder slot: 3, or 4 below the add row. Three folders give start 3 and end
     * 6, so there are four removals at position 3.
     */
    private void refreshFolderMenuList(ArrayList<Folder> folderList) {
        if (!settingsMode) {
            //remove all buckets from the Drawer
            for (int i = startBucketPointer; i <= endBucketPointer; i++) {
                if (editMode)
                    materialDrawer.removeItemByPosition(4);
                else
                    materialDrawer.removeItemByPosition(3);

            }

            // Rebuilding starts again at the first folder slot. In edit mode, endBucketPointer
            // counts from 4 so that inserts land below the add row.
            startBucketPointer = 3;
            if (editMode)
                endBucketPointer = 4;
            else
                endBucketPointer = 3;

            //add folder buckets

            for (int i = 0; i < folderList.size(); i++) {
                materialDrawer.addItemAtPosition(new FolderDrawerItem()
                                .withName(folderList.get(i).getFolderTitle())
                                .withTextColor(getResources().getColor(R.color.noteTitleColor))
                                .withPostOnBindViewListener(onPostBindViewListener),
                        endBucketPointer++);
            }

            materialDrawer.addItemAtPosition(new FolderDrawerItem()
                    .withName("Uncategorized")
                    .withTextColor(getResources().getColor(R.color.noteTitleColor))
                    .withPostOnBindViewListener(onPostBindViewListener), endBucketPointer++);

            // After the last insert, endBucketPointer is one past Uncategorized, so stepping back
            // leaves it on Uncategorized's row.
            endBucketPointer--;


        } else {

            // In the settings view the bucket rows live only in the snapshot bucketDrawerItems,
            // which is edited instead. Its list indices are one lower than drawer positions, hence
            // 2 rather than 3 and endBucketPointer - 1 on insert.
            for (int i = startBucketPointer; i <= endBucketPointer; i++) {
                // Each pass removes the row now at the first folder index of the snapshot, so
                // later rows move up into it.
                if (editMode)
                    bucketDrawerItems.remove(3);
                else
                    bucketDrawerItems.remove(2);
            }

            startBucketPointer = 3;
            if (editMode)
                endBucketPointer = 4;
            else
                endBucketPointer = 3;



            //add folder buckets

            for (int i = 0; i < folderList.size(); i++) {
                // endBucketPointer stays a drawer position, so the snapshot index is one less; it
                // ends on Uncategorized's position, as in the other branch.
                bucketDrawerItems.add(endBucketPointer - 1, new FolderDrawerItem()
                        .withName(folderList.get(i).getFolderTitle())
                        .withTextColor(getResources().getColor(R.color.noteTitleColor))
                        .withPostOnBindViewListener(onPostBindViewListener));
                endBucketPointer++;
            }

            bucketDrawerItems.add(endBucketPointer - 1, new FolderDrawerItem()
                    .withName("Uncategorized")
                    .withTextColor(getResources().getColor(R.color.noteTitleColor))
                    .withPostOnBindViewListener(onPostBindViewListener));
            endBucketPointer++;
            endBucketPointer--;
        }
    }

    /**
     * Creates the folder flagged local, not deleted and not uncategorized, with a new UUID.
     */
    private void generateNewBucketAndSave(String title) {
        Folder folder = new Folder();
        folder.setFolderTitle(title);
        folder.setFolderOwner(ParseUser.getCurrentUser());
        folder.put("is_local", true);
        folder.put("is_delete", false);
        folder.setUuidString();
        folder.put("is_uncategorized", false);
        // Index 0 matches the newest-first order and the drawer row inserted at the first folder
        // slot.
        this.folderList.add(0, folder);

        // Pinning stores the folder in the local datastore. Only on success does a sync start and
        // FolderDataChanged go out; on failure the error message is shown.
        folder.pinInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {

                if (e == null) {
                    SyncThread syncThread = new SyncThread(MainActivity.this);
                    syncThread.start();
                    BusProvider.getInstance().post(new FolderDataChanged());
                } else {
                    Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Called when the editor hands back a saved note. It empties the editor and collapses the
     * panel, and for a non-null note it starts a sync and updates the visible list. An existing
     * note moves to the top if it still belongs to the listed folder, or is removed if it moved to
     * another one. A new note is added if it belongs there. Folders are compared by reference.
     */
    @Override
    public void saveNoteBackOnActivity(final Note note, Folder folder, boolean isNew) {


        ((NoteFragment) getFragmentManager().findFragmentById(R.id.note_fragment_container)).noteSetup(null, null);
        alreadySaved = true;

        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        alreadySaved = false;


        if (note != null) {
            if (!isNew) //updating and existing note
            {

                SyncThread syncThread = new SyncThread(MainActivity.this);
                syncThread.start();

                if (folder == curFolder || curFolder == null) {

                    if (listOfNotesFragment != null) {
                        // The note moves to the top: index 1 in noteItemLinkedList and index 0 in
                        // notesList. notifyDataSetChanged redraws the whole list, both the old
                        // position and the new one.
                        listOfNotesFragment.noteItemLinkedList.remove(note);
                        listOfNotesFragment.noteItemLinkedList.add(1, note);
                        listOfNotesFragment.notesList.remove(note);
                        listOfNotesFragment.notesList.add(0, note);
                        listOfNotesFragment.getmRecyclerView().setVisibility(View.VISIBLE);
                        listOfNotesFragment.getEmptyView().setVisibility(View.GONE);
                        listOfNotesFragment.getmRecyclerView().getAdapter().notifyDataSetChanged();
                    }
                } else {

                    if (listOfNotesFragment != null) {
                        // The index is taken before removal so that notifyItemRemoved names the
                        // right row. A list left empty swaps to the empty view.
                        int position = listOfNotesFragment.noteItemLinkedList.indexOf(note);
                        listOfNotesFragment.noteItemLinkedList.remove(note);
                        listOfNotesFragment.notesList.remove(note);
                        listOfNotesFragment.getmRecyclerView().getAdapter().notifyItemRemoved(position);

                        if (listOfNotesFragment.noteItemLinkedList.size() == 0) {
                            listOfNotesFragment.getmRecyclerView().setVisibility(View.GONE);
                            listOfNotesFragment.getEmptyView().setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {

                // adding new note
                SyncThread syncThread = new SyncThread(MainActivity.this);
                syncThread.start();
                // On this path folder must be non-null, because its title is read for the toast.
                Toast.makeText(this, "Saved to " + folder.getFolderTitle(), Toast.LENGTH_SHORT).show();
                // The new note goes to the list fragment currently in content_frame, found by id
                // rather than through listOfNotesFragment.
                if (listOfNotesFragment != null && (curFolder == folder || curFolder == null)) {

                    ((ListOfNotesFragment) getFragmentManager().findFragmentById(R.id.content_frame)).createNewNote(note);

                    listOfNotesFragment.getmRecyclerView().setVisibility(View.VISIBLE);
                    listOfNotesFragment.getEmptyView().setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Opens a note in the editor only when the panel is not already expanded, so a request made
     * while editing is ignored. Setting alreadySaved makes the later collapse save the note as an
     * existing one.
     */
    @Override
    public void slideDownNote(Note note, Folder folder) {

        if (slidingUpPanelLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            ((NoteFragment) getFragmentManager().findFragmentById(R.id.note_fragment_container)).noteSetup(note, folder);
            alreadySaved = true;
        }
    }


    /**
     * Back first collapses an open note, which saves it through onPanelCollapsed. Otherwise the
     * first press shows a toast and opens a 3-second window, and a second press inside it calls
     * finishAffinity, which finishes this activity and those below it in the task.
     */
    @Override
    public void onBackPressed() {
        if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED)
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            //exit when back pressed twice
        else if (exit)
            finishAffinity();
        else {
            Toast.makeText(this, "Press Back again to Exit.",
                    Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);
        }
    }


    /**
     * Hands the result to MainActivityPermissionsDispatcher, so it can call the annotated granted,
     * denied or never-ask method for the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    //Otto bus for receiving data


    @Override
    public void onResume() {
        super.onResume();
        // Registering before the logout post lets this activity's own onLogOut receive the event
        // and finish when no user is signed in.
        BusProvider.getInstance().register(this);
        if (ParseUser.getCurrentUser() == null)
            BusProvider.getInstance().post(new AppLogOutEvent());
        // Sets the lock switch back to the lock's actual state, for example after returning from
        // PasscodeManagePasswordActivity.
        if (AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked()) {
            if (lockToggle != null)
                lockToggle.setChecked(true);
        } else {
            if (lockToggle != null)
                lockToggle.setChecked(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register in onResume, so bus events reach the activity only while it is
        // resumed.
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Called when Parse server data is modified, so we reload all the folders
     * from our local datastore and hide the sync bar.
     */

    @Subscribe
    public void onParseServerDataChanged(ParseServerDataModified event) {
        // Reloads folders from the local datastore, and the result comes back through
        // processFinish.
        ParseOffline.getAllFoldersOfUser(delegate, false);
        // The sync bar stays up for one more second before it stops and hides; the handler runs
        // this on the main thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                syncProgress.stop();
                syncText.setText(R.string.sync_complete);
                syncBottom.setVisibility(View.GONE);

            }
        }, 1000);


    }

    @Subscribe
    public void onLogOut(AppLogOutEvent event) {
        // Posted by both logout paths and by onResume when no user is signed in.
        finish();
    }

    @Subscribe
    public void onSyncStarted(SyncStarted event) {
        // Wrapped in runOnUiThread so the sync bar updates on the main thread even if the event is
        // posted from another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                syncProgress.start();
                syncBottom.setVisibility(View.VISIBLE);
            }
        });

    }

    @Subscribe
    public void onSyncFinished(SyncFinished event) {
        // Only a toast here; onParseServerDataChanged is the handler that hides the sync bar.
        Toast.makeText(this, "Sync done", Toast.LENGTH_SHORT).show();
    }


    /**
     * Swaps the drawer between bucket rows and settings rows according to settingsMode. Going to
     * settings, the current rows are cloned into bucketDrawerItems, a shallow copy, so the same
     * item objects come back later, and the settings click handler replaces the bucket one. Coming
     * back, the snapshot is added again and setNormalModeDrawer reinstalls the bucket handler.
     */
    private void switchDrawerItems() {
        if (settingsMode) {
            //keep the bucket items and show the settings items

            bucketDrawerItems = (ArrayList<IDrawerItem>) materialDrawer.getDrawerItems().clone();

            materialDrawer.removeAllItems();
            View footer = materialDrawer.getStickyFooter();
            footer.findViewById(R.id.footer_copyright).setVisibility(View.VISIBLE);
            for (int i = 0; i < settingsDrawerItems.size(); i++) {
                materialDrawer.addItem(settingsDrawerItems.get(i));
            }


            //EXTRA SETTINGS ONLY

            //On Drawer item click
            materialDrawer.setOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                @Override
                public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                    //each drawer item is identified by its name

                    if (drawerItem != null && drawerItem instanceof Nameable) {

                        String drawerItemName = ((Nameable) drawerItem).getName().getText(MainActivity.this);
                        // Rows are matched by name, so these labels must equal the ones added to
                        // settingsDrawerItems; Logout falls through to Log Out.
                        switch (drawerItemName) {

                            case "Security Lock":
                                //Security Lock click
                                if (lockToggle != null)
                                {
                                    // Flipping the switch, rather than the lock itself, lets the
                                    // switch listener open the passcode screen with the type for
                                    // the new state.
                                    if (AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked())
                                        lockToggle.setChecked(false);
                                    else
                                        lockToggle.setChecked(true);

                                }
                            break;
                            case "FeedBack":
                                //FeedBack click
                                navigator.openNewActivity(MainActivity.this, new FeedbackActivity());

                                break;
                            case "Help":
                                //Help click
                                navigator.openNewActivity(MainActivity.this, new HelpActivity());
                                break;
                            case "Privacy":
                                //Privacy click
                                navigator.openNewActivity(MainActivity.this, new PrivacyActivity());
                                break;
                            case "Terms":
                            //Terms click
                            navigator.openNewActivity(MainActivity.this, new TermsActivity());
                            break;
                           case "Logout":
                                //Logout click
                            case "Log Out":
                                HashMap<String, String> params = new HashMap<String, String>();
                                String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
                                params.put("installationId", installationId);


                                // Logs out only after the installation is removed on the server.
                                // On failure the user stays logged in, and the error is shown.
                                ParseCloud.callFunctionInBackground("RemoveInstallation", params, new FunctionCallback<String>() {
                                    public void done(final String result, ParseException e) {
                                        if (e == null) {
                                            //installation successfully removed

                                            ParseUser.logOut();

                                            // The logout event finishes this activity through
                                            // onLogOut. The passcode screen then opens with type
                                            // 1, the same extra the lock switch sends when it is
                                            // turned off.
                                            BusProvider.getInstance().post(new AppLogOutEvent());
                                            materialDrawer.closeDrawer();
                                            Intent i = new Intent(MainActivity.this, PasscodeManagePasswordActivity.class);
                                            i.putExtra("type", 1);
                                            startActivity(i);
                                        } else {
                                            // Something went wrong when trying to remove the installation
                                            Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                            e.printStackTrace();
                                        }
                                    }

                                });

                                break;
                        }
                    }


                    //false: the event is not consumed
                    return false;
                }
            });
            // Long clicks on settings rows are not consumed and do nothing here.
            materialDrawer.setOnDrawerItemLongClickListener(new Drawer.OnDrawerItemLongClickListener() {
                @Override
                public boolean onItemLongClick(View view, int position, IDrawerItem drawerItem) {
                    return false;
                }
            });
        } else {

            //restore the bucket items
            materialDrawer.removeAllItems();
            View footer = materialDrawer.getStickyFooter();
            footer.findViewById(R.id.footer_copyright).setVisibility(View.GONE);
            // bucketDrawerItems must already hold a snapshot, which only an earlier switch into
            // settings provides.
            for (int i = 0; i < bucketDrawerItems.size(); i++) {
                materialDrawer.addItem(bucketDrawerItems.get(i));
            }
            setNormalModeDrawer();
        }
    }

    /**
     * Installs the click handler for bucket view. Clicks are ignored in edit mode, for null items
     * and for items without a name. All Notes and Uncategorized are recognised by name.
     */
    public void setNormalModeDrawer() {

        //On Drawer item click
        materialDrawer.setOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                //each drawer item is identified by its name

                if (editMode || drawerItem == null || (drawerItem instanceof Nameable) == false)
                    return false;


                // Rows from startBucketPointer up to, but not including, endBucketPointer are user
                // folders and map to folderList[position - 3]. With start 3 and end 5, a click at
                // 4 opens folderList[1].
                if (startBucketPointer <= position && endBucketPointer > position) {
                    //All the clicks of buckets

                    if (position - 3 < folderList.size()) {
                        curFolder = folderList.get(position - 3);
                        listOfNotesFragment = ListOfNotesFragment.newInstance(curFolder);


                        navigator.openNewFragment(MainActivity.this, listOfNotesFragment);
                        noteFragment.noteSetup(null, curFolder);
                    }
                    // The drawer closes whether or not a folder matched the row.
                    if (closeTheDrawer == true)
                        materialDrawer.closeDrawer();

                } else {

                    String drawerItemName = ((Nameable) drawerItem).getName().getText(MainActivity.this);
                    switch (drawerItemName) {

                        // A null curFolder marks the All Notes view.
                        case "All Notes":
                            //All Notes clicked
                            curFolder = null;
                            listOfNotesFragment = ListOfNotesFragment.newInstance(null);


                            navigator.openNewFragment(MainActivity.this, listOfNotesFragment);

                            noteFragment.noteSetup(null, null);

                            if (closeTheDrawer == true)
                                materialDrawer.closeDrawer();

                            break;
                        // Uncategorized opens the list for the local uncategorizedFolder object.
                        // Because folders are compared by reference, curFolder then matches only
                        // notes saved with that same object.
                        case "Uncategorized":
                            //Uncategorized Click

                            curFolder = uncategorizedFolder;
                            listOfNotesFragment = ListOfNotesFragment.newInstance(uncategorizedFolder);


                            navigator.openNewFragment(MainActivity.this, listOfNotesFragment);
                            noteFragment.noteSetup(null, uncategorizedFolder);

                            if (closeTheDrawer == true)
                                materialDrawer.closeDrawer();
                            break;
                    }

                }


                //false: the event is not consumed
                return false;
            }

        });
    }

    /**
     * Shows the delete confirmation for a folder row; it is reached from the delete button, which
     * shows only in edit mode. On Delete, the folder's notes that are not deleted are found and
     * either moved out of the folder (checkbox ticked) or marked deleted. The folder is then
     * marked deleted and pinned, while the drawer row is removed as soon as the query returns,
     * before those pins finish.
     */
    private void deleteDialogSetup(final IDrawerItem drawerItem) {

        //delete dialog
        View dialog_layout = getLayoutInflater().inflate(R.layout.popup_delete_bucket, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setView(dialog_layout);
        final AlertDialog dialog = alert.create();

        Button btnYes = (Button) dialog_layout.findViewById(R.id.button_delete);
        Button btnNo = (Button)dialog_layout.findViewById(R.id.button_cancel);
        final CheckBox transferNotes = (CheckBox) dialog_layout.findViewById(R.id.transfer_notes);

        btnYes.setText("Delete");
        btnNo.setText("Cancel");



        btnYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // In edit mode the add row at 2 and All Notes at 3 push the first folder to
                // position 4, so position - 4 is the folderList index: a row at 6 maps to
                // folderList[2]. Both values are captured now, before any async step.
                final int removedPosition = materialDrawer.getPosition(drawerItem) - 4;
                final Folder delFolder = folderList.get(removedPosition);

                // notes linked to the folder are either deleted or moved to the uncategorized folder
                final List<Note> folderNotes = new ArrayList<Note>();

                // The query runs against the local datastore only and matches notes that point at
                // this folder and are not already deleted.
                ParseQuery<Note> noteParseQuery = Note.getQuery();
                noteParseQuery.fromLocalDatastore();
                noteParseQuery.whereEqualTo("folder_id", delFolder);
                noteParseQuery.whereEqualTo("is_delete", false);
                noteParseQuery.findInBackground(new FindCallback<Note>() {
                    @Override
                    public void done(final List<Note> objects, ParseException e) {
                        if (e == null) {

                            // With no notes, the folder is dropped from folderList and pinned with
                            // is_delete set. Once it is stored, a sync starts and the
                            // Uncategorized list opens.
                            if (objects == null || objects.size() == 0) {

                                folderList.remove(removedPosition);
                                delFolder.put("is_delete", true);

                                delFolder.pinInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            SyncThread syncThread = new SyncThread(MainActivity.this);
                                            syncThread.start();
                                            BusProvider.getInstance().post(new FolderDataChanged());

                                            //this is uncategorized folder now
                                            listOfNotesFragment = ListOfNotesFragment.newInstance(uncategorizedFolder);

                                            navigator.openNewFragment(MainActivity.this, listOfNotesFragment);

                                            noteFragment.getSpinner().setSelection(folderList.indexOf(uncategorizedFolder));


                                        } else {
                                            Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                // Ticked: the notes are flagged local and detached from any
                                // folder. Unticked: they are flagged deleted. Either way they are
                                // pinned in one batch before the folder itself.
                                folderNotes.addAll(objects);
                                //if checkbox checked
                                if (transferNotes.isChecked()) {

                                    if (folderNotes.size() != 0) {


                                        for (Note n : folderNotes) {
                                            n.put("is_local", true);
                                            n.setFolder(null);

                                        }
                                    }


                                } else {
                                    if (folderNotes.size() != 0) {
                                        for (Note n : folderNotes) {
                                            n.put("is_delete", true);
                                        }
                                    }
                                }


                                if (folderNotes.size() != 0) {
                                    // The folder is removed from folderList and marked deleted
                                    // only inside this callback, after the notes' pin returns.
                                    ParseObject.pinAllInBackground(folderNotes, new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {

                                            folderList.remove(removedPosition);
                                            delFolder.put("is_delete", true);

                                            delFolder.pinInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    if (e == null) {

                                                        BusProvider.getInstance().post(new FolderDataChanged());

                                                        // uncategorizedFolder is flagged local and pinned.
                                                        // Only after that does the sync start and the
                                                        // Uncategorized list open.
                                                        uncategorizedFolder.put("is_local", true);
                                                        uncategorizedFolder.pinInBackground(new SaveCallback() {
                                                            @Override
                                                            public void done(ParseException e) {
                                                                if (e == null) {
                                                                    SyncThread syncThread = new SyncThread(MainActivity.this);
                                                                    syncThread.start();
                                                                    //this is uncategorized folder now
                                                                    listOfNotesFragment = ListOfNotesFragment.newInstance(uncategorizedFolder);

                                                                    navigator.openNewFragment(MainActivity.this, listOfNotesFragment);

                                                                    noteFragment.getSpinner().setSelection(folderList.indexOf(uncategorizedFolder));
                                                                }
                                                            }
                                                        });

                                                    } else {
                                                        Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });


                                        }
                                    });
                                }


                            }

                            //delete the folder drawer

                            materialDrawer.removeItem(drawerItem.getIdentifier());
                            // The row disappears and endBucketPointer drops by one as soon as the
                            // query succeeds, whatever the later pins do. If the query fails, the
                            // dialog stays open.
                            endBucketPointer--;
                            dialog.dismiss();

                        } else {
                            e.printStackTrace();
                        }
                    }
                });

            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    /**
     * May return null before any list has been shown.
     */
    public ListOfNotesFragment getListOfNotesFragment() {
        return listOfNotesFragment;
    }


    /**
     * When request code 2 comes back with result code 2, the user is logged out at once.
     * RemoveInstallation is sent but not waited on, unlike the settings Log Out path, and its
     * failure is only printed. The logout event then finishes this activity, and the passcode
     * screen opens with type 1.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2 && resultCode == 2) {


            HashMap<String, String> params = new HashMap<String, String>();
            String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
            params.put("installationId", installationId);


            ParseCloud.callFunctionInBackground("RemoveInstallation", params, new FunctionCallback<String>() {

                public void done(final String result, ParseException e) {
                    if (e != null) {
                        // Something went wrong when trying to remove the installation
                        e.printStackTrace();
                    }
                }
            });

            ParseUser.logOut();

            BusProvider.getInstance().post(new AppLogOutEvent());
            materialDrawer.closeDrawer();
            Intent i = new Intent(this, PasscodeManagePasswordActivity.class);
            i.putExtra("type", 1);
            startActivity(i);

        }
    }

    /**
     * Leaves edit mode. Rows become selectable again, and with onDone true each folder row other
     * than All Notes and Uncategorized whose view is bound takes its name from its edit box.
     * updateItem rebinds every row so the edit boxes hide, and then the add row at
     * startBucketPointer - 1 is removed. With onDone true, folders whose title differs from their
     * edit box are retitled, flagged local and pinned together, and then a sync starts and
     * FolderDataChanged is posted.
     */
    private void refreshBackFromEditMode(boolean onDone) {
        materialDrawer.setSelectionAtPosition(-1);

        ArrayList<IDrawerItem> drawerItemArrayList = materialDrawer.getDrawerItems();
        // editMode is cleared before the rebinds, so onPostBindViewListener and the BUCKETS label
        // see the normal mode.
        editMode = false;
        for (int i = 0; i < drawerItemArrayList.size(); i++) {

            if (drawerItemArrayList.get(i) instanceof FolderDrawerItem) {
                FolderDrawerItem folderDrawerItem = (FolderDrawerItem) drawerItemArrayList.get(i);
                folderDrawerItem.withSelectable(true);
                if (onDone) {
                    String drawerItemName = folderDrawerItem.getName().getText(MainActivity.this);

                    if (!drawerItemName.equalsIgnoreCase("Uncategorized") && !drawerItemName.equalsIgnoreCase("All Notes")) {
                        if (folderDrawerItem.getViewHolder() != null)
                            folderDrawerItem.withName(folderDrawerItem.getViewEditText().getText().toString());
                    }
                }
            }
            materialDrawer.updateItem(drawerItemArrayList.get(i));


        }
        // Position 2 holds the add row inserted on entry to edit mode. After it goes, the bucket
        // rows are back at the positions that startBucketPointer and endBucketPointer describe.
        materialDrawer.removeItemByPosition(startBucketPointer - 1);

        if (onDone) {
             //save to localdatastore
            ArrayList<Folder> tempFolderList = new ArrayList<Folder>();

            tempFolderList.addAll(this.folderList);
            ArrayList<Folder> localFolders = new ArrayList<Folder>();
            // With the add row gone, drawer list index 0 is BUCKETS and index 1 is All Notes, so
            // folderList[i]'s row is at index i + 2 (position i + 3).
            for (int i = 0; i < tempFolderList.size(); i++) {
                //bucket check if the view has been edited then update the current folder name
                FolderDrawerItem folderDrawerItem = (FolderDrawerItem) materialDrawer.getDrawerItems().get(i + 2);

                // Rows whose views were never bound are skipped, because their edit box cannot be
                // read.
                if (folderDrawerItem.getViewHolder() != null) {
                    if (tempFolderList.get(i).getFolderTitle().equals(folderDrawerItem.getViewEditText().getText().toString()) == false) {
                        tempFolderList.get(i).setFolderTitle(folderDrawerItem.getViewEditText().getText().toString());
                        tempFolderList.get(i).put("is_local", true);
                        localFolders.add(tempFolderList.get(i));
                    }
                }
            }
            // Every retitled folder is pinned in one call. Sync and FolderDataChanged follow only
            // when that pin succeeds, and otherwise the error is shown.
            ParseObject.pinAllInBackground(localFolders, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        SyncThread syncThread = new SyncThread(MainActivity.this);
                        syncThread.start();
                        BusProvider.getInstance().post(new FolderDataChanged());
                    } else {
                        Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });


        }

    }


    public Drawer getMaterialDrawer() {

        return materialDrawer;
    }

    /**
     * The shared bind hook for folder rows. It is attached only to FolderDrawerItem objects, so
     * the casts below hold. It runs on every bind, so the updateItem loops after each mode change
     * are what switch rows between the label and the editor with its delete button.
     */
    private OnPostBindViewListener onPostBindViewListener = new OnPostBindViewListener() {
        @Override
        public void onBindView(final IDrawerItem drawerItem, View view) {

            String drawerItemName = ((Nameable) drawerItem).getName().getText(MainActivity.this);

            final EditText editText = ((FolderDrawerItem) drawerItem).getFactory().factory(view).itemEditText;
            final TextView textView = ((FolderDrawerItem) drawerItem).getFactory().factory(view).itemTextView;
            final ImageButton deleteButton = (ImageButton) view.findViewById(R.id.delete_folder_button);

            // in edit mode user folders show the editor and the delete button

            if (editMode && !drawerItemName.equalsIgnoreCase("Uncategorized") && !drawerItemName.equalsIgnoreCase("All Notes")) {
                editText.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialogSetup(drawerItem);
                    }
                });

                textView.setVisibility(View.INVISIBLE);

            } else {
                editText.setVisibility(View.INVISIBLE);
                deleteButton.setVisibility(View.INVISIBLE);
                textView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * A press that lands outside the focused EditText clears its focus and hides the keyboard.
     * Only ACTION_DOWN is checked, and the event is passed on in every case so the tap still
     * reaches its target.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }


    public SlidingUpPanelLayout getSlidingUpPanelLayout() {
        return slidingUpPanelLayout;
    }

    /**
     * Loads the user's profile_image through Picasso into the round view when the user has one.
     * Otherwise it draws the first letter of the name, upper-cased, on a round TextDrawable, so a
     * name starting with m shows M. The visibility swaps keep only one of the two image views on
     * screen.
     */
    private void fetchAndSetProfilePicture(CircleImageView profileImageView, ImageView profileTextImageView) {
        if (ParseUser.getCurrentUser().getParseFile("profile_image") != null) {
            Picasso.with(this).load(ParseUser.getCurrentUser().getParseFile("profile_image").getUrl()).into(profileImageView);

            profileImageView.setVisibility(View.VISIBLE);
            profileTextImageView.setVisibility(View.INVISIBLE);

        } else {
            String str = ParseUser.getCurrentUser().getString("name").substring(0, 1);
            TextDrawable drawable = TextDrawable.builder().buildRound(str.toUpperCase(), getResources().getColor(R.color.buno_user_profile));
            profileTextImageView.setImageDrawable(drawable);

            profileImageView.setVisibility(View.INVISIBLE);
            profileTextImageView.setVisibility(View.VISIBLE);


        }
    }

    @Override
    public void onParseAsyncTaskCompleted() {

    }


    public Folder getUncategorizedFolder() {

        return uncategorizedFolder;
    }



    /**
     * Runs only once WRITE_EXTERNAL_STORAGE is granted, reached through fetchDataWithCheck in
     * askForPermissions. It then starts ParseAsyncTaskFetch.
     */
    @NeedsPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void fetchData(){

        ParseAsyncTaskFetch parseAsyncTaskFetch = new ParseAsyncTaskFetch(MainActivity.this,
                MainActivity.this);
        parseAsyncTaskFetch.execute();
    }


    @NeedsPermission(android.Manifest.permission.GET_ACCOUNTS)
    public void  checkForContactPermission(){


    }

    /**
     * Shown by the dispatcher before GET_ACCOUNTS is asked for again. Allow calls
     * request.proceed(), which shows the system prompt. Deny calls request.cancel(), after which
     * the dispatcher calls showDeniedForContacts. Both buttons close the dialog.
     */
    @OnShowRationale(android.Manifest.permission.GET_ACCOUNTS)
    void showRationaleForContacts(final PermissionRequest request){

                    View dialog_layout = getLayoutInflater().inflate(R.layout.popup_request_permission, null);

                    AlertDialog.Builder alert = new AlertDialog.Builder(this)
                            .setView(dialog_layout);
                    final AlertDialog dialog = alert.create();

                    TextView title = (TextView) dialog_layout.findViewById(R.id.request_permission_title);
                    TextView subTitle = (TextView) dialog_layout.findViewById(R.id.request_permission_subtitle);
                    TextView pageNumber = (TextView) dialog_layout.findViewById(R.id.request_permission_number);

                    Button btnAllow = (Button) dialog_layout.findViewById(R.id.button_allow);
                    Button btnDeny = (Button) dialog_layout.findViewById(R.id.button_deny);

                    CheckBox neverAsk = (CheckBox) dialog_layout.findViewById(R.id.request_permission_never_ask_again);

                    title.setText("Sync Access");
                    subTitle.setText("Allow Buno to Sync Data with your other devices");
                    pageNumber.setText("1 of 2");
                    btnAllow.setText("Allow");
                    btnDeny.setText("Deny");

                    btnAllow.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            request.proceed();
                            dialog.dismiss();
                        }
                    });
                    btnDeny.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            request.cancel();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();


    }
    /**
     * Called when the contacts request is refused or its rationale is cancelled.
     */
    @OnPermissionDenied(android.Manifest.permission.GET_ACCOUNTS)
    void showDeniedForContacts(){
        Toast.makeText(MainActivity.this, R.string.permission_contact_denied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called once never ask again has been chosen; the system no longer prompts, so only a toast
     * appears.
     */
    @OnNeverAskAgain(android.Manifest.permission.GET_ACCOUNTS)
    void showNeverAskForContacts(){
        Toast.makeText(MainActivity.this, R.string.permission_contact_neverask, Toast.LENGTH_SHORT).show();
    }


    /**
     * The same flow for the storage permission, using a stock AlertDialog with Allow and Deny
     * buttons.
     */
    @OnShowRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showRationaleForStorage(final PermissionRequest request){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.storage_rational)
                .setPositiveButton(R.string.button_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.button_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                });
        Dialog rationalDialog = builder.show();
        //recolor the message text
        int textViewId = rationalDialog.getContext().getResources().getIdentifier("android:id/message", null, null);
        // After show(), the platform's android:id/message view is looked up by name so its text
        // can be recoloured.
        TextView tv = (TextView) rationalDialog.findViewById(textViewId);
        tv.setTextColor(getResources().getColor(R.color.buno_light_grey_text));

    }
    /**
     * Called when the storage request is refused or its rationale is cancelled, so fetchData does
     * not run.
     */
    @OnPermissionDenied(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showDeniedForStorage(){
        Toast.makeText(MainActivity.this, R.string.permission_storage_denied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called once never ask again has been chosen for storage; only a toast appears.
     */
    @OnNeverAskAgain(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showNeverAskForStorage(){

        Toast.makeText(MainActivity.this, R.string.permission_storage_neverask, Toast.LENGTH_SHORT).show();
    }
}
