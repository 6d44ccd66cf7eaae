/*
 * Stand-in for org.oscim.event.MotionEvent of the VTM map renderer (org.mapsforge:vtm), which needs
 * OpenGL natives that no served jar has for these machines. Plain stand-in: a platform-neutral
 * touch event (the action codes are Android's).
 */
package org.oscim.event;

public abstract class MotionEvent {

    public static final int ACTION_DOWN = 0;
    public static final int ACTION_UP = 1;
    public static final int ACTION_MOVE = 2;

    /** The action, without the pointer index bits. */
    public abstract int getAction();

    public abstract float getX();

    public abstract float getY();

    /** Event time in milliseconds. */
    public abstract long getTime();
}
