/*
 * Holds the ordered note list behind a recycler view, where index 0 is a null header entry, so
 * real notes start at index 1. The constructor, both bulk adds and removeAll put that header back.
 * Bulk adds set each note's id to its list position. removeItem records the removed note for a
 * later undoLastRemoval. Callers share the live list through getDataList and setDataList.
 */
package com.velberia.buno.UI.Provider;

import com.velberia.buno.Model.Note;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RecyclerNoteItemProvider {

    private ArrayList<Note> mData;
    private int mLastRemovedPosition = -1;
    private Note mLastRemovedData;

    public void setmLastRemovedData(Note mLastRemovedData) {
        this.mLastRemovedData = mLastRemovedData;
    }

    /**
     * A non-null list is used as given, with no header added; null yields a list holding only the
     * header.
     */
    public RecyclerNoteItemProvider(ArrayList<Note> data) {
        if (data != null) {
            mData = data;
        } else {
            mData = new ArrayList<>();
            mData.add(null);
        }
    }

    public int getCount() {
        return mData.size();
    }

    public Note getItem(int index) {
        if (index < 0 || index >= getCount()) {
            throw new IndexOutOfBoundsException("index = " + index);
        }

        return mData.get(index);
    }

    /**
     * The caller passes the position and note to restore, e.g. those recorded by removeItem.
     */
    public void undoLastRemoval(int lastInsertedPosition, Note lastInsertedData) {
        mData.add(lastInsertedPosition, lastInsertedData);
    }

    public Note getLastRemovedData() {
        return mLastRemovedData;
    }

    public void addItem(Note data) {
        // The id is the size before inserting: with a header and two notes it becomes 3, though
        // the note sits at index 1.
        data.setId(mData.size());
        // index 0 holds a null header entry, so new notes go right after it
        mData.add(1, data);
    }

    public void addAllItem(List<Note> dataList) {
        mData.clear();
        mData.add(null);
        // Null entries are skipped, so ids run 1, 2, 3 and match positions.
        for (Note data : dataList) {
            if (data != null) {
                data.setId(mData.size());
                mData.add(data);
            }
        }
    }

    public void addAllItem(Set<Note> dataList) {
        mData.clear();
        mData.add(null);
        // Order, and so the ids, follow the set's iteration order.
        for (Note data : dataList) {
            if (data != null) {
                data.setId(mData.size());
                mData.add(data);
            }
        }
    }

    public void moveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }

        final Note item = mData.remove(fromPosition);

        mData.add(toPosition, item);
        mLastRemovedPosition = -1;
    }

    public void removeItem(int position) {
        final Note removedItem = mData.remove(position);

        mLastRemovedData = removedItem;
        mLastRemovedPosition = position;
    }

    public ArrayList<Note> getDataList() {
        return mData;
    }

    public Note getmLastRemovedData() {
        return mLastRemovedData;
    }

    public void setDataList(ArrayList<Note> dataList) {
        mData = dataList;
    }

    public void removeAll() {
        mData.clear();
        mData.add(null);
    }

    public void moveItemToTop(int curNoteIndex) {
        // Moving index 4 puts the note at index 1 and shifts old items 1 to 3 down by one.
        Note note = mData.remove(curNoteIndex);
        mData.add(1, note);
    }
}
