package com.velberia.buno.UI.Custom;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.velberia.buno.R;
import com.mikepenz.materialdrawer.model.BasePrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.utils.ViewHolderFactory;

/**
 * Drawer item for a settings entry. Its layout includes a switch that this item keeps hidden.
 */
public class DrawerSettingsItem extends BasePrimaryDrawerItem<DrawerSettingsItem> {

    @Override
    public String getType() {
        return "SETTINGS_ITEM_LAYOUT";
    }

    @Override
    @LayoutRes
    public int getLayoutRes() {
        return R.layout.nav_drawer_setting_item;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder) {
        ViewHolder vh = (ViewHolder) holder;

        bindViewHelper(vh);

        // INVISIBLE rather than GONE, so the switch still takes up its space and the row keeps the
        // same layout.
        vh.toggle.setVisibility(View.INVISIBLE);

        //call the onPostBindView method to trigger post bind view actions (like the listener to modify the item if required)
        onPostBindView(this, holder.itemView);
    }

    @Override
    public ViewHolderFactory getFactory() {
        return new ItemFactory();
    }

    //The viewHolder used for this item. This viewHolder is always reused by the RecyclerView so scrolling is very fast
    public static class ViewHolder extends BasePrimaryDrawerItem.BaseViewHolder {
        Switch toggle;
        TextView name;

        public ViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.material_drawer_name);
            // nav_drawer_setting_item must contain material_drawer_switch as a Switch and
            // material_drawer_name as a TextView.
            toggle = (Switch) view.findViewById(R.id.material_drawer_switch);
        }
    }

    //The Factory used for this item
    public static class ItemFactory implements  ViewHolderFactory<ViewHolder> {
        public ViewHolder factory(View v) {
            return new ViewHolder(v);
        }
    }
}
