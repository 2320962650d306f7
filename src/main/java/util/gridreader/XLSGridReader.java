/*
 * Reads an Excel workbook through Apache POI as strings, one row and one cell at a time. The
 * constructor opens a FileInputStream and builds the Workbook from it, and the stream stays in the
 * field file until close(). A sheet must be chosen, by the constructor's sheet number or by
 * setSheet, before nextRow, because nextRow reads from sheet. The cursor is nRow and nCol: nextRow
 * loads a row and resets the column, and getNextCell walks the columns until it returns null.
 */
package util.gridreader;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * An instance of this class is created with the path to an Excel
 * spreadsheet and then the user can get the data cell by cell with nextRow()
 * and getNextCell()
 */
public class XLSGridReader extends GridReader {

    private String fileName;
    FileInputStream file;
    private final Workbook wb;
    private Sheet sheet;
    private Row row;
    /**
     * Index of the next row nextRow will load; it starts at 0 and only rewind sets it back.
     */
    private int nRow;
    /**
     * Index of the next column getNextCell will read in the current row.
     */
    private int nCol;


    /**
     * 
     * @param fileName Name of the file with path.
     * @param sheetNumber Integer starting at zero with sheet number or <code>null</code> to select no sheet yet.
     * @throws GridReaderException 
     */
    XLSGridReader(String fileName, Integer sheetNumber) throws GridReaderException {
        try {
            // Open the workbook
            this.fileName = fileName;
            // The stream stays open for the life of this reader and is released by close(), or here
            // if construction fails.
            file = new FileInputStream(fileName);
            // WorkbookFactory detects from the stream's content whether the workbook is the older
            // binary format or the XML-based one.
            wb = WorkbookFactory .create(file);
            if (sheetNumber != null) {
                sheet = wb.getSheetAt(sheetNumber);
                if (sheet == null) {
                    throw new GridReaderException("Workbook sheet number: " + sheetNumber + " not found", null);
                }
                System.out.println("Parsing workbook sheet: " + sheet.getSheetName());
            }
        } catch (GridReaderException | RuntimeException e) {
            // Each failure path closes the stream before propagating, since no reader reaches the
            // caller to close it later; IO and format errors are wrapped in GridReaderException.
            close();
            throw e;
        } catch (IOException ioe) {
            close();
            throw new GridReaderException("Error opening file", ioe);
        } catch (InvalidFormatException ive) {
            close();
            throw new GridReaderException("Invalid file format", ive);
        }
    }


    XLSGridReader(String fileName) throws GridReaderException {
        this(fileName, null);
    }


    public List<String> getSheets() {
        List<String> sheets = new LinkedList<>();
        for (int i=0; i<wb.getNumberOfSheets(); i++) {
            sheets.add(wb.getSheetName(i));
        }
        return sheets;
    }


    /**
     * 
     * @param sheetName Name of the sheet to read or <code>null</code> for the first sheet.
     * @throws GridReaderException 
     */
    public void setSheet(String sheetName) throws GridReaderException {
        // An unknown name makes getSheet return null, which becomes a GridReaderException. The row
        // cursor is not reset, so call rewind to start the new sheet at its first row.
        if (sheetName != null)
            sheet = wb.getSheet(sheetName);
        else
            sheet = wb.getSheetAt(0);
        if (sheet == null) {
            throw new GridReaderException("Workbook sheet: " + sheetName + " not found", null);
        }
        System.out.println("Parsing workbook sheet: " + sheet.getSheetName());
    }


    @Override
    public boolean nextRow() {
        // getLastRowNum is the zero-based index of the last row, so a value of 2 lets nextRow
        // return true three times. getRow returns null for a row with no cells, and that null is
        // stored.
        if (nRow > sheet.getLastRowNum()) {
            return false;
        }
        row = sheet.getRow(nRow);
        nRow++;
        nCol = 0;
        return true;
    }


    @Override
    public String getNextCell() {
        return getNextCell(true);
    }


    @Override
    public String getNextCell(boolean ignoreZeros) {
        if (row == null) {
            return null;
        }
        // getLastCellNum is one past the last cell index, so a row whose cells end at column 3
        // yields four values, with gaps returned as "".
        if (nCol >= row.getLastCellNum()) {
            return null;
        }
        Cell cell = row.getCell(nCol);
        nCol++;
        if (cell == null)
            return "";
        switch (cell.getCellType()) {
            case Cell.CELL_TYPE_BOOLEAN:
                return "" + cell.getBooleanCellValue();

            case Cell.CELL_TYPE_NUMERIC:
                // A date-formatted number is returned as epoch milliseconds.
                if (DateUtil.isCellDateFormatted(cell)) {
                    Date date = cell.getDateCellValue();
                    return "" + date.getTime();
                } else {
                    double num = cell.getNumericCellValue();
                    // Magnitudes up to 0.0001 count as zero and give "" when ignoreZeros is set
                    // (the default through getNextCell()), otherwise "0". Whole values drop the
                    // decimals: 3.0 gives "3" and 2.5 gives "2.5".
                    if (Math.abs(num) > 0.0001) {
                        if (Math.abs(num - (long) (num)) > 0)
                            return "" + num;
                        else
                            return "" + ((long) (num));
                    } else {
                        if (ignoreZeros)
                            return "";
                        else
                            return "0";
                    }
                }
            case Cell.CELL_TYPE_FORMULA:
                try {
                    // Throws IllegalStateException when the cached formula result is not numeric;
                    // the catch handles boolean and string results. A numeric result near zero
                    // always gives "", whatever ignoreZeros says.
                    double fnum = cell.getNumericCellValue();

                    // Values close to zero are returned as empty; integers without decimals
                    if (Math.abs(fnum) > 0.0001) {
                       if (Math.abs(fnum - (long) (fnum)) > 0)
                           return "" + fnum;
                       else
                           return "" + ((long) (fnum));
                    }
                    else
                        return "";
                } catch (IllegalStateException e) {
                    if (cell.getCachedFormulaResultType() == Cell.CELL_TYPE_BOOLEAN)
                        return "" + cell.getBooleanCellValue();
                    if (cell.getCachedFormulaResultType() != Cell.CELL_TYPE_STRING)
                        return "";
                    return cell.getStringCellValue();
                }

            case Cell.CELL_TYPE_STRING:
            default:
                // Also handles any cell type not listed. Non-breaking spaces become plain spaces
                // before trimming. Every case returns, so the position of default in the switch
                // does not matter.
                return (cell.getStringCellValue()).replace('\u00A0', ' ').trim();   // Replace also non-break spaces
                
            case Cell.CELL_TYPE_BLANK:
            case Cell.CELL_TYPE_ERROR:
                return "";
        }
    }


    @Override
    public void close() {
        // A failed close is only printed, never thrown.
        if (file != null) {
            try {
                file.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }


    @Override
    public String getFileName() {
        return fileName;
    }


    @Override
    public void rewind() {
        // Only the row is reset; nCol is reset by the next nextRow call.
        nRow = 0;
    }
}
