/*
 * Checks GridWriter.write, which takes an Object[][] grid and writes it to a file whose extension
 * picks spreadsheet or CSV output. Spreadsheet files are read back with POI to check each cell's
 * type and value. CSV output is compared character for character and then parsed with CSVReader to
 * show the values survive the round trip.
 */
package util.gridwriter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import util.gridreader.CSVReader;

class GridWriterTest {

    @TempDir
    Path dir;


    @ParameterizedTest
    @ValueSource(strings = {"grid.xls", "GRID.XLSX"})
    void writesSpreadsheetCellsOfTheirType(String name) throws Exception {
        File file = dir.resolve(name).toFile();
        // The last row is shorter than the others and starts with null, so rows need not have
        // equal lengths.
        new GridWriter().write(file, new Object[][] {{"Well", "Depth", "Cored"}, {"A-1", 1200.5, true}, {null, 3}});
        try (InputStream in = new FileInputStream(file); Workbook wb = WorkbookFactory.create(in)) {
            // WorkbookFactory detects the format from the content, so this shows .xls produces the
            // HSSF format and .XLSX, despite its upper case, the XML format.
            assertEquals(name.endsWith(".xls"), wb instanceof HSSFWorkbook);
            Row header = wb.getSheetAt(0).getRow(0);
            assertEquals("Cored", header.getCell(2).getStringCellValue());
            Row row = wb.getSheetAt(0).getRow(1);
            assertEquals("A-1", row.getCell(0).getStringCellValue());
            // Cells keep the type of their Java value: 1200.5 is numeric, true is boolean, and the
            // Integer 3 below reads back as 3.0 because spreadsheet numbers are doubles.
            assertEquals(1200.5, row.getCell(1).getNumericCellValue());
            assertTrue(row.getCell(2).getBooleanCellValue());
            Row last = wb.getSheetAt(0).getRow(2);
            // A null entry leaves no cell at all, not an empty text cell.
            assertNull(last.getCell(0));
            assertEquals(3.0, last.getCell(1).getNumericCellValue());
        }
    }


    @Test
    void writesCSVQuotingOnlyFieldsThatNeedIt() throws Exception {
        File file = dir.resolve("grid.csv").toFile();
        new GridWriter().write(file, new Object[][] {{"Well", "Note"}, {"A,1", "say \"hi\"\nagain"}, {null, 3}});
        // Only fields containing a comma, a quote or a line break are quoted, inner quotes are
        // doubled, each record ends with "\n", and null is written as an empty field.
        assertEquals("Well,Note\n\"A,1\",\"say \"\"hi\"\"\nagain\"\n,3\n", Files.readString(file.toPath()));
        // Reading back restores the quoted line break and doubled quotes to the original values,
        // and the null comes back as "".
        try (Reader in = new FileReader(file)) {
            assertEquals(List.of(List.of("Well", "Note"), List.of("A,1", "say \"hi\"\nagain"), List.of("", "3")),
                    new CSVReader(',').readData(in));
        }
    }
}
