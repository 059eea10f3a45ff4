/*
 * Two click callbacks; CutActivity implements them by replaying or restoring strokes.
 */
package app.ui.callback;

/** Receives the eraser panel's undo and redo clicks. */
public interface UndoRedoListener {
    void onUndo();

    void onRedo();
}
