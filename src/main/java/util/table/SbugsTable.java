/*
 * A JTable built directly on the given table model.
 */
package util.table;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class SbugsTable extends JTable {

    public SbugsTable(TableModel model) {
        super(model);
    }
}
