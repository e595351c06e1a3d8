package com.velberia.buno.OttoBusEvents;

/**
 * Event is produced when data from the Parse Server has been pinned to the local datastore
 */
public class ParseServerDataModified {
}
