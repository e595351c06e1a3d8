/*
 * Supplies the views for a spinner-style list of Folder objects, showing each folder's title.
 * getView builds the closed-state view from the layout resource passed to the constructor and
 * fills its spinner_item TextView. getDropDownView builds each dropdown row from
 * spinner_item_dropdown. Both inflate a fresh view on every call and ignore convertView.
 */
package com.velberia.buno.UI.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velberia.buno.Model.Folder;
import com.velberia.buno.R;

import java.util.List;

public class FolderListAdapter extends ArrayAdapter<Folder> {
    private Context context;
    private List<Folder> folderList;
    private int resourceId;

    public FolderListAdapter(Context context, int resource, List<Folder> objects) {
        super(context, resource, objects);
        this.context = context;
        folderList = objects;
        this.resourceId = resource;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The root of spinner_item_dropdown must itself be a TextView, or this cast throws
        // ClassCastException.
        TextView view = (TextView) View.inflate(context, R.layout.spinner_item_dropdown, null);
        view.setText(folderList.get(position).getFolderTitle());
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View v = inflater.inflate(resourceId, parent, false);

        TextView textView = (TextView) v.findViewById(R.id.spinner_item);

        // With an empty list the inflated view is returned with its text left as the layout
        // defines it.
        if (folderList.size() != 0) {
            Folder itemData = folderList.get(position);

            textView.setText(itemData.getFolderTitle());

        }
        return v;
    }

    public static class ViewHolder extends Folder {
        public TextView itemView;
    }
}
