package com.velberia.buno.UI.ViewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velberia.buno.R;

/**
 * Holds a folder row's name view, found once in the constructor so binding needs no repeated
 * lookup.
 */
public class VHFolderItem extends RecyclerView.ViewHolder{

   public TextView folderName;

    public VHFolderItem(View itemView) {
        super(itemView);
        folderName = (TextView) itemView.findViewById(R.id.folder_item);
    }
}
