/*
 * One-method contract; the implementer decides what resetting clears.
 */
package app.ui.callback;

/** Lets the host reset an eraser panel. */
public interface EraserCallbacks {
    void resetState();
}
