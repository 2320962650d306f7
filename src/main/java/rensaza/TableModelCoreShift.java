package rensaza;

import java.sql.SQLException;

import javax.swing.table.AbstractTableModel;

import model2_1.Coreshift;
import model2_1.Well;

import util.DepthUtils;

/**
 * The core shifts of a well for DialogCoreShifts: a copy of the well's shifts, edited in the
 * table and stored by the dialog. Depths are shown in the dialog's units, shifts as stored.
 */
public class TableModelCoreShift extends AbstractTableModel {

    static final String[] titles = {"Depth", "Shift"};
    static final int[] widths = {100, 100};

    Coreshift coreshift = new Coreshift();
    char units;

    void load(Well well, char units) throws SQLException {
        this.units = units;
        coreshift = new Coreshift(well.getCoreShift());
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return coreshift.getSize();
    }

    @Override
    public int getColumnCount() {
        return titles.length;
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return col == 0 ? Double.class : Float.class;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return true;
    }

    @Override
    public Object getValueAt(int row, int col) {
        Coreshift.CoreShiftDepth d = coreshift.get(row);
        if (col == 0) {
            return DepthUtils.convFromM(d.getDepth(), units);
        }
        return d.getShift();
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        if (value == null) {
            return;
        }
        if (col == 0) {
            coreshift.setDepth(row, DepthUtils.convToM(((Number) value).doubleValue(), units));
        } else {
            coreshift.setShift(row, ((Number) value).floatValue());
        }
        fireTableRowsUpdated(row, row);
    }
}
