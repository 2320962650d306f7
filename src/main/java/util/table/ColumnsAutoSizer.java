/*
 * Sets each column's preferred width to the widest component among its header and every row,
 * measured with the renderers the table itself would use.
 */
package util.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Sizes the columns of a table to the widest of their header and cells
 */
public class ColumnsAutoSizer {

    public static void sizeColumnsToFit(JTable table) {
        for (int col = 0; col < table.getColumnCount(); col++) {
            TableColumn column = table.getColumnModel().getColumn(col);
            TableCellRenderer headerRenderer = column.getHeaderRenderer();
            if (headerRenderer == null) {
                // A column without its own header renderer is measured with the table header's
                // default one.
                headerRenderer = table.getTableHeader().getDefaultRenderer();
            }
            Component header = headerRenderer.getTableCellRendererComponent(table,
                    column.getHeaderValue(), false, false, -1, col);
            int width = header.getPreferredSize().width;
            for (int row = 0; row < table.getRowCount(); row++) {
                Component cell = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
                width = Math.max(width, cell.getPreferredSize().width);
            }
            // Adds the intercell spacing and four pixels; a 60-pixel widest cell with spacing 1
            // gets width 65.
            column.setPreferredWidth(width + table.getIntercellSpacing().width + 4);
        }
    }
}
