package com.velberia.buno.OttoBusEvents;

/**
 * Event is produced when folder data changes
 */
public class FolderDataChanged {

}
