package com.velberia.buno.OttoBusEvents;

/**
 * Event is produced when synchronizing data with the Parse Server has been finished
 */
public class SyncFinished {
}
