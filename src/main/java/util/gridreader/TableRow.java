/*
 * Wraps one row's cell strings; getCells returns the very list passed to the constructor.
 */
package util.gridreader;

import java.util.List;

/**
 * One row of tabular data
 */
public class TableRow {

    final List<String> cells;


    TableRow(List<String> cells) {
        this.cells = cells;
    }


    public List<String> getCells() {
        return cells;
    }
}
