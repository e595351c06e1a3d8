/*
 * Edits one note at a time through a title, a content field, a folder spinner and a list of
 * images, and pins the result to Parse's local datastore. noteSetup fills the form and asks for
 * the folder list; processFinish refills the spinner and selects a folder that arrived before the
 * list did. Picked images are shown at once and linked in the content, but they join the note and
 * reach disk only on save. Each save hands the note, its folder and whether it is new to the host
 * activity.
 */
package com.velberia.buno.UI.Fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.velberia.buno.Global.AsyncResponse;
import com.velberia.buno.Global.BusProvider;
import com.velberia.buno.Global.ParseFunctions.ParseOffline;
import com.velberia.buno.Model.Folder;
import com.velberia.buno.Model.Note;
import com.velberia.buno.Model.NoteImage;
import com.velberia.buno.OttoBusEvents.FolderDataChanged;
import com.velberia.buno.OttoBusEvents.ParseServerDataModified;
import com.velberia.buno.R;
import com.velberia.buno.Services.ParseService;
import com.velberia.buno.UI.Activity.MainActivity;
import com.velberia.buno.UI.Adapter.FolderListAdapter;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The note editor in MainActivity's sliding panel: title, folder spinner, content and images.
 * The host activity must implement {@link OnFragmentInteractionListener}.
 */
@RuntimePermissions
public class NoteFragment extends Fragment implements AsyncResponse {

    /**
     * Request code of the image pick started by needPermissionReadExternalStorage.
     */
    static final int PICK_IMAGE_REQUEST = 1;

    /**
     * Found in onCreateView; noteSetup and the save methods need the view to exist first.
     */
    private ScrollView scrollView;
    private EditText titleEditText;
    private EditText contentEditText;
    private Spinner spinner;
    private LinearLayout imagesLayout;

    /**
     * The spinner adapter's own list: it is refilled in place and never replaced, so
     * notifyDataSetChanged shows each reload.
     */
    private ArrayList<Folder> folderList = new ArrayList<>();
    private FolderListAdapter folderListAdapter;
    /**
     * The folder to select once the folder list has loaded; null when the spinner's selection
     * stands.
     */
    private Folder pendingFolder;
    /**
     * The note shown, null for a new note.
     */
    private Note note;
    /**
     * Images picked since the last noteSetup; they join the note when it is saved.
     */
    private ArrayList<NoteImage> newImages = new ArrayList<>();

    /**
     * Set in onAttach and cleared in onDetach; the save callbacks report through it.
     */
    private OnFragmentInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_note, container, false);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        titleEditText = (EditText) view.findViewById(R.id.note_title);
        contentEditText = (EditText) view.findViewById(R.id.note_content);
        spinner = (Spinner) view.findViewById(R.id.note_folder_spinner);
        imagesLayout = (LinearLayout) view.findViewById(R.id.note_images);

        folderListAdapter = new FolderListAdapter(getActivity(), R.layout.spinner_item, folderList);
        spinner.setAdapter(folderListAdapter);

        Button addImageButton = (Button) view.findViewById(R.id.add_image_button);
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dispatcher runs needPermissionReadExternalStorage once read storage is held,
                // and otherwise the rationale, denied or never-ask method below.
                NoteFragmentPermissionsDispatcher.needPermissionReadExternalStorageWithCheck(NoteFragment.this);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity has made its uncategorized folder by now, so the list can be built.
        ParseOffline.getAllFoldersOfUser(this, false);
    }

    /**
     * Shows the note in its folder (a null folder is the uncategorized one). A null note with a
     * folder starts an empty note there; null for both starts an empty note in the spinner's
     * current folder.
     */
    public void noteSetup(Note note, Folder folder) {
        // Replaced and cleared first, so images picked for the previous note never carry over.
        this.note = note;
        newImages = new ArrayList<>();
        imagesLayout.removeAllViews();

        if (note != null) {
            titleEditText.setText(note.getNoteTitle());
            contentEditText.setText(note.getNoteContent());
            // Images already on the note are only displayed here; they stay out of newImages.
            if (note.getNoteImagesBitmap() != null) {
                for (NoteImage noteImage : note.getNoteImagesBitmap()) {
                    addImageView(noteImage);
                }
            }
            // A note with no folder shows the uncategorized entry, which setNoteFolder stores as
            // no folder.
            if (folder == null) {
                folder = ((MainActivity) getActivity()).getUncategorizedFolder();
            }
        } else {
            titleEditText.setText("");
            contentEditText.setText("");
        }

        // A null folder skips this block and keeps both the selection and any pendingFolder.
        if (folder != null) {
            // Before the first load the list is empty, so the folder waits in pendingFolder for
            // processFinish.
            int index = folderList.indexOf(folder);
            if (index >= 0) {
                spinner.setSelection(index);
                pendingFolder = null;
            } else {
                pendingFolder = folder;
            }
        }
        // The reload lets processFinish apply pendingFolder or keep the current selection.
        ParseOffline.getAllFoldersOfUser(this, false);
    }

    public void saveNewNote() {
        final Folder folder = getChosenFolder();
        String title = titleEditText.getText().toString();
        String content = contentEditText.getText().toString();
        // A blank form with no picked image saves nothing, but the listener still hears of it,
        // with a null note and isNew true. One picked image alone is enough to save.
        if (title.isEmpty() && content.isEmpty() && newImages.isEmpty()) {
            mListener.saveNoteBackOnActivity(null, folder, true);
            return;
        }

        final Note newNote = new Note();
        newNote.setNoteTitle(title);
        newNote.setNoteContent(content);
        newNote.put("user_id", ParseUser.getCurrentUser());
        newNote.setUuidString();
        // Not on the server yet, the note has no updatedAt: the list sorts it by this date.
        newNote.setNoteUpdatedAt(new Date());
        setNoteFolder(newNote, folder);
        newNote.put("is_local", true);
        newNote.put("is_delete", false);
        // Added before writeImages, which walks the note's own image list.
        for (NoteImage noteImage : newImages) {
            newNote.addNoteImages(noteImage);
        }
        // The files are written on the calling thread before the pin starts.
        writeImages(newNote);

        // The listener is called only when the pin succeeds; a failure shows Parse's message and
        // leaves the form as it is.
        newNote.pinInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    mListener.saveNoteBackOnActivity(newNote, folder, true);
                } else {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void saveExistingNote() {
        // Updates the note from noteSetup in place, so that note must not be null; is_delete is
        // left as it was.
        final Note savedNote = note;
        final Folder folder = getChosenFolder();

        savedNote.setNoteTitle(titleEditText.getText().toString());
        savedNote.setNoteContent(contentEditText.getText().toString());
        setNoteFolder(savedNote, folder);
        // Stamped with the save time on every save, as a new note is.
        savedNote.setNoteUpdatedAt(new Date());
        savedNote.put("is_local", true);
        // Only images picked since noteSetup are added, so the note's existing ones are not added
        // twice.
        for (NoteImage noteImage : newImages) {
            savedNote.addNoteImages(noteImage);
        }
        writeImages(savedNote);

        savedNote.pinInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    mListener.saveNoteBackOnActivity(savedNote, folder, false);
                } else {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The uncategorized folder is stored as no folder, as in ListOfNotesFragment's move.
     */
    private void setNoteFolder(Note note, Folder folder) {
        // folder must be non-null here, and the match is by equals.
        if (folder.equals(((MainActivity) getActivity()).getUncategorizedFolder())) {
            note.setFolder(null);
        } else {
            note.setFolder(folder);
        }
    }

    /**
     * A pending folder wins because the spinner may not list it yet. E.g. noteSetup with folder F
     * before the first load leaves the spinner empty, so F is returned.
     */
    private Folder getChosenFolder() {
        if (pendingFolder != null) {
            return pendingFolder;
        }
        if (spinner.getSelectedItem() != null) {
            return (Folder) spinner.getSelectedItem();
        }
        return ((MainActivity) getActivity()).getUncategorizedFolder();
    }

    /**
     * Writes each of the note's images as <uuid>.jpg into its image folder, unless already there.
     */
    private void writeImages(Note note) {
        if (note.getNoteImagesBitmap() == null) {
            return;
        }
        // ParseService.imageDir picks the directory from the note.
        File dir = ParseService.imageDir(getActivity(), note);
        for (NoteImage noteImage : note.getNoteImagesBitmap()) {
            // The same <uuid>.jpg name that the content's image link uses.
            File file = new File(dir, noteImage.getUUID() + ".jpg");
            // Existing files are kept, so a resave writes only images not yet on disk.
            if (!file.exists()) {
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    noteImage.getNoteImageBitmap().compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void addImageView(NoteImage noteImage) {
        ImageView imageView = new ImageView(getActivity());
        // Full width with adjusted bounds keeps each image's aspect ratio.
        imageView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        imageView.setAdjustViewBounds(true);
        imageView.setImageBitmap(noteImage.getNoteImageBitmap());
        imagesLayout.addView(imageView);
    }

    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    void needPermissionReadExternalStorage() {
        // The picked image comes back to onActivityResult under PICK_IMAGE_REQUEST.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or a missing URI is ignored.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            try {
                InputStream inputStream = getActivity().getContentResolver().openInputStream(data.getData());
                // decodeStream gives null for data it cannot decode, and then nothing is added.
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                if (bitmap != null) {
                    NoteImage noteImage = new NoteImage(bitmap);
                    newImages.add(noteImage);
                    addImageView(noteImage);
                    // E.g. content "Shopping" becomes "Shopping", a new line, then the link; empty
                    // content gets only the link.
                    if (contentEditText.length() > 0) {
                        contentEditText.append("\n");
                    }
                    // A Markdown image with an empty title.
                    contentEditText.append("![](" + noteImage.getUUID() + ".jpg \"\")");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets the dispatcher finish the request begun by the add-image button.
        NoteFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnShowRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
    void showRationaleForExternalStorage(final PermissionRequest request) {
        // proceed asks for the permission again; cancel ends the request as denied.
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.storage_rational)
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
                })
                .show();
    }

    @OnPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE)
    void showDeniedForReadExternalStorage() {
        Toast.makeText(getActivity(), R.string.permission_storage_denied, Toast.LENGTH_SHORT).show();
    }

    @OnNeverAskAgain(Manifest.permission.READ_EXTERNAL_STORAGE)
    void showNeverAskForReadExternalStorage() {
        Toast.makeText(getActivity(), R.string.permission_storage_neverask, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void processFinish(List<Note> resultNotes, int resultType) {
    }

    @Override
    public void processFinish(List<Folder> folders, int resultType, boolean isFirst) {
        // Only result type 5 is handled, and nothing once the fragment has no activity, since the
        // activity supplies the uncategorized folder.
        if (resultType == 5 && getActivity() != null) {
            // The spinner keeps its folder across the reload unless another one is waiting.
            Folder wanted = pendingFolder != null ? pendingFolder : (Folder) spinner.getSelectedItem();
            folderList.clear();
            if (folders != null) {
                folderList.addAll(folders);
            }
            // Uncategorized always goes last: folders A and B give A, B, Uncategorized, and a
            // wanted B is reselected at index 1.
            folderList.add(((MainActivity) getActivity()).getUncategorizedFolder());
            folderListAdapter.notifyDataSetChanged();
            int index = folderList.indexOf(wanted);
            // If the wanted folder is not in the new list, the selection is left to the spinner.
            if (index >= 0) {
                spinner.setSelection(index);
            }
            // Cleared even when not found, so a folder that never loads stops overriding the
            // spinner.
            pendingFolder = null;
        }
    }

    @Subscribe
    public void folderChanged(FolderDataChanged event) {
        // The reload keeps the selection through processFinish's wanted folder.
        ParseOffline.getAllFoldersOfUser(this, false);
    }

    @Subscribe
    public void onParseServerDataChanged(ParseServerDataModified event) {
        ParseOffline.getAllFoldersOfUser(this, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed; onPause unregisters, so each register is paired with an
        // unregister.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrown with the activity named, so a host without the interface fails at attach
            // and not at the first save.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to an activity it has left.
        mListener = null;
    }

    public EditText getTitleEditText() {
        return titleEditText;
    }

    public Spinner getSpinner() {
        return spinner;
    }

    public ScrollView getScrollView() {
        return scrollView;
    }

    /**
     * isNew is true from saveNewNote and false from saveExistingNote; note is null when a blank
     * new note was not saved.
     */
    public interface OnFragmentInteractionListener {
        void saveNoteBackOnActivity(Note note, Folder folder, boolean isNew);
    }
}
