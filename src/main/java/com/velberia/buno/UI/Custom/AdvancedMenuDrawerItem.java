/*
 * Defines a MaterialDrawer row built from overflow_menu_primary, with an image button at its side.
 * A listener given through withOnMenuItemClickListener is stored and attached to that button
 * during bindView, after bindViewHelper has filled the shared fields. The row then gets a fixed
 * near-white background and the ic_bucket_plus icon. onPostBindView runs last so any post-bind
 * hooks see the finished row.
 */
package com.velberia.buno.UI.Custom;

import android.graphics.Color;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.velberia.buno.R;
import com.mikepenz.materialdrawer.model.BasePrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.utils.ViewHolderFactory;

public class AdvancedMenuDrawerItem extends BasePrimaryDrawerItem<AdvancedMenuDrawerItem> {
    /**
     * Null until withOnMenuItemClickListener is called; binding before that leaves the button with
     * no click listener.
     */
    private View.OnClickListener mOnMenuItemClickListener;

    public AdvancedMenuDrawerItem withOnMenuItemClickListener(View.OnClickListener onClickListener) {
        this.mOnMenuItemClickListener = onClickListener;
        return this;
    }

    public View.OnClickListener getOnMenuItemClickListener() {
        return this.mOnMenuItemClickListener;
    }

    @Override
    public String getType() {
        return "PRIMARY_OVERFLOW_MENU_ITEM";
    }

    @Override
    @LayoutRes
    public int getLayoutRes() {
        return R.layout.overflow_menu_primary;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder) {
        ViewHolder vh = (ViewHolder) viewHolder;

        bindViewHelper(vh);

        // The listener goes on the button alone, not on the whole row.
        vh.menu.setOnClickListener(mOnMenuItemClickListener);

        // Background and icon are set on every bind because holders are reused, which overwrites
        // whatever an earlier binding left. Color.rgb(250,250,250) is opaque, with each channel at
        // 250 of 255.
        vh.relativeLayout.setBackgroundColor(Color.rgb(250,250,250));
        vh.menu.setImageResource(R.drawable.ic_bucket_plus);

        //call the onPostBindView method to trigger post bind view actions (like the listener to modify the item if required)
        onPostBindView(this, viewHolder.itemView);
    }

    @Override
    public ViewHolderFactory getFactory() {
        return new ItemFactory();
    }

    //The viewHolder used for this item. This viewHolder is always reused by the RecyclerView so scrolling is very fast
    private static class ViewHolder extends BasePrimaryDrawerItem.BaseViewHolder {
        private ImageButton menu;
        private RelativeLayout relativeLayout;

        public ViewHolder(View view) {
            super(view);
            this.menu = (ImageButton) view.findViewById(R.id.material_drawer_menu_overflow);
            this.relativeLayout = (RelativeLayout) view.findViewById(R.id.root_layout);

        }
    }

    //The Factory used for this item
    public static class ItemFactory implements  ViewHolderFactory<ViewHolder> {
        public ViewHolder factory(View v) {
            return new ViewHolder(v);
        }
    }
}
