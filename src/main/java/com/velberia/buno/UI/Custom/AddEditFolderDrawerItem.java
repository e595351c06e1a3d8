/*
 * Defines a MaterialDrawer row that holds a text field for typing a folder name. The drawer
 * creates its holder through ItemFactory and then calls bindView. bindView fills the shared fields
 * with bindViewHelper, gives the field the editor-action listener supplied by
 * withOnEditorActionListener, and moves focus into it. The listener must be supplied before the
 * row is bound, since bindView only reads the stored field.
 */
package com.velberia.buno.UI.Custom;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velberia.buno.R;
import com.mikepenz.materialdrawer.model.BasePrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.utils.ViewHolderFactory;

public class AddEditFolderDrawerItem extends BasePrimaryDrawerItem<AddEditFolderDrawerItem> {
    private TextView.OnEditorActionListener onEditorActionListener;

    public AddEditFolderDrawerItem withOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
        this.onEditorActionListener = onEditorActionListener;
        return this;
    }

    @Override
    public String getType() {
        // The drawer tells item types apart by this string, so it must differ from the other
        // custom items' types to keep their holders from being mixed up when recycled.
        return "ADD_EDIT_FOLDER_ITEM_LAYOUT";
    }

    @Override
    @LayoutRes
    public int getLayoutRes() {
        return R.layout.add_edit_folder_item_layout;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder) {
        ViewHolder vh = (ViewHolder) viewHolder;

        bindViewHelper(vh);

        vh.drawerEditText.setOnEditorActionListener(onEditorActionListener);
        // Focus is requested on every bind, so the field is ready for typing whenever the row is
        // shown.
        vh.drawerEditText.requestFocus();

        onPostBindView(this,viewHolder.itemView);
    }

    @Override
    public ViewHolderFactory getFactory() {
        return new ItemFactory();
    }

    //The viewHolder used for this item. This viewHolder is always reused by the RecyclerView so scrolling is very fast
    private static class ViewHolder extends BasePrimaryDrawerItem.BaseViewHolder {
        private EditText drawerEditText;
        private RelativeLayout relativeLayout;

        public ViewHolder(View view) {
            super(view);
            this.drawerEditText = (EditText) view.findViewById(R.id.edit_drawer_text);
            this.relativeLayout = (RelativeLayout) view.findViewById(R.id.root_layout);

        }
    }

    //The Factory used for this item
    private static class ItemFactory implements  ViewHolderFactory<ViewHolder> {
        public ViewHolder factory(View v) {
            return new ViewHolder(v);
        }
    }
}
