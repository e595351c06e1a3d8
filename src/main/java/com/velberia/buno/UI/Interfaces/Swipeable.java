package com.velberia.buno.UI.Interfaces;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;

/**
 * Exposes the swipe constants of the advrecyclerview library.
 */
public interface Swipeable extends SwipeableItemConstants {
}
