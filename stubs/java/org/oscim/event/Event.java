/*
 * Stand-in for org.oscim.event.Event of the VTM map renderer (org.mapsforge:vtm), which needs
 * OpenGL natives that no served jar has for these machines. Plain stand-in: an event type token.
 */
package org.oscim.event;

/**
 * Identifies the kind of a map event; compared by identity.
 */
public class Event {
}
