package util;

import java.sql.SQLException;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Undoable edit of the data model. An edit is built before it is applied, so it starts undone:
 * doEdit applies it the first time, after which undo and redo alternate.
 */
public abstract class SbugsEdit extends AbstractUndoableEdit {

    private boolean done = false;

    /** Applies the edit for the first time. */
    public abstract void doEdit() throws SBException, SQLException;

    @Override
    public boolean canUndo() {
        return done;
    }

    @Override
    public boolean canRedo() {
        return !done;
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        done = false;
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        done = true;
    }
}
