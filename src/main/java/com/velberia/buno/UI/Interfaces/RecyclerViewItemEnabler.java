package com.velberia.buno.UI.Interfaces;

/**
 * Interface to indicate whether the specified item of RecyclerView is enabled or not.
 */
public interface RecyclerViewItemEnabler {
    boolean getItemEnabled(int position);
    /**
     * Whole-list counterpart to getItemEnabled.
     */
    boolean isAllItemsEnabled();
}
