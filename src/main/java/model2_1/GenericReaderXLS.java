/*
 * Reads an Excel workbook with Apache POI and loads its sheets into an SBdb workspace as wells,
 * samples, stratigraphic schemes, interval zones and events. The constructor adds one well,
 * empties the caller's dataTypes set and walks the sheets by index, but it only dispatches sheet
 * 0, to parseBiofaciesSheet. The other parse methods each read a fixed column layout, clean names
 * by dropping a leading "0MY_" and turning single quotes into backticks, and log and skip rows
 * that fail to add. Every method writes through the shared ws field, and addDataType records the
 * data types it meets in the shared dataTypes set.
 */
package model2_1;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import util.DepthUtils;
import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;

/** generic well reader template */
public class GenericReaderXLS {

    List nonInserts = new LinkedList();
    int donorSampleID = 1;

    /**
     * Holds the caller's set itself rather than a copy, so the types added during a read are
     * visible to the caller once the constructor returns.
     */
    Set dataTypes;
    int depthColumn = 0;
    int splitFactorColumn = -1;
    int sampleTypeColumn = -1;
    int sampleWeightColumn = -1;
    int taxaColumn = 1;
    /**
     * The workspace that every parse method writes into; the constructor sets it before any sheet
     * is parsed.
     */
    SBdb ws;

    /**
     * Reads the entire workbook inside the constructor; errors from POI, the workspace or the
     * database propagate to the caller.
     */
    public GenericReaderXLS(SBdb ws, String fileName, Set dataTypes) throws SBException, FileNotFoundException, IOException, SQLException {
        this.dataTypes = dataTypes;
        this.ws = ws;
        FileInputStream fin = new FileInputStream(fileName);
        POIFSFileSystem fs = new POIFSFileSystem(fin);

        // The well is created and its interps are loaded before any sheet is read, because
        // parseBiofaciesSheet takes interp 0 from it and attaches samples to it.
        WsWell well = ws.addWellToWorkspace(0, fileName);
        well.loadInterps();

        HSSFWorkbook wb = new HSSFWorkbook(fs);
        // Emptying the set here means it ends up holding only the data types found in this file.
        dataTypes.clear();
        for (int j = 0; j < wb.getNumberOfSheets(); j++) {
            HSSFSheet sheet = wb.getSheetAt(j);
            System.out.println("processing sheet: " + wb.getSheetName(j) + "\n");

            // Sheets are chosen by position rather than by name, and any sheet other than index 0
            // is only logged.
            switch (j) {
                case 0:
                    parseBiofaciesSheet(sheet, well);
                    break;
            }

        }

    }

    /**
     * Each row uses column 1 as the surface name and column 2 as the age; if a cell is missing or
     * blank, the name stays "" or the age stays 0.0.
     */
    void parseSurfaceSheet(HSSFSheet sheet, int schID, String title) throws SBException, SQLException {
        IGDScheme scheme = new IGDScheme(ws, 10, title, null, IGDScheme.SequenceType.DEPOSITIONAL, 0);
        scheme.setSchID(schID);
        ws.addIGDScheme(scheme);

        for (int nRow = 0; nRow <= sheet.getLastRowNum(); nRow++) {
            HSSFRow row = sheet.getRow(nRow);
            if (row == null) {
                continue;
            }
            HSSFCell cell = row.getCell((short) 0);
            String surfaceName = "";
            double age = 0.0d;
            cell = row.getCell((short) 1);
            if (cell != null) {
                if (cell.getCellType() != HSSFCell.CELL_TYPE_BLANK) {
                    surfaceName = cell.getStringCellValue();
                }
            }
            cell = row.getCell((short) 2);
            if (cell != null) {
                if (cell.getCellType() != HSSFCell.CELL_TYPE_BLANK) {
                    age = cell.getNumericCellValue();
                }
            }

            // For example, a name "0MY_K10_MFS" with a quote in it becomes "K10_MFS", with each '
            // replaced by a backtick.
            if (surfaceName.startsWith("0MY_")) {
                surfaceName = surfaceName.substring(4);
            }
            surfaceName = surfaceName.replace("'", "`");

            if (surfaceName.trim().length() != 0) {
                try {
                    // set surface type
                    Surface.SurfaceType type = Surface.SurfaceType.SB;
                    // Only the suffix decides the type, so "K10_MFS" is added as MFS and "K20" is
                    // added as SB.
                    if (surfaceName.endsWith("MFS")) {
                        type = Surface.SurfaceType.MFS;
                    }
                    scheme.addSurface(new Surface.Builder(ws).name(surfaceName).age(age).type(type));
                } catch (Exception e) {
                    System.out.println("Error adding surface: " + surfaceName + " (age=" + age + ")");
                }
            }
        }
    }

    /**
     * Column 0 holds a hierarchy code whose first character is dropped, column 1 holds the unit
     * name and column 2 holds the age.
     */
    void parseLithoStratSheet(HSSFSheet sheet) throws SBException, SQLException {
        IGDScheme scheme = ws.addIGDScheme(3, "Contoso Lithostratigraphy");
        for (int nRow = 0; nRow <= sheet.getLastRowNum(); nRow++) {
            HSSFRow row = sheet.getRow(nRow);
            if (row == null) {
                continue;
            }
            HSSFCell cell = row.getCell((short) 0);
            int hier = -1;
            String unitName = "";
            double age = 0.0d;
            if (cell != null) {
                if (cell.getCellType() != HSSFCell.CELL_TYPE_BLANK) {
                    String hierString = cell.getStringCellValue();
                    // An empty or one-character code throws SBException, which ends the whole
                    // sheet instead of skipping only that row.
                    if (hierString.length() <= 1) {
                        throw new SBException("Unrecognised hierarchy string: " + hierString);
                    }
                    // For example, "L3" gives hier 3, while a code with non-digits after its first
                    // character makes parseInt throw.
                    hier = Integer.parseInt(hierString.substring(1));
                }
            }
            cell = row.getCell((short) 1);
            if (cell != null) {
                if (cell.getCellType() != HSSFCell.CELL_TYPE_BLANK) {
                    unitName = cell.getStringCellValue();
                }
            }

            cell = row.getCell((short) 2);
            if (cell != null) {
                if (cell.getCellType() != HSSFCell.CELL_TYPE_BLANK) {
                    age = cell.getNumericCellValue();
                }
            }

            if (unitName.startsWith("0MY_")) {
                unitName = unitName.substring(4);
            }
            unitName = unitName.replace("'", "`");

            if (unitName.trim().length() != 0) {
                // Every "BASE_" anywhere in the name is removed, and the remaining name must match
                // a unit added on an earlier row. For example, "BASE_Unit X" with age 12.5 calls
                // setLage(12.5) on "Unit X".
                if (unitName.contains("BASE_")) {
                    unitName = unitName.replace("BASE_", "");
                    IGDUnit unit = scheme.findUnit(unitName);
                    if (unit != null) {
                        unit.setLage(age);
                    } else {
                        System.out.println("No unit found for base: " + unitName + " age=" + age);
                    }
                } else {
                    try {
                        // A new unit gets the row's age as both of its age values, and a later
                        // BASE_ row can then overwrite one of them through setLage.
                        scheme.addUnit(new IGDUnit.Builder(scheme.getDatabase()).age(age, age).name(unitName).hier(hier));

                    } catch (Exception e) {
                        System.out.println("Error adding unit: " + unitName + " (age=" + age + ")");
                    }
                }
            }
        }
    }

    /**
     * Follows the same layout and BASE_ handling as parseLithoStratSheet, except that column 0 is
     * a numeric hierarchy cell.
     */
    void parseChronoStratSheet(HSSFSheet sheet) throws SBException, SQLException {
        IGDScheme scheme = ws.addIGDScheme(3, "Contoso Chronostratigraphy");
        for (int nRow = 0; nRow <= sheet.getLastRowNum(); nRow++) {
            HSSFRow row = sheet.getRow(nRow);
            if (row == null) {
                continue;
            }
            HSSFCell cell = row.getCell((short) 0);
            int hier = -1;
            String unitName = "";
            double age = 0.0d;
            if (cell != null) {
                if (cell.getCellType() != HSSFCell.CELL_TYPE_BLANK) {
                    // The value is truncated to an int, so 2.0 or 2.7 both give hier 2.
                    hier = (int) cell.getNumericCellValue();
                }
            }
            cell = row.getCell((short) 1);
            if (cell != null) {
                if (cell.getCellType() != HSSFCell.CELL_TYPE_BLANK) {
                    unitName = cell.getStringCellValue();
                }
            }

            cell = row.getCell((short) 2);
            if (cell != null) {
                if (cell.getCellType() != HSSFCell.CELL_TYPE_BLANK) {
                    age = cell.getNumericCellValue();
                }
            }

            if (unitName.startsWith("0MY_")) {
                unitName = unitName.substring(4);
            }
            unitName = unitName.replace("'", "`");

            if (unitName.trim().length() != 0) {
                if (unitName.contains("BASE_")) {
                    unitName = unitName.replace("BASE_", "");
                    IGDUnit unit = scheme.findUnit(unitName);
                    if (unit != null) {
                        unit.setLage(age);
                    } else {
                        System.out.println("No unit found for base: " + unitName + " age=" + age);
                    }
                } else {
                    try {
                        scheme.addUnit(new IGDUnit.Builder(scheme.getDatabase()).age(age, age).name(unitName).hier(hier));
                    } catch (Exception e) {

                        System.out.println("Error adding unit: " + unitName + " (age=" + age + ")");
                    }
                }
            }
        }
    }

    /**
     * Row 0 is always treated as a title row. The columns are top depth, top number, base depth,
     * base number, zone name and sub-zone name.
     */
    void parseBiofaciesSheet(HSSFSheet sheet, WsWell well) throws SBException, SQLException {
        IGDScheme scheme = ws.addIGDScheme(4, "Biofacies");

        addDataType(11);
        // characterise a depositional zone 
        Sample zoneTop = null;
        Sample zoneBase = null;
        String lastZone = null;
        // All zones from this sheet are added to the well's first interp.
        WellInterp interp = well.getInterp(0);

        for (int nRow = 0; nRow <= sheet.getLastRowNum(); nRow++) {
            System.out.println("Row: " + nRow);
            HSSFRow row = sheet.getRow(nRow);
            if (nRow == 0) {
                System.out.println("Read title row");

            } else if (row != null) {
                System.out.print("Data in row: " + nRow);
                double value = 0d;
                double top = 0d;
                double base = 0d;
                int topNo = 0;
                int baseNo = 0;
                String strg = "";
                String zone = null;
                String subZone = "";
                // Only the first six columns are read. A cell of a type other than blank, numeric
                // or string leaves value or strg as an earlier column set them.
                for (int col = 0; col < 6; col++) {
                    HSSFCell cell = row.getCell(col);
                    if (cell == null) {
                        continue;
                    }
                    switch (cell.getCellType()) {
                        case HSSFCell.CELL_TYPE_BLANK:
                            // blank cells leave the column's value unset
                            continue;
                        case HSSFCell.CELL_TYPE_NUMERIC:
                            value = cell.getNumericCellValue();
                            break;
                        case HSSFCell.CELL_TYPE_STRING:
                            if (col < 4) {
                                // A text cell in a numeric column must parse as a double; if it
                                // does not, the NumberFormatException is not caught below and ends
                                // the sheet.
                                value = Double.parseDouble(cell.getStringCellValue());
                            } else {
                                strg = cell.getStringCellValue();
                            }
                            break;
                    }

                    switch (col) {
                        case 0:
                            top = value;
                            break;
                        case 1:
                            topNo = (int) value;
                            break;
                        case 2:
                            base = value;
                            break;
                        case 3:
                            baseNo = (int) value;
                            break;
                        case 4:
                            zone = strg;
                            break;
                        case 5:
                            subZone = strg;
                            break;
                    }
                }

                try {

                    // A CO sample already at this depth is reused; otherwise one is created
                    // labelled with topNo, so a top of 1000 with topNo 12 gets the label "12".
                    Sample topSample = well.getSample(DepthUtils.convToM(top, 'F'), null, SampleType.CO);
                    if (topSample == null) {
                        Sample.Builder builder = new Sample.Builder().topDepth(DepthUtils.convToM(top, 'F')).type(SampleType.CO).label("" + topNo);
                        topSample = well.addSample(builder, 0, null);

                    }
                    Sample baseSample = well.getSample(DepthUtils.convToM(base, 'F'), null, SampleType.CO);
                    if (baseSample == null) {
                        Sample.Builder builder = new Sample.Builder().topDepth(DepthUtils.convToM(base, 'F')).type(SampleType.CO).label("" + baseNo);
                        baseSample = well.addSample(builder, 0, null);

                    }
                    // A new zone name closes the zone that is still open. Because zoneBase
                    // advances on every row, that zone ends at the base sample of the last row
                    // before this one. For example, "A" on row 1 with no names on row 2 gives zone
                    // A from row 1's top sample to row 2's base sample.
                    if (zone != null && (!zone.isEmpty())) {

                        if (zoneTop != null) {
                            IGDIntervalZone.Builder zb = new IGDIntervalZone.Builder(ws, 4, zoneTop, zoneBase, 2, scheme.getID());
                            addInf(zb, lastZone);
                            interp.addZone(zb, well);
                        }
                        lastZone = zone;
                        zoneTop = topSample;

                    }
                    zoneBase = baseSample;
                    if (subZone != null && (!subZone.isEmpty())) {
                        // A sub-zone is added straight away and covers only this row's top and
                        // base samples, with 3 in place of the 2 used for zones.
                        IGDIntervalZone.Builder zb = new IGDIntervalZone.Builder(ws, 4, topSample, baseSample, 3, scheme.getID());
                        addInf(zb, subZone);
                        interp.addZone(zb, well);

                    }
                } catch (SBPermissionException e) {
                    System.out.println("PermissionException: " + e.toString());
                } catch (InvalidFieldException e) {
                    System.out.println("Invalid: " + e.toString());
                }

            }
        }

        // Without this flush, the last zone on the sheet would never be added.
        if (zoneTop != null) {
            IGDIntervalZone.Builder zb = new IGDIntervalZone.Builder(ws, 4, zoneTop, zoneBase, 2, scheme.getID());
            addInf(zb, lastZone);
            try {
                interp.addZone(zb, well);
            } catch (InvalidFieldException e) {
                System.out.println("Invalid: " + e.toString());
            }
        }

    }

    /** split up a string to ensure it will fit two 80 char bins */
    void addInf(IGDIntervalZone.Builder zb, String inf) {
        // Strings over 160 characters only trigger a warning and are still split; words that fit
        // in neither half are dropped.
        if (inf.length() > 160) {
            System.out.println("Warning: can't add zone: " + inf);
        }
        // Each word goes to the first half where it fits, judged separately for every word, and
        // each kept word carries a trailing space. For example, ten 10-letter words (109
        // characters) put seven words (77 characters) in the upper half and three in the lower
        // half.
        if (inf.length() > 80) {
            String[] s = inf.split(" ");
            String uinf = "";
            String linf = "";
            for (int i = 0; i < s.length; i++) {
                if ((uinf + s[i]).length() < 80) {
                    uinf += s[i] + ' ';
                } else if ((linf + s[i]).length() < 80) {
                    linf += s[i] + ' ';
                } else {
                    // cannot retain string
                    System.out.println("Can't fit string: " + s[i]);
                }
            }
            zb.uppInf(uinf).lowInf(linf);
        } else {
            // A string of 80 characters or fewer is set whole as the upper part, and lowInf is
            // never set.
            zb.uppInf(inf);
        }
    }

    /**
     * Data starts at row index 2, so the first two rows are never read. Column 1 holds the event
     * name and column 2 holds the age.
     */
    void parseEventSheet(HSSFSheet sheet) throws SBException, SQLException, InvalidFieldException, SBPermissionException {
        ws.getSBEvents(true);
        LinkedList<CompositeStandardEvent.Builder> builders = new LinkedList<CompositeStandardEvent.Builder>();
        for (int nRow = 2; nRow <= sheet.getLastRowNum(); nRow++) {
            System.out.println("Row: " + nRow);
            HSSFRow row = sheet.getRow(nRow);
            if (row != null) {
                HSSFCell cell = row.getCell((short) 1);
                String eventName = "";
                double age = 0.0d;
                if (cell != null) {
                    if (cell.getCellType() != HSSFCell.CELL_TYPE_BLANK) {
                        eventName = cell.getStringCellValue();
                    }
                }

                cell = row.getCell((short) 2);
                if (cell != null) {
                    if (cell.getCellType() != HSSFCell.CELL_TYPE_BLANK) {
                        age = cell.getNumericCellValue();
                    }
                }

                if (eventName.startsWith("0MY_")) {
                    eventName = eventName.substring(4);
                }
                // Rows whose name is empty or whitespace are skipped, as on the surface sheet.
                if (eventName.trim().length() == 0) {
                    continue;
                }
                System.out.println("Read event: " + eventName + " at age: " + age);
                // The quote replacement comes after the log line, so the log shows the name as it
                // appears in the sheet.
                eventName = eventName.replace("'", "`");
                // add a composite event
                SBEvent event = ws.getSBEvent(eventName);
                // An existing event with the same name is reused, so names repeated across rows or
                // files don't create duplicate events.
                if (event == null) {
                    event = ws.addSBEvent(new SBEvent.Builder().name(eventName).isSingle(true).desc("Contoso Std.").isGenerate(false));
                }
                builders.add(new CompositeStandardEvent.Builder().event(event).type(SBEvent.EventType.SINGLE).csu(age));
            }

        }
        // All rows go into a single composite standard added after the loop, so an error on any
        // row prevents the whole standard from being added.
        ws.addCompositeStandard("Contoso std. events", 0.0, 542.0, 0.0d, 0.0d, true, builders, null, 0);
    }

    void addDataType(int dType) {
        // Because dataTypes is a Set, adding a type it already holds changes nothing, so each type
        // appears once however many rows report it.
        if (!dataTypes.contains(dType)) {
            dataTypes.add(dType);
        }
    }
}
