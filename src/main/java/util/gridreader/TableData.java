package util.gridreader;

import java.util.List;

/**
 * Tabular data: the header row, or <code>null</code> when the data has none, and the data rows
 */
public class TableData {

    final List<String> headers;
    final List<TableRow> rows;


    TableData(List<String> headers, List<TableRow> rows) {
        this.headers = headers;
        this.rows = rows;
    }


    public List<String> getHeaders() {
        return headers;
    }


    public List<TableRow> getRows() {
        return rows;
    }
}
