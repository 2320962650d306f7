/*
 * Reads the first sheet of a spreadsheet workbook and turns each data row into a surface of a new
 * depositional sequence scheme, which is added to the working database only if at least one
 * surface was built. read opens the file, derives the scheme name from the file name and hands the
 * first sheet to parseSheet. parseSheet maps the title row to column types once, then passes each
 * later row to parseSurface, which fills a Surface.Builder cell by cell and returns null for rows
 * lacking a name or type. A row that throws InvalidFieldException is reported and skipped, so one
 * bad row does not stop the import.
 */
package model2_1;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.h2.util.StringUtils;

import util.InvalidFieldException;
import util.SBException;

/**Create a sequence scheme from the surfaces listed in a XLS file.
 */
public class SequenceXLSReader
{
    private SequenceXLSReader()
    {
    }

    /**Create a new sequence scheme from a named file.
     * 
     * @param ws
     * @param file
     * @param appendTypes if true append seismic type info to the surface names
     * @throws SBException
     * @throws FileNotFoundException
     * @throws IOException
     * @throws SQLException
     * @throws InvalidFormatException 
     */
    public static void read(SBdb ws, File file, boolean appendTypes)
            throws SBException, FileNotFoundException, IOException, SQLException,
                InvalidFormatException
    {
        // The stream is closed in the finally block as soon as the workbook has been created,
        // whether or not creation succeeded.
        InputStream is = new FileInputStream(file);

        Workbook wb;
        try
        {
            wb = WorkbookFactory.create(is);
        }
        finally
        {
            is.close();
        }
        
        String name = file.getName();
        // The extension is stripped only when the last dot is at index 2 or later, so "ab.xls"
        // becomes "ab", but "a.xls" and ".xls" keep their full names because the dot is at index 1
        // or 0.
        if (name.lastIndexOf('.') > 1)
        {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        
        IGDScheme scheme  = new IGDScheme(
                ws, 10, name, null, IGDScheme.SequenceType.DEPOSITIONAL,0);
        scheme.setSchID(1);
        parseSheet(ws,wb.getSheetAt(0),scheme,appendTypes);
        
        // When no row produced a valid surface, the scheme is dropped and nothing is added to ws.
        if (!scheme.getSurfaces().isEmpty())
        {
            ws.addIGDScheme(scheme);
        }
    }
    
    //column types
    private enum ColType
    {
        /**
         * Each constant lists title prefixes, and getColumnType checks constants in declaration
         * order, so "SURFACE TYPE" resolves to TYPE even though it also starts with the NAME
         * prefix "SURFACE".
         */
        TYPE(new String[]{"TYPE","SURFACE TYPE"}),
                    //column is the surface type
        NAME(new String[]{"LABEL","SURFACE","NAME"}),
                    //column is the surface name or label
        MAGNITUDE(new String[]{"MAGNITUDE"}),
                    //column is the surface magnitude
        AGE(new String[]{"AGE","MA"});
                    //column is the surface age
        
        private ColType(String[] titles)
        {
            this.titles = titles;
        }
        
        /**
         * The title is upper-cased and the first constant with a prefix match wins, e.g. "Age
         * (Ma)" gives AGE; an unmatched title throws IllegalArgumentException, which parseSheet
         * does not catch, so a single unknown header ends the whole read before any row is parsed.
         */
        static ColType getColumnType(String title)
        {
            title = title.toUpperCase();
            for(ColType col : ColType.values())
                for(int i = 0; i < col.titles.length; i++)
                    if (title.startsWith(col.titles[i]))
                        return col;

            throw new IllegalArgumentException(
                    "Unrecognised column title: " + title);
        }
        
        private String[] titles;
    }
    
    private static void parseSheet(SBdb ws, Sheet sheet, IGDScheme scheme,
            boolean appendTypes)
            throws SBException, FileNotFoundException, IOException, SQLException
    {   
        //order the columns
        Row titleRow = sheet.getRow(0);
        if (titleRow == null)
        {
            System.out.println("column titles null");
            return;
        }

        // Only the first 20 title positions can be held; a title cell at index 20 or beyond stops
        // the scan with a message, and those columns are never typed.
        String[] colNames = new String[20];
        int maxCol = 0;
        for (short cellNum = titleRow.getFirstCellNum();
                cellNum <= titleRow.getLastCellNum();
                cellNum++)
        {
            Cell cell = titleRow.getCell(cellNum);
            if (cellNum >= colNames.length)
            {
                System.out.println("CellNumber: " + cellNum +
                " exceeds column title length!");
                break;
            }

            if (cell != null)
            {
                colNames[cellNum] = cell.getStringCellValue();
                // maxCol ends at the highest index holding a title cell, so the columns array
                // covers everything up to and including the last titled column.
                maxCol = cellNum;
            }
        }
        ColType[] columns = new ColType[maxCol + 1];
        // Every titled column up to the last titled one is given a type before any row is read.
        for (int i = 0; i <= maxCol; i++)
        {
            // Blank or missing titles become null column types, and parseSurface skips cells under
            // them.
            columns[i] = StringUtils.isNullOrEmpty(colNames[i])
                    ? null : ColType.getColumnType(colNames[i]);
        }
        
        // Row 0 holds the titles, so data starts at row 1; getLastRowNum is inclusive, and rows
        // that do not exist come back null and are skipped.
        for (int nRow = 1; nRow <= sheet.getLastRowNum(); nRow++)
        {
            //now create the surface from the Cells of the Row
            Row row = sheet.getRow(nRow);
            if (row != null)
            {
                try
                {
                    Surface.Builder b = parseSurface(ws, row, columns, appendTypes);
                    if (b != null)
                        scheme.addSurface(b);
                }
                catch (InvalidFieldException e)
                {
                    System.out.println(e.getMessage());
                }
            }
        }
    }

    private static Surface.Builder parseSurface(SBdb ws, Row row, ColType[] columns,
            boolean appendTypes)
            throws SBException, SQLException
    {
        Surface.Builder builder = new Surface.Builder(ws);
        
        // The loop stops at columns.length, so cells to the right of the last titled column are
        // never read.
        for (short cellNum = row.getFirstCellNum();
                cellNum < columns.length;
                cellNum++)
        {
            Cell cell = row.getCell(cellNum);
            if (cell == null || columns[cellNum] == null)
            {
                continue;
            }

            switch(columns[cellNum])
            {
                case NAME:
                {
                    System.out.println(cell.toString());
                    builder.name(cellText(cell));
                    break;
                }

                case TYPE:
                {
                    String surfaceName = cell.getStringCellValue();
                    Surface.SurfaceType type =
                            Surface.SurfaceType.parseType(surfaceName,null);
                    // The fallback only sees a name if the NAME column lies to the left of the
                    // TYPE column, because cells are handled left to right; with the name column
                    // after the type column, the name is still empty here.
                    if (type == null && !builder.getName().isEmpty())
                    {
                        //try parsing the name for a surface type string
                        type = Surface.SurfaceType.parseType(builder.getName(),
                                null);
                    }
                    builder.type(type);
                    break;
                }
                
                case AGE:
                {
                    System.out.println("Age: " + cell.toString());
                    Double age = null;
                    // A numeric cell is taken directly and a string cell is parsed as a double; an
                    // unparseable string or any other cell type leaves the age unset.
                    if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC)
                    {
                        age = cell.getNumericCellValue();
                    }
                    else if (cell.getCellType() == Cell.CELL_TYPE_STRING)
                    {
                        try
                        {
                            age = Double.parseDouble(cell.getStringCellValue());
                        }
                        catch (Exception ex)
                        {
                            System.out.println("Error parsing: " + ex.getMessage());
                        }
                    }
                    
                    if (age != null)
                    {
                        builder.age(age);
                    }
                    break;
                }
                    
                case MAGNITUDE:
                {
                    System.out.println("Magnitude: " + cell.toString());
                    String magnitude = cellText(cell);
                    if (!StringUtils.isNullOrEmpty(magnitude))
                    {
                        // "major" must match the whole text ignoring case, while "medium" and
                        // "minor" are found as lowercase substrings, e.g. "very minor" gives
                        // MINOR; text matching none of them leaves the magnitude unset.
                        if (magnitude.equalsIgnoreCase("major"))
                        {
                            builder.magnitude(Surface.Magnitude.MAJOR.getValue());
                        }
                        
                        else if (magnitude.contains("medium"))
                        {
                            builder.magnitude(Surface.Magnitude.MEDIUM.getValue());
                        }
                        
                        else if (magnitude.contains("minor"))
                        {
                            builder.magnitude(Surface.Magnitude.MINOR.getValue());
                        }
                    }                    
                    break;
                }
            }
        }
        
        //parsed all the cells in the row
        //name and type are necessary for surface to be valid and recorded
        if (builder.getName().isEmpty() || builder.getType() == null)
        {
            // A row without a name or type is reported and returns null, which parseSheet leaves
            // out of the scheme.
            System.out.println("Didn't build: '" + builder.getName() + "' " +
                              builder.getType());
            return null;
        }

        // With appendTypes, the type string is added after a space unless the name already
        // contains it, e.g. name "A" with type string "X" becomes "A X", while "A X" is left
        // unchanged.
        if (appendTypes && !builder.getName().contains(builder.getTypeString()))
        {
            builder.name(builder.getName() + " " + builder.getTypeString());
        }
        return builder;
    }

    private static String cellText(Cell cell)
    {
        // Numeric cells are formatted as the sheet displays them, so a name or magnitude entered
        // as the number 5 reads as "5" rather than "5.0"; every other cell type is read as a
        // string.
        return cell.getCellType() == Cell.CELL_TYPE_NUMERIC
                ? new DataFormatter().formatCellValue(cell) : cell.getStringCellValue();
    }
}
