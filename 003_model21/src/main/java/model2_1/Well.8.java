package model2_1;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import javax.swing.undo.AbstractUndoableEdit;
import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;
import util.SbugsCompoundEdit;
import util.SbugsEdit;
import util.exception.StackError;
import util.status.SbugsStatus;

/**
 * A well row plus lazily loaded, cached depth data; a null cache field (TVD, TVDplan, TWT,
 * lithIntervals) means it must be reloaded before use.
 */
public class Well extends SBRestrictable implements Comparable {

    final SBdb db;

    private final int wellID;
    WellHeader header = new WellHeader();

    List<WellInterp> interps;

    TVDList TVD;
    TVDList TVDplan;
    TWTList TWT;
    List<LithBase> lithIntervals;

    /** Test if this well has any depth-based data */
    public boolean hasDepthData() throws SQLException {
        boolean has = false;
        // A disconnected database reports no data rather than failing.
        if (!db.isConnected())
            return false;
        try (Statement stmt = db.getDatabase().createStatement()) {
            String[] tabList = new String[] {"SAMPLES", "CASING", "COREIMAGE", "CORES", "CORESHIFT", "INTCMMNTS", "LOCNODE", "SBGS", "SBILITH", "SBQLITH", "WELLSMARK", "WELLTVD", "WELLTWT"};
            ResultSet rs;
            for (String table : tabList) {
                String sql = "SELECT well_id FROM " + db.DBTableName(table) + " WHERE well_id=" + wellID;
                rs = stmt.executeQuery(db.modQuery(sql));
                // One matching row in any table is enough; the scan stops at the first hit.
                if (rs.next()) {
                    has = true;
                    break;
                }
            }
            return has;
        }
    }

    /** Change the depth units for all depth-based data in this well */
    public void updateDepthUnits() throws SQLException, SBException {
        try ( Statement stmt = db.getDatabase().createStatement()) {
            char factor = '*';
            // Depths are divided by 0.3048 when the well is in 'F' units and multiplied otherwise:
            // 30.48 becomes 100 under 'F', and 100 becomes 30.48 otherwise.
            if (header.getWellUnits() == 'F')
                factor = '/';
            String factorS = factor + "0.3048";
            String sql = "UPDATE " + db.DBTableName("samples") + " SET top_depth=top_depth" + factorS + ", base_depth=base_depth" + factorS
                    + "," + (new Audit()).sqlUpdate(db, stmt, false) + " WHERE well_id=" + wellID;
            int count = stmt.executeUpdate(db.modQuery(sql));
            if (count > 0)
                refreshSamples(stmt);
            sql = "UPDATE " + db.DBTableName("cores") + " SET top_depth=top_depth" + factorS + ", base_depth=base_depth" + factorS
                    + "," + (new Audit()).sqlUpdate(db, stmt, false) + " WHERE well_id=" + wellID;
            // count is reassigned here and not by the coreimage and coreshift updates, so the core
            // refresh depends only on whether cores rows changed.
            count = stmt.executeUpdate(db.modQuery(sql));
            sql = "UPDATE " + db.DBTableName("coreimage") + " SET top_depth=top_depth" + factorS + ", base_depth=base_depth" + factorS
                    + " WHERE well_id=" + wellID;
            stmt.executeUpdate(db.modQuery(sql));
            sql = "UPDATE " + db.DBTableName("coreshift") + " SET depth=depth" + factorS + " WHERE well_id=" + wellID;
            stmt.executeUpdate(db.modQuery(sql));
            if (count > 0)
                refreshCores(stmt);

            boolean refreshInterps = false;
            sql = "UPDATE " + db.DBTableName("intcmmnts") + " SET top_depth=top_depth" + factorS + ", base_depth=base_depth"
                    + factorS + "," + (new Audit()).sqlUpdate(db, stmt, false) + " WHERE well_id=" + wellID;
            count = stmt.executeUpdate(db.modQuery(sql));
            if (count > 0)
                refreshInterps = true;
            sql = "UPDATE " + db.DBTableName("locnode") + " SET depth=depth" + factorS + " WHERE well_id=" + wellID;
            count = stmt.executeUpdate(db.modQuery(sql));
            if (count > 0) {
                // Location nodes carry no audit columns, so the parent loc rows are stamped
                // instead.
                sql = "UPDATE " + db.DBTableName("loc") + " SET " + (new Audit()).sqlUpdate(db, stmt, false) + " WHERE well_id=" + wellID;
                stmt.executeUpdate(db.modQuery(sql));
                refreshInterps = true;
            }
            // Always dropped so the lithology list is reloaded with the converted depths.
            lithIntervals = null;
            sql = "UPDATE " + db.DBTableName("sbgs") + " SET depth=depth" + factorS + " WHERE well_id=" + wellID;
            stmt.executeUpdate(db.modQuery(sql));
            sql = "UPDATE " + db.DBTableName("sbilith") + " SET top_depth=top_depth" + factorS + ", base_depth=base_depth" + factorS + " WHERE well_id=" + wellID;
            stmt.executeUpdate(db.modQuery(sql));
            sql = "UPDATE " + db.DBTableName("sbqlith") + " SET top_depth=top_depth" + factorS + " WHERE well_id=" + wellID;
            stmt.executeUpdate(db.modQuery(sql));
            sql = "UPDATE " + db.DBTableName("wellsmark") + " SET depth=depth" + factorS + ","
                    + (new Audit()).sqlUpdate(db, stmt, false) + " WHERE well_id=" + wellID;
            count = stmt.executeUpdate(db.modQuery(sql));
            if (count > 0)
                refreshMarkers(stmt);
            sql = "UPDATE " + db.DBTableName("welltvd") + " SET ddepth=ddepth" + factorS + ",tvdepth=tvdepth" + factorS + ",incrvs=incrvs" + factorS
                    + " WHERE well_id=" + wellID;
            count = stmt.executeUpdate(db.modQuery(sql));
            if (count > 0)
                TVD = TVDplan = null;
            sql = "UPDATE " + db.DBTableName("welltwt") + " SET ddepth=ddepth" + factorS
                    + " WHERE well_id=" + wellID;
            count = stmt.executeUpdate(db.modQuery(sql));
            if (count > 0)
                TWT = null;
            // Interpretations are refreshed last, after every table has been converted.
            if (refreshInterps)
                for (WellInterp wellInterp : interps) {
                    wellInterp.refresh(stmt, this);
                }
        }
    }

    void setAnalyst(Userdef analyst) throws SQLException, SBException {
        // Only permitted while the well is not attached to a live connection.
        if (db != null && db.isConnected())
            throw new SBException("Attempt to set analyst on connected database for well: " + this);
        header.audit.setAnalyst(analyst.getUsrID());
    }

    /** Merge a lithology with any adjacent intervals */
    public SbugsCompoundEdit addLithInterval(LithBase.Builder b) throws SBException, SQLException {
        // Returns an edit that has not been applied; callers run doEdits. lithIntervals must
        // already be loaded.
        if (!canWrite(db, null))
            throw new SBException(getDeniedReason(db, "update lithology", "well", true));

        assert b != null;
        LithBase base = null;
        if (b instanceof LithInterval.Builder) {
            LithInterval.Builder li = (LithInterval.Builder) b;
            // Snap tolerance is 0.5 or the interval thickness, whichever is smaller; a 10.0 to
            // 10.2 interval only snaps within 0.2, so it cannot grow past its own size.
            double diffMax = Math.min(0.5, li.getBaseDepth() - li.getTopDepth());
            double topDiff = diffMax;
            double baseDiff = diffMax;
            double oldTop = b.getTopDepth();
            double oldBase = li.getBaseDepth();
            for (LithBase l : lithIntervals) {
                if (l instanceof LithInterval) {
                    LithInterval li2 = (LithInterval) l;
                    // Pulls the new base down onto the top of an existing interval lying just
                    // below it, keeping whichever such top is closest.
                    if (Math.abs(li2.getTopDepth() - oldBase) < topDiff
                            && li2.getTopDepth() - li.getBaseDepth() < diffMax
                            && li2.getTopDepth() > li.getBaseDepth()) {
                        // change in depth
                        li = new LithInterval.Builder(db, li.getTopDepth(), li.getLithology(), li2.getTopDepth());
                        topDiff = Math.abs(li2.getTopDepth() - oldBase);
                    }
                    // Pulls the new top up onto the base of an existing interval lying just above
                    // it.
                    if (Math.abs(li2.getBaseDepth() - li.getTopDepth()) < baseDiff
                            && li2.getBaseDepth() - li.getTopDepth() < diffMax
                            && li2.getBaseDepth() < li.getTopDepth()) {
                        // change in depth
                        li = new LithInterval.Builder(db, li2.getBaseDepth(), li.getLithology(), li.getBaseDepth());
                        baseDiff = Math.abs(li2.getBaseDepth() - oldTop);
                    }
                }
            }
            LithInterval interval = li.build();
            base = interval;
            try {
                checkLithInterval(interval);
            } catch (InvalidFieldException e) {
                throw new SBException(e.getMessage());
            }

            // Look for existing intervals to merge into
            LithInterval above = null;
            LithInterval below = null;
            for (LithBase l : lithIntervals) {
                if (l instanceof LithInterval) {
                    LithInterval lith = (LithInterval) l;
                    if (lith.isNeighbourAbove(interval)
                            && lith.getLithCode() == interval.getLithCode()) {
                        above = lith;
                    }
                    if (lith.isNeighbourBelow(interval)
                            && lith.getLithCode() == interval.getLithCode()) {
                        below = lith;
                    }
                }
            }

            SbugsCompoundEdit edit = new SbugsCompoundEdit("Add lithology interval: " + base.getLithology().getDescr());
            // Exactly one same-lithology neighbour: that neighbour is replaced by one stretched
            // over the new interval, so the new interval is never stored on its own.
            if (above != null ^ below != null) { // one needs combining
                if (above != null)
                    edit.addEdit(new LithBaseEdit(above, new LithInterval.Builder(db, above.getTopDepth(), above.getLithology(), interval.getBaseDepth()).build()));
                if (below != null)
                    edit.addEdit(new LithBaseEdit(below, new LithInterval.Builder(db, interval.getTopDepth(), base.getLithology(), below.getBaseDepth()).build()));
                return edit;
            } else if (above != null && below != null) { // bracketed
                edit.addEdit(new LithBaseEdit(below, null));
                edit.addEdit(new LithBaseEdit(above, null));
                edit.addEdit(new LithBaseEdit(null, new LithInterval.Builder(db, above.getTopDepth(), base.getLithology(), below.getBaseDepth()).build()));
                return edit;
            }
        }
        // free-standing insertion
        if (base == null)
            base = b.build();
        SbugsCompoundEdit edit = new SbugsCompoundEdit("Add lithology interval: " + base.getLithology().getDescr());
        edit.addEdit(new LithBaseEdit(null, base));
        return edit;
    }

    /** Add a {@link Lithology} interval between two depths, trimming it against existing intervals it overlaps */
    public AbstractUndoableEdit addLithInterval(Lithology lith, double topDepth, double baseDepth) throws SBException, SQLException {
        if (!canWrite(db, null))
            throw new SBException(getDeniedReason(db, "add lithology interval", "well", true));

        assert !lith.isQual();
        // Reversed depths are swapped, so 12 and 10 become top 10, base 12.
        if (topDepth > baseDepth) {
            double temp = baseDepth;
            baseDepth = topDepth;
            topDepth = temp;
        }
        List<LithInterval> intervals = new LinkedList<>();
        for (LithBase l : getLithIntervals())
            if (l instanceof LithInterval)
                intervals.add((LithInterval) l);
        // See if we need to adjust any of the depth endpoints
        ListIterator<LithInterval> it = intervals.listIterator(0);
        while (it.hasNext()) {
            LithInterval li = it.next();
            // The new top falls inside li. It is pulled down to li's base only when li is the last
            // interval or the next one reaches below the new base. Only the first overlap is
            // handled before breaking.
            if (topDepth > li.getTopDepth() && topDepth < li.getBaseDepth()) {
                if (!it.hasNext() || it.next().getBaseDepth() > baseDepth)
                    topDepth = li.getBaseDepth();
                break;
            }
            if (baseDepth > li.getTopDepth() && baseDepth < li.getBaseDepth()) {
                // next() just returned li, so previous() returns li again; the second previous()
                // then yields the interval above li.
                it.previous(); // step back over li
                if (!it.hasPrevious() || it.previous().getTopDepth() < topDepth)
                    baseDepth = li.getTopDepth();
                break;
            }
        }
        LithInterval.Builder builder = new LithInterval.Builder(db, topDepth, lith, baseDepth);
        SbugsCompoundEdit edit = addLithInterval(builder);
        // Unlike the builder overload, this applies the edit at once.
        edit.doEdits();
        return edit;
    }

    /** Insert an interval filling the gap between two intervals that contains the given depth */
    public AbstractUndoableEdit insertInterval(Lithology lith, double depth) throws SBException, SQLException, SBPermissionException {
        if (!canWrite(db, null))
            throw new SBPermissionException(getDeniedReason(db, "update lithology", "well", true));

        assert !lith.isQual();
        LithInterval.Builder builder = null;
        LithInterval lastInterval = null;
        for (LithBase base : getLithIntervals()) {
            if (base instanceof LithInterval) {
                LithInterval interval = (LithInterval) base;
                if (lastInterval == null) {
                    lastInterval = interval;
                } else {
                    // The depth must lie strictly inside the gap between two consecutive
                    // intervals. Depths above the first or below the last interval, or exactly on
                    // a boundary, give null.
                    if (depth > lastInterval.getBaseDepth() && depth < interval.getTopDepth()) {
                        // The new interval fills the whole gap, not just the given depth.
                        builder = new LithInterval.Builder(db, lastInterval.getBaseDepth(), lith, interval.getTopDepth());
                    }
                    lastInterval = interval;
                }
            }
        }
        if (builder == null)
            return null;
        SbugsCompoundEdit edit = addLithInterval(builder);
        edit.doEdits();
        return edit;
    }

    public AbstractUndoableEdit updateLithInterval(LithInterval interval, Lithology newLithology) throws SBException, SQLException, SBPermissionException {
        if (!canWrite(db, null))
            throw new SBPermissionException(getDeniedReason(db, "update lithology", "well", true));

        assert newLithology != null && !newLithology.isQual();
        // The old interval is removed before the replacement is built, so it is not found as a
        // merge neighbour or snap target.
        LithBaseEdit deletion = new LithBaseEdit(interval, null);
        deletion.doEdit();
        SbugsCompoundEdit addition = addLithInterval(LithInterval.Builder.copyOf(interval, newLithology));
        addition.doEdits();
        SbugsCompoundEdit edit = new SbugsCompoundEdit("Update lithology");
        edit.addEdit(deletion);
        edit.addEdit(addition);
        return edit;
    }

    /** Handle an edit to the boundary between two lithology intervals by dragging it's depth from a "currentDepth"
     * to a "newDepth"
     *
     * @param currentDepth The current depth of the boundary between two intervals or an interval and a gap
     * @param newDepth The depth to which the boundary is to be dragged, the new common base depth of the upper interval
     * and the new common top depth of the lower interval
     * @return An undoable compound-edit which results in the intervals affected by the depth change being replaced
     * with new intervals with the updated depths
     */
    public SbugsCompoundEdit updateLithInterval(double currentDepth, double newDepth) throws SQLException, InvalidFieldException, SBPermissionException {
        if (!canWrite(db, null))
            throw new SBPermissionException(getDeniedReason(db, "update lithology", "well", true));

        // Search for the intervals whose top or base lies near the current depth,
        // and snap the new depth to any nearby interval boundary
        LithInterval above = null;
        LithInterval below = null;
        for (LithBase base : lithIntervals) {
            if (base instanceof LithInterval) {
                LithInterval lith = (LithInterval) base;
                // Boundaries within 0.5 of the current depth are picked up. An interval whose top
                // matches is the one below the boundary, and one whose base matches is the one
                // above.
                if (Math.abs(lith.getTopDepth() - currentDepth) < 0.5) {
                    // the below one
                    below = lith;
                } else if (Math.abs(lith.getBaseDepth() - currentDepth) < 0.5) {
                    // the above one
                    above = lith;
                }
                // The new depth snaps onto any boundary within 0.5, and the last matching interval
                // in the list wins.
                if (Math.abs(lith.getTopDepth() - newDepth) < 0.5) {
                    newDepth = lith.getTopDepth();
                } else if (Math.abs(lith.getBaseDepth() - newDepth) < 0.5) {
                    newDepth = lith.getBaseDepth();
                }
            }
        }
        if (above == null && below == null) {
            return null;
        }

        // Now check for validity of the edit
        if (above != null && newDepth < above.getTopDepth()) {
            throw new InvalidFieldException("Cannot update lithology interval boundary: new depth obscures " + above);
        }
        if (below != null && newDepth > below.getBaseDepth()) {
            throw new InvalidFieldException("Cannot update lithology interval boundary: new depth obscures " + below);
        }

        // Ok - got here, so now we need to do the updates
        SbugsCompoundEdit edit = new SbugsCompoundEdit("Edit lithology boundary");
        // Only one side of the boundary has an interval. If the new depth leaves that interval,
        // the gap is filled through addLithInterval so the fill merges into it; a drag that stays
        // inside just shrinks it below.
        if (above == null ^ below == null) {
            LithInterval.Builder temp = null;
            if (above != null && (!(newDepth > above.getTopDepth()) || !(newDepth < above.getBaseDepth()))) {
                // Boundary moved out of the interval: extend it into the gap
                temp = new LithInterval.Builder(db, currentDepth, above.getLithology(), newDepth);
            } else if (below != null && (!(newDepth > below.getTopDepth()) || !(newDepth < below.getBaseDepth()))) {
                temp = new LithInterval.Builder(db, newDepth, below.getLithology(), currentDepth);
            }
            if (temp != null) {
                try {
                    return addLithInterval(temp);
                } catch (SBException e) {
                    throw new InvalidFieldException(e.getMessage());
                }
            }
        }
        // Order matters: moving the boundary up shrinks the upper interval before the lower one
        // grows, and moving it down shrinks the lower one first, so applying the edits in order
        // never makes two intervals overlap.
        if (newDepth < currentDepth) {
            if (above != null) {
                edit.addEdit(new LithBaseEdit(above, new LithInterval(db, above.getTopDepth(), newDepth, above.getLithology())));
            }
            if (below != null) {
                edit.addEdit(new LithBaseEdit(below, new LithInterval(db, newDepth, below.getBaseDepth(), below.getLithology())));
            }
        } else {
            if (below != null) {
                edit.addEdit(new LithBaseEdit(below, new LithInterval(db, newDepth, below.getBaseDepth(), below.getLithology())));
            }
            if (above != null) {
                edit.addEdit(new LithBaseEdit(above, new LithInterval(db, above.getTopDepth(), newDepth, above.getLithology())));
            }
        }
        return edit;
    }

    /** Fill all gaps in the well with intervals of the given lithology */
    public AbstractUndoableEdit fillLithIntervals(final Lithology lithology) throws SBException, SQLException {
        assert lithology != null;
        SbugsCompoundEdit edit = new SbugsCompoundEdit("Fill lithology intervals with " + lithology.getDescr());
        LithInterval lastLith = null;
        for (LithBase base : lithIntervals) {
            if (base instanceof LithQualifier)
                continue;
            LithInterval interval = (LithInterval) base;
            if (lastLith == null) {
                lastLith = interval;
            } else {
                // Gaps of 0.1 or less are treated as touching and left alone.
                if (Math.abs(lastLith.getBaseDepth() - interval.getTopDepth()) > 0.1) {
                    // There is a gap
                    edit.addEdit(addLithInterval(new LithInterval.Builder(db, lastLith.getBaseDepth(), lithology, interval.getTopDepth())));
                }
                lastLith = interval;
            }
        }
        edit.doEdits();
        return edit;
    }

    /** Undoable edit for managing lithology-related undo/redo functionality */
    class LithBaseEdit extends SbugsEdit {

        final LithBase originalLith;
        final LithBase newLith;
        final String presentationName;

        private LithBaseEdit(LithBase originalInterval, LithBase newInterval) {
            originalLith = originalInterval;
            newLith = newInterval;
            String s;
            if (originalInterval != null && newInterval != null) // update
            {
                s = "update lithology interval";
            } else if (originalInterval != null) // delete
            {
                s = "delete lithology (" + originalInterval.toString() + ")";
            } else // insert
            {
                s = "new lithology (" + newInterval + ")";
            }
            presentationName = s;
        }

        @Override
        public void undo() {
            try {
                // The new lith is removed before the original is restored, and redo reverses this,
                // so the in-memory list never holds both.
                if (newLith != null)
                    deleteAction(newLith);
                if (originalLith != null)
                    insertAction(originalLith);
                // Each undo or redo is committed on its own and observers get the interval that
                // survives.
                Well.this.db.commit();
                Well.this.setChanged();
                Well.this.notifyObservers(originalLith != null ? originalLith : newLith);
            } catch (SQLException sql) {
                // Errors are only shown, not rethrown, and super.undo still runs, so the undo
                // history advances even when the database change failed.
                StackError.showStackError("SQLException in lith interval undo", sql);
            } catch (SBException sbe) {
                StackError.showStackError("Error in lith interval undo", sbe);
            }
            super.undo();
        }

        @Override
        public void redo() {
            try {
                if (originalLith != null)
                    deleteAction(originalLith);
                if (newLith != null)
                    insertAction(newLith);
                Well.this.db.commit();
                Well.this.setChanged();
                Well.this.notifyObservers(newLith != null ? newLith : originalLith);
            } catch (SQLException sql) {
                StackError.showStackError("SQLException in lith interval redo", sql);
            } catch (SBException sbe) {
                StackError.showStackError("Error in lith interval redo", sbe);
            }
            super.redo();
        }

        private void deleteAction(final LithBase lithBase) throws SQLException, SBException {
            lithBase.delete(Well.this.getWellID(), null);
            Well.this.lithIntervals.remove(lithBase);
        }

        private void insertAction(LithBase lithBase) throws SQLException {
            // Marked unstored so store() writes it as a new row after it rejoins the in-memory
            // list.
            lithBase.status = SbugsStatus.NOTSTORED;
            if (lithBase instanceof LithInterval) {
                Well.this.insertLithInterval((LithInterval) lithBase);
            } else if (lithBase instanceof LithQualifier) {
                Well.this.insertLithInterval((LithQualifier) lithBase);
            }
            lithBase.store(Well.this.getWellID());
        }

        public void doEdit() throws SBException, SQLException {
            // Applying the edit for the first time is the same as a redo.
            redo();
        }

        @Override
        public String getPresentationName() {
            return presentationName;
        }
    }

}
