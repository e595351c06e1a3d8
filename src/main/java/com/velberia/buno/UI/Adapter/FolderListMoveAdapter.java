/*
 * Feeds a RecyclerView with one row per Folder, each showing the folder title. The adapter keeps
 * its own list, which the constructor fills and addAllFolders replaces. A tap on a row's name goes
 * to the EventListener set through setEventListener, along with the folder and its current
 * position.
 */
package com.velberia.buno.UI.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velberia.buno.Model.Folder;
import com.velberia.buno.R;
import com.velberia.buno.UI.Interfaces.EventListener;
import com.velberia.buno.UI.ViewHolder.VHFolderItem;

import java.util.ArrayList;
import java.util.List;

public class FolderListMoveAdapter extends RecyclerView.Adapter<VHFolderItem> {
    private EventListener mEventListener;
    private Context mContext;

    private ArrayList<Folder> folderList = new ArrayList<>();

    public FolderListMoveAdapter(Context context, ArrayList<Folder> folderList) {
        this.mContext = context;
        // Copies the elements into the adapter's own list, so later changes to the caller's list
        // are not seen until addAllFolders is called.
        this.folderList.clear();
       this.folderList.addAll(folderList);
    }

    public void addAllFolders(List<Folder> folderList) {
        this.folderList.clear();
        this.folderList.addAll(folderList);

        // The whole list was swapped, so every row is rebound rather than reporting single
        // changes.
        notifyDataSetChanged();
    }

    public EventListener getEventListener() {
        return mEventListener;
    }

    public void setEventListener(EventListener eventListener) {
        this.mEventListener = eventListener;
    }

    @Override
    public VHFolderItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.folder_list_move_item, parent, false);

        return new VHFolderItem(v);
    }

    @Override
    public void onBindViewHolder(final VHFolderItem holder, int position) {
        final Folder folder = folderList.get(position);
        holder.folderName.setText(folder.getFolderTitle());

        holder.folderName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made before setEventListener is called are dropped.
                if(mEventListener != null) {
                    // getAdapterPosition is read at click time, so it reflects moves since
                    // binding; RecyclerView returns NO_POSITION (-1) while the row is being
                    // removed or a layout is pending.
                    mEventListener.onItemViewClicked(folder, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return folderList.size();
    }
}
