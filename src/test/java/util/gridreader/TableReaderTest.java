/*
 * Checks that TableReader reads CSV, .xls and .xlsx files into rows of string cells, either as
 * TableData or as plain lists. Each test builds its input in a temporary directory, writing
 * spreadsheets with Apache POI through save, then compares what the reader returns with the
 * expected cells; cells strips TableData rows down to their cell lists for that comparison. The
 * cases cover header handling, how each spreadsheet cell type turns into text, CSV quoting, and
 * empty or malformed files.
 */
package util.gridreader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class TableReaderTest {

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so file names may repeat
     * across tests.
     */
    @TempDir
    Path dir;


    /**
     * The upper-case "WELLS.XLSX" must read the same as the lower-case names, so the reader is
     * expected to match the extension regardless of case.
     */
    @ParameterizedTest
    @ValueSource(strings = {"wells.csv", "wells.xls", "WELLS.XLSX"})
    void readsTableWithAndWithoutHeaderRow(String name) throws Exception {
        File file = dir.resolve(name).toFile();
        // Only the name decides the format written: .csv gets plain text, .xls the older HSSF
        // format, anything else the XML-based XSSF format.
        if (name.endsWith(".csv")) {
            Files.writeString(file.toPath(), "Well,Depth\nA-1,1200\n");
        } else {
            try (Workbook wb = name.endsWith(".xls") ? new HSSFWorkbook() : new XSSFWorkbook()) {
                Row header = wb.createSheet().createRow(0);
                header.createCell(0).setCellValue("Well");
                header.createCell(1).setCellValue("Depth");
                Row row = wb.getSheetAt(0).createRow(1);
                row.createCell(0).setCellValue("A-1");
                // The depth is stored as the number 1200.0, yet it is expected back as "1200", the
                // same text the CSV file gives.
                row.createCell(1).setCellValue(1200);
                save(wb, file);
            }
        }
        TableReader reader = new TableReader();

        // readTableData takes the first row as headers; readTableDataWithoutHeaders leaves headers
        // null and returns that row as ordinary data.
        TableData withHeaders = reader.readTableData(file);
        assertEquals(List.of("Well", "Depth"), withHeaders.headers);
        assertEquals(List.of(List.of("A-1", "1200")), cells(withHeaders));

        TableData withoutHeaders = reader.readTableDataWithoutHeaders(file);
        assertNull(withoutHeaders.headers);
        assertEquals(List.of(List.of("Well", "Depth"), List.of("A-1", "1200")), cells(withoutHeaders));
    }


    @Test
    void readsSpreadsheetCellsAsTextInTheirPositionsFromTheFirstSheet() throws Exception {
        File file = dir.resolve("cells.xls").toFile();
        try (Workbook wb = new HSSFWorkbook()) {
            Row first = wb.createSheet().createRow(0);
            first.createCell(0).setCellValue(2.5);
            first.createCell(2).setCellValue(0.0);
            // A boolean cell is expected back as the text "true".
            first.createCell(3).setCellValue(true);
            // Expected back as "A-1", so the reader removes a leading non-breaking space as well
            // as the trailing ordinary space.
            first.createCell(4).setCellValue("\u00A0A-1 ");
            // Row 1 is never created; the cell on the second sheet must not appear in the result.
            wb.getSheetAt(0).createRow(2).createCell(0).setCellValue(3.0);
            wb.createSheet().createRow(0).createCell(0).setCellValue("second sheet");
            save(wb, file);
        }
        // A gap and a zero give "", a missing row an empty list, whole numbers no fraction
        assertEquals(List.of(List.of("2.5", "", "", "true", "A-1"), List.of(), List.of("3")),
                new TableReader().readTabularData(file));
    }


    @Test
    void formulaWithABooleanResultIsReadAsText() throws Exception {
        File file = dir.resolve("formula.xls").toFile();
        try (Workbook wb = new HSSFWorkbook()) {
            // The cell holds a formula rather than a stored value.
            Cell cell = wb.createSheet().createRow(0).createCell(0);
            cell.setCellFormula("1>0");
            // evaluateFormulaCell computes the boolean result and caches it in the cell, so the
            // saved file carries that result for the reader to use instead of the formula text.
            wb.getCreationHelper().createFormulaEvaluator().evaluateFormulaCell(cell);
            save(wb, file);
        }
        assertEquals(List.of(List.of("true")), new TableReader().readTabularData(file));
    }


    @Test
    void csvQuotedFieldsHoldDelimitersQuotesAndLineBreaks() throws IOException {
        TableReader reader = new TableReader();
        // The input has a delimiter inside quotes, doubled quotes that become one, an empty field
        // between two delimiters, a CRLF inside quotes kept as part of the field, a CRLF ending a
        // record, and a final empty quoted field with no line break after it.
        reader.setDelimiter(';');
        String csv = "\"a;b\";\"say \"\"hi\"\"\";;\"two\r\nlines\"\r\nlast;\"\"";
        assertEquals(List.of(List.of("a;b", "say \"hi\"", "", "two\r\nlines"), List.of("last", "")),
                reader.readCSVTableData(new StringReader(csv)));
    }


    @Test
    void emptyFileGivesNullAndAFileThatIsNoSpreadsheetFails() throws Exception {
        TableReader reader = new TableReader();
        // A zero-byte CSV file yields null rather than an empty TableData.
        assertNull(reader.readTableData(Files.createFile(dir.resolve("empty.csv")).toFile()));
        // An .xls name over CSV text is expected to fail with GridReaderException, so the
        // extension, not the content, picks the parser.
        File notXls = Files.writeString(dir.resolve("notes.xls"), "Well,Depth\n").toFile();
        assertThrows(GridReaderException.class, () -> reader.readTableData(notXls));
    }


    /**
     * Writes the workbook out and closes only the stream; the caller still owns and closes the
     * workbook.
     */
    private static void save(Workbook wb, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        }
    }


    /**
     * Drops the TableData row wrappers so rows compare as plain lists of strings.
     */
    private static List<List<String>> cells(TableData data) {
        return data.rows.stream().map(row -> row.cells).collect(Collectors.toList());
    }
}
