/*
 * Callbacks a list screen uses to report item taps and pin, delete, share and move actions, by
 * adapter position.
 */
package com.velberia.buno.UI.Interfaces;

import android.view.View;

import com.velberia.buno.Model.Folder;

public interface EventListener {

    public void onItemViewClicked(View v);

    public void onItemViewClicked(Folder folder, int position);

    public void onItemPinned(int position);

    public void onDeleteIconClicked(int position);

    public void onShareIconClicked(int position);

    public void onMoveItemClicked(int position);
}
