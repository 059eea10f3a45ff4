/*
 * Four setters a presenter calls to push slider positions and undo or redo availability into the
 * panel.
 */
package app.ui.callback;

/** The eraser panel as its presenter sees it. */
public interface EraserView {
    void setSizeProgress(int progress);

    void setHardnessProgress(int progress);

    void setUndoEnabled(boolean enabled);

    void setRedoEnabled(boolean enabled);
}
