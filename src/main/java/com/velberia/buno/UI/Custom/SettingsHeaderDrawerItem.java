package com.velberia.buno.UI.Custom;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.velberia.buno.R;
import com.mikepenz.materialdrawer.model.BasePrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.utils.ViewHolderFactory;

/**
 * Header row of the settings view of the drawer: a label on the drawer's background.
 */
public class SettingsHeaderDrawerItem extends BasePrimaryDrawerItem<SettingsHeaderDrawerItem> {

    @Override
    public String getType() {
        return "SETTINGS_HEADER_DRAWER_ITEM";
    }

    @Override
    @LayoutRes
    public int getLayoutRes() {
        return R.layout.nav_drawer_settings_header;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder) {
        Context ctx = viewHolder.itemView.getContext();
        ViewHolder vh = (ViewHolder) viewHolder;

        bindViewHelper(vh);

        vh.relativeLayout.setBackgroundColor(ctx.getResources().getColor(R.color.navDrawerBackground));

        //call the onPostBindView method to trigger post bind view actions (like the listener to modify the item if required)
        onPostBindView(this, viewHolder.itemView);
    }

    @Override
    public ViewHolderFactory getFactory() {
        return new ItemFactory();
    }

    private static class ViewHolder extends BasePrimaryDrawerItem.BaseViewHolder {
        private RelativeLayout relativeLayout;

        public ViewHolder(View view) {
            super(view);
            this.relativeLayout = (RelativeLayout) view.findViewById(R.id.root_layout);
        }
    }

    public static class ItemFactory implements ViewHolderFactory<ViewHolder> {
        public ViewHolder factory(View v) {
            return new ViewHolder(v);
        }
    }
}
