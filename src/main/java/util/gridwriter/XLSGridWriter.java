package util.gridwriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import util.FilePathUtils;

/**
 * Writes tabular data to one sheet of an Excel file: .xlsx files in the OOXML format, all others
 * in the older .xls format. Numbers and booleans become cells of their type, other values text,
 * and a null leaves the cell out.
 */
public class XLSGridWriter {

    private XLSExportOptions options = new XLSExportOptions();


    public void setOptions(XLSExportOptions options) {
        this.options = options;
    }


    public XLSExportOptions getOptions() {
        return options;
    }


    public void write(File outputFile, Object[][] data) throws IOException {
        boolean xlsx = FilePathUtils.getFileExtension(outputFile.getPath()).equals("xlsx");
        try (Workbook wb = xlsx ? new XSSFWorkbook() : new HSSFWorkbook()) {
            Sheet sheet = wb.createSheet();
            for (int i = 0; i < data.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < data[i].length; j++) {
                    Object value = data[i][j];
                    if (value == null)
                        continue;
                    Cell cell = row.createCell(j);
                    if (value instanceof Number)
                        cell.setCellValue(((Number) value).doubleValue());
                    else if (value instanceof Boolean)
                        cell.setCellValue((Boolean) value);
                    else
                        cell.setCellValue(value.toString());
                }
            }
            try (FileOutputStream out = new FileOutputStream(outputFile)) {
                wb.write(out);
            }
        }
    }
}
