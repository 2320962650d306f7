/*
 * Loads a spreadsheet or delimited text file into a list of rows of cell strings, and can wrap
 * that list as TableData. readTabularData picks the parser from the file extension: .xls and .xlsx
 * go through XLSGridReader on the first sheet, and any other file goes through CSVReader with the
 * configurable delimiter. The two builders then either take the first row as headers or keep every
 * row as data.
 */
package util.gridreader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Read a file with tabular data
 */
public class TableReader {

    /**
     * Read each time readCSVTableData builds a CSVReader, so setDelimiter must be called before
     * reading; Excel files ignore it.
     */
    private char delimiter = ',';


    public TableData readTableData(File file) throws FileNotFoundException, IOException, GridReaderException {
        List<List<String>> data = readTabularData(file);
        return buildTableDataWithHeaders(data);
    }


    public TableData readTableDataWithoutHeaders(File file) throws FileNotFoundException, IOException, GridReaderException {
        List<List<String>> data = readTabularData(file);
        return buildTableDataWithoutHeaders(data);
    }


    public List<List<String>> readTabularData(File file) throws FileNotFoundException, IOException, GridReaderException {
        List<List<String>> data = null;
        // The extension test is case-insensitive, so "Data.XLSX" also takes the Excel path.
        if (file.getName().toLowerCase().endsWith(".xls") || file.getName().toLowerCase().endsWith(".xlsx")) {
            XLSGridReader r = null;
            try {
                r = new XLSGridReader(file.getPath());
                // Null selects the sheet at index 0.
                r.setSheet(null);
                data = readXLSData(r);
            } finally {
                // r is still null if the constructor threw, and the constructor closes its own
                // stream in that case.
                if (r != null)
                    r.close();
            }
        } else {
            try (FileReader r = new FileReader(file)) {
                data = readCSVTableData(r);
            }
        }
        return data;
    }


    public List<List<String>> readCSVTableData(Reader r) throws IOException {
        return readCSV(new CSVReader(delimiter), r);
    }


    private List<List<String>> readCSV(CSVReader csvReader, Reader r) throws IOException {
        List<List<String>> data;
        data = csvReader.readData(r);
        return data;
    }


    private TableData buildTableDataWithHeaders(List<List<String>> data) {
        // Empty input gives null rather than an empty table, so callers must check for null.
        if (data.isEmpty())
            return null;
        List<TableRow> rows = new ArrayList<>();
        // Starts at 1 because row 0 becomes the header list; a file holding only a header row
        // gives a table with no rows.
        for (int i = 1; i < data.size(); i++) {
            rows.add(new TableRow(data.get(i)));
        }
        return new TableData(data.get(0), rows);
    }


    private TableData buildTableDataWithoutHeaders(List<List<String>> data) {
        if (data.isEmpty())
            return null;
        List<TableRow> rows = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            rows.add(new TableRow(data.get(i)));
        }
        return new TableData(null, rows);
    }


    private List<List<String>> readXLSData(XLSGridReader r) {
        List<List<String>> data = new ArrayList<>();
        String cell;
        while (r.nextRow()) {
            List<String> row = new ArrayList<>();
            // A row absent from the sheet yields null on the first call, so an empty list is added
            // and later rows keep their positions.
            while ((cell = r.getNextCell()) != null) {
                row.add(cell);
            }
            data.add(row);
        }
        return data;
    }


    public char getDelimiter() {
        return delimiter;
    }


    public void setDelimiter(char delimiter) {
        this.delimiter = delimiter;
    }
}
