/*
 * Defines a MaterialDrawer row built from nav_drawer_subheader_edit_done whose mode_text label
 * acts as a button. A listener given through withOnMenuItemClickListener is attached to that label
 * during bindView, after bindViewHelper has filled the shared fields. The row's background is then
 * set from the navDrawerBackground color resource. onPostBindView is called last so post-bind
 * hooks see the finished row.
 */
package com.velberia.buno.UI.Custom;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velberia.buno.R;
import com.mikepenz.materialdrawer.model.BasePrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.utils.ViewHolderFactory;

public class BucketAddDrawerItem extends BasePrimaryDrawerItem<BucketAddDrawerItem> {
    private View.OnClickListener mOnMenuItemClickListener;

    public BucketAddDrawerItem withOnMenuItemClickListener(View.OnClickListener onClickListener) {
        this.mOnMenuItemClickListener = onClickListener;
        return this;
    }

    public View.OnClickListener getOnMenuItemClickListener() {
        return this.mOnMenuItemClickListener;
    }

    @Override
    public String getType() {
        // Keep this string distinct from the other drawer items' types so the drawer does not
        // reuse one item's holder for another layout.
        return "BUCKET_ADD_DRAWER_ITEM";
    }

    @Override
    @LayoutRes
    public int getLayoutRes() {
        return R.layout.nav_drawer_subheader_edit_done;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder) {
        // The context comes from the bound view, so the color is read from the resources that view
        // was inflated with.
        Context ctx = viewHolder.itemView.getContext();
        ViewHolder vh = (ViewHolder) viewHolder;

        bindViewHelper(vh);

        vh.relativeLayout.setBackgroundColor(ctx.getResources().getColor(R.color.navDrawerBackground));
        // Only the label gets the listener; if none was set, null is passed and the label has no
        // click handler.
        vh.modeText.setOnClickListener(mOnMenuItemClickListener);


        //call the onPostBindView method to trigger post bind view actions (like the listener to modify the item if required)
        onPostBindView(this, viewHolder.itemView);
    }

    @Override
    public ViewHolderFactory getFactory() {
        return new ItemFactory();
    }

    //The viewHolder used for this item. This viewHolder is always reused by the RecyclerView so scrolling is very fast
    private static class ViewHolder extends BasePrimaryDrawerItem.BaseViewHolder {
        private TextView modeText;
        private RelativeLayout relativeLayout;

        public ViewHolder(View view) {
            super(view);
            this.modeText = (TextView) view.findViewById(R.id.mode_text);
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
