/*
 * Groups undoable edits so they are applied, undone and redone as one. Edits are collected with
 * addEdit, then doEdits applies them in the order added, going into nested compound edits and
 * calling doEdit on plain model edits. Undo walks the list backwards and redo forwards, each after
 * the base class has checked and flipped this edit's own state.
 */
package util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * Edits applied, undone and redone as one. Undo goes through the edits in reverse order.
 */
public class SbugsCompoundEdit extends AbstractUndoableEdit {

    private final String presentationName;
    private final List<UndoableEdit> edits = new ArrayList<>();

    public SbugsCompoundEdit(String presentationName) {
        this.presentationName = presentationName;
    }

    @Override
    public boolean addEdit(UndoableEdit edit) {
        edits.add(edit);
        // Returning true takes in every edit offered, so an UndoManager holding this edit merges
        // later edits into it instead of listing them apart.
        return true;
    }

    /** Applies the edits in the order they were added, going into compound edits. */
    public void doEdits() throws SBException, SQLException {
        for (UndoableEdit edit : edits) {
            if (edit instanceof SbugsCompoundEdit) {
                ((SbugsCompoundEdit) edit).doEdits();
            } else if (edit instanceof SbugsEdit) {
                ((SbugsEdit) edit).doEdit();
            }
        }
    }

    @Override
    public void undo() throws CannotUndoException {
        // The base class throws CannotUndoException when this edit is already undone, before any
        // inner edit is touched.
        super.undo();
        for (int i = edits.size() - 1; i >= 0; i--) {
            edits.get(i).undo();
        }
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        for (UndoableEdit edit : edits) {
            edit.redo();
        }
    }

    @Override
    public String getPresentationName() {
        return presentationName;
    }
}
