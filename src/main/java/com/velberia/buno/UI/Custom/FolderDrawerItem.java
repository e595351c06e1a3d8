/*
 * Defines a MaterialDrawer row built from nav_drawer_item whose text field shows the item's name
 * under a "Bucket Name" hint. bindView fills the shared fields, writes the name into the field,
 * swaps in a fresh TextWatcher and keeps a reference to the holder it bound. getViewEditText and
 * getViewHolder read that stored holder, so they only work once the row has been bound.
 */
package com.velberia.buno.UI.Custom;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velberia.buno.R;
import com.mikepenz.materialdrawer.model.BasePrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.utils.ViewHolderFactory;

public class FolderDrawerItem extends BasePrimaryDrawerItem<FolderDrawerItem> {
    private boolean blocked = false;
    /**
     * Holder from the most recent bindView call; null before the first bind.
     */
    private ViewHolder viewHolder;

    @Override
    public String getType() {
        return "FOLDER_ITEM_LAYOUT";
    }

    @Override
    @LayoutRes
    public int getLayoutRes() {
        return R.layout.nav_drawer_item;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder) {
        this.viewHolder = (ViewHolder) holder;

        bindViewHelper(this.viewHolder);

        // getName() is dereferenced, so a name must be set on the item before it is bound.
        this.viewHolder.itemEditText.setText(getName().toString());
        this.viewHolder.itemEditText.setHint("Bucket Name");

        // Holders are recycled, so the watcher from the previous binding is removed first; without
        // this each bind would stack another watcher on the same field. On the first bind the
        // stored watcher is null, and removing it does nothing.
        this.viewHolder.itemEditText.removeTextChangedListener(this.viewHolder.textWatcher);
        this.viewHolder.textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        this.viewHolder.itemEditText.addTextChangedListener(this.viewHolder.textWatcher);

        //call the onPostBindView method to trigger post bind view actions (like the listener to modify the item if required)
        onPostBindView(this, this.viewHolder.itemView);
    }

    @Override
    public ItemFactory getFactory() {
        return new ItemFactory();
    }

    /**
     * Declared as an inner class, so each holder keeps a reference to the FolderDrawerItem whose
     * factory created it.
     */
    public class ViewHolder extends BasePrimaryDrawerItem.BaseViewHolder {
        public EditText itemEditText;
        public TextView itemTextView;
        /**
         * Kept on the holder so the next bind can detach it.
         */
        TextWatcher textWatcher;

        public ViewHolder(View view) {
            super(view);
            this.itemEditText = (EditText) itemView.findViewById(R.id.edit_drawer_text);
            this.itemTextView = (TextView) itemView.findViewById(R.id.material_drawer_name);
        }
    }
    public  class ItemFactory implements  ViewHolderFactory<ViewHolder> {
        public ViewHolder factory(View v) {
            return new ViewHolder(v);
        }
    }

    public EditText getViewEditText() {
        return this.viewHolder.itemEditText;
    }

    public ViewHolder getViewHolder() {
        return viewHolder;
    }

    public boolean isBlocked() {
        return this.blocked;
    }
}
