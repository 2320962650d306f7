package util.gridreader;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads CSV data. A field in double quotes may hold the delimiter, line breaks and doubled
 * quotes, which stand for one quote.
 */
public class CSVReader {

    private final char delimiter;


    public CSVReader(char delimiter) {
        this.delimiter = delimiter;
    }


    public List<List<String>> readData(Reader r) throws IOException {
        List<List<String>> data = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean quotedField = false;
        boolean pending = false;
        int prev = -1;
        int c;
        while ((c = r.read()) != -1) {
            pending = true;
            if (quoted) {
                if (c == '"')
                    quoted = false;
                else
                    field.append((char) c);
            } else if (c == '"' && quotedField && prev == '"') {
                // A doubled quote inside a quoted field
                field.append('"');
                quoted = true;
            } else if (c == '"' && !quotedField && field.length() == 0) {
                quoted = true;
                quotedField = true;
            } else if (c == delimiter) {
                row.add(field.toString());
                field.setLength(0);
                quotedField = false;
            } else if (c == '\n' && prev == '\r') {
                // Second half of a CR LF line break
                pending = false;
            } else if (c == '\r' || c == '\n') {
                row.add(field.toString());
                data.add(row);
                row = new ArrayList<>();
                field.setLength(0);
                quotedField = false;
                pending = false;
            } else {
                field.append((char) c);
            }
            prev = c;
        }
        // The last line may have no line break
        if (pending) {
            row.add(field.toString());
            data.add(row);
        }
        return data;
    }
}
