package rensaza.table;

import java.util.List;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;

/**
 * Lets a click on a column header cycle the table's sort through ascending, descending and back
 * to the unsorted order.
 */
public class ColumnSortResetHandler implements RowSorterListener {

    private final JTable table;
    private List<? extends RowSorter.SortKey> lastKeys = null;
    private boolean resetting = false;

    public ColumnSortResetHandler(JTable table) {
        this.table = table;
    }

    public void attach() {
        RowSorter<?> sorter = table.getRowSorter();
        if (sorter != null) {
            lastKeys = sorter.getSortKeys();
            sorter.addRowSorterListener(this);
        }
    }

    @Override
    public void sorterChanged(RowSorterEvent e) {
        if (e.getType() != RowSorterEvent.Type.SORT_ORDER_CHANGED || resetting) {
            return;
        }
        RowSorter<?> sorter = e.getSource();
        List<? extends RowSorter.SortKey> keys = sorter.getSortKeys();
        // descending on a column, then ascending on the same column: the toggle went round
        if (lastKeys != null && !lastKeys.isEmpty() && !keys.isEmpty()
                && lastKeys.get(0).getColumn() == keys.get(0).getColumn()
                && lastKeys.get(0).getSortOrder() == SortOrder.DESCENDING
                && keys.get(0).getSortOrder() == SortOrder.ASCENDING) {
            resetting = true;
            sorter.setSortKeys(null);
            resetting = false;
        }
        lastKeys = sorter.getSortKeys();
    }
}
