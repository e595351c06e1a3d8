/*
 * Empty marker type that carries no data.
 */
package com.velberia.buno.OttoBusEvents;

public class AppLogOutEvent {
}
