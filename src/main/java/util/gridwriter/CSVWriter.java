package util.gridwriter;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes tabular data as CSV. Fields are separated by commas and put in double quotes, with
 * quotes doubled, when they hold a comma, a quote or a line break. A null cell is an empty field.
 */
public class CSVWriter {

    private CSVExportOptions options = new CSVExportOptions();


    public void setOptions(CSVExportOptions options) {
        this.options = options;
    }


    public void writeCSVData(Writer out, Object[][] data) throws IOException {
        for (Object[] row : data) {
            for (int i = 0; i < row.length; i++) {
                if (i > 0)
                    out.write(',');
                out.write(toField(row[i]));
            }
            out.write('\n');
        }
    }


    public static String toField(Object value) {
        String s = value == null ? "" : value.toString();
        if (s.indexOf(',') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0)
            return '"' + s.replace("\"", "\"\"") + '"';
        return s;
    }
}
