/*
 * Writes a two-dimensional object array either as an Excel workbook or as CSV text, chosen by the
 * output file's extension. One CSV writer and one Excel writer are kept, so options set on them
 * apply to every later write call.
 */
package util.gridwriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import util.FilePathUtils;

/**
 * Writes tabular data to a CSV or xls file based on the extension.
 */
public class GridWriter {
    private final CSVWriter csvWriter = new CSVWriter();
    private final XLSGridWriter xlsWriter = new XLSGridWriter();


    public void setCSVOptions(CSVExportOptions options) {
        csvWriter.setOptions(options);
    }


    public void setXLSOptions(XLSExportOptions options) {
        xlsWriter.setOptions(options);
    }


    public XLSExportOptions getXLSOptions() {
        return xlsWriter.getOptions();
    }


    public void write(File outputFile, Object[][] data) throws IOException {
        String fileExt = FilePathUtils.getFileExtension(outputFile.getPath());
        // Only the exact strings "xls" and "xlsx" select the Excel writer; every other extension
        // produces CSV text.
        if (fileExt.equals("xls") || fileExt.equals("xlsx")) {
            xlsWriter.write(outputFile, data);
        }
        else {
            // try-with-resources closes the file even if writing throws.
            try (FileWriter out = new FileWriter(outputFile)) {
                csvWriter.writeCSVData(out, data);
            }
        }
    }
}
