package com.velberia.buno.OttoBusEvents;

/**
 * Event is produced when synchronizing data with the Parse Server has started
 */
public class SyncStarted {
}
