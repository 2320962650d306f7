package model2_1;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import util.DepthUtils;
import util.SBException;
import util.SBPermissionException;
import util.status.MergeStatus;

/** A class to read occurrences from a spreadsheet.
 * <ul>
 * <li>Format 1 has a title row followed by data rows. Recognised titles<br>
 * depth -- depth of sample, e.g. "DEPTH (M)", "TOP DEPTH", "BASE DEPTH".
 * "(ft)" in the title sets the units to feet.<br>
 * type -- sample type ("SAMPLE TYPE" or "TYPE")<br>
 * genus -- genus<br>
 * species -- species<br>
 * taxon -- taxon name ("TAXON NAME" or "TAXON")<br>
 * counts -- number counted ("COUNTS" or "MEDIUM")</li>
 * <li>Format 2 has no title row
 * <ul>
 * <li>a row with only the first column filled holds the sample depth</li>
 * <li>a row with two columns holds the taxon name and the counts
 * of an occurrence in the preceding sample</li>
 *  </ul>
 * </li>
 * </ul>
 */

public class SampleOccReaderXLS {
    
    List nonInserts;
    int donorSampleID;
    Set<Integer> dataTypes;
    
    /**
     * Column indexes from the title row; -1 means the title was not found, which never equals a
     * cell index, so that value keeps its default.
     */
    int topDepthColumn = -1;
    int baseDepthColumn = -1;
    int sampleTypeColumn = -1;
    int genusColumn = -1;
    int speciesColumn = -1;
    int countsColumn = -1;
    int taxonColumn = -1;
    
    /** Units of depth (M or F) */
    char units = 'M';
    
    /** Next specID to be used by a new taxon (provided that 
     * the name is not already in the database, in which case
     * it will have its own specID
     */
    int specID = 1;
    SBdb ws;
    /**
     * Only format 1 selects parseSheet; every other value selects parseSheet2.
     */
    final int COLUMN_REPEAT = 1;
    final int ROW_NAMES = 2;
    /** Default sample type, e.g. "CO" for core */
    final String defaultSampleType;
    
    /** Load samples, occurrences and samp_occ table entries from the data
     * in an Excel spreadsheet file. Creates a new well and stores the occurrences
     * and samples in the workspace
     * <ul>
     * <li>format: format - 1 (column_repeat) or otherwise row names</li>
     * <li>ws: Output workspace</li>
     * <li>file: Input spreadsheet to be read</li>
     * <li>dataTypes: returns a list of data type identifiers with data
     * stored in the new well</li>
     * <li>analyst: Analyst identifier (used in Well headers)</li>
     * <li>discID: Discipline identifier (used in Well headers)</li>
     * <li>units: units of depth (M or F)</li>
     * <li>defaultSampleType: Default sample type, 2 character code (e.g. "CO")</li></ul>
     */
    public SampleOccReaderXLS(int format, SBdb ws, File file, Set<Integer> dataTypes, Userdef analyst, char discID, char units,String defaultSampleType)
    throws SBException, FileNotFoundException,IOException,SQLException, InvalidFormatException, SampleInsertException,SBPermissionException {
        
        this.nonInserts = new LinkedList();
        
        this.donorSampleID = 1;
        this.dataTypes = dataTypes;
        this.ws = ws;
        this.units = units;
        this.defaultSampleType = defaultSampleType;
        Workbook wb = WorkbookFactory.create(file);
        try {
        // The caller's set is emptied, then filled with the data type identifiers found while
        // parsing.
        dataTypes.clear();
        
        // Although workbooks may have several spreadsheets (Sheets),
        // this loader only takes the first sheet in the file.
        Sheet sheet = wb.getSheetAt(0);

        System.out.println("processing sheet: " + wb.getSheetName(0) + "\n");
        if (format == COLUMN_REPEAT)
            parseSheet(sheet, analyst, discID);
        else
            parseSheet2(sheet, analyst, discID);
        } finally {
            wb.close();
        }
    }
    
    /** Parse an Excel worksheet using the COLUMN_REPEAT format
     * 
     * @param sheet  Excel worksheet object
     */
    final void parseSheet(Sheet sheet, Userdef analyst, char discID) throws SBException, SQLException {
        double lastDepth = 0.0;
        String lastType = null;
        Sample sample = null;
        boolean parsedTitles = false;
        Smpdtl smpdtl = null;
        WsWell well = null;
        // Create a new well for sample data
        addDataType(1);
        if (well != null)
            well.updateStatus(dataTypes);
        
        // Each load creates a new well, named and coded from the sheet name, with the units given
        // to the constructor; a "(ft)" title found later changes this.units but not the header
        // already set.
        well = ws.addWellToWorkspace(0, null);
        well.loadInterps();
        // Set its name from the sheet name
        System.out.println("Setting well name as: " + sheet.getSheetName());
        well.getHeader().setWellName(sheet.getSheetName());
        well.getHeader().setWellCode(Well.makeCode(sheet.getSheetName()));
        well.getHeader().setWellUnits(this.units);
        AnalystHeader analyHdr = well.getAnalystHeader(analyst.getAbr(), discID, 1, true);

        // Work through all the occurrence data
        for (int nRow = 0; nRow <= sheet.getLastRowNum(); nRow++) {
            // Rows absent from the sheet come back as null and are skipped; rows before the first
            // recognised title row are only scanned for titles.
            Row row = sheet.getRow(nRow);
            if (row != null) {
                if (!parsedTitles) {
                    parsedTitles = parseTitles(row);
                } else {
                    /* Data will be stored by depth/type. All consecutive records of
                     * the same depth and type will be written as a single stratigraphic
                     * horizon to the Smpdtl object.
                     * <p>
                     * When depth and type change, decide what objects need to be
                     * created in addition to Smpdtl. Create Sample. */
                    Double topDepth = null;
                    Double baseDepth = null;
                    // Default sample type is the one given to the constructor
                    String type = this.defaultSampleType;
                    String genus = null;
                    String species = null;
                    String taxon = null;
                    int counts = 0;
                    
                    // getLastCellNum is one past the last cell, so the final index returns null
                    // and is skipped.
                    for (short i = 0; i <= row.getLastCellNum(); i++) {
                        Cell cell = row.getCell(i);
                        if (cell != null && cell.getCellType() != Cell.CELL_TYPE_BLANK) {
                            if (i == this.baseDepthColumn) {
                                switch (cell.getCellType()) {
                                    case Cell.CELL_TYPE_NUMERIC:
                                    case Cell.CELL_TYPE_FORMULA:
                                        baseDepth = cell.getNumericCellValue();
                                        break;
                                    case Cell.CELL_TYPE_STRING:
                                        // A non-numeric depth string throws NumberFormatException
                                        // here, before the per-row try below, so it ends the whole
                                        // parse.
                                        baseDepth = new Double(cell.getStringCellValue());
                                        break;
                                }
                            } else if (i == this.topDepthColumn) {
                                switch (cell.getCellType()) {
                                    case Cell.CELL_TYPE_NUMERIC:
                                    case Cell.CELL_TYPE_FORMULA:
                                        topDepth = cell.getNumericCellValue();
                                        break;
                                    case Cell.CELL_TYPE_STRING:
                                        topDepth = new Double(cell.getStringCellValue());
                                        break;
                                }
                            } else if (i == this.sampleTypeColumn) {
                                type = cell.getStringCellValue();
                            } else if (i == this.genusColumn) {
                                genus = cell.getStringCellValue();
                            } else if (i == this.speciesColumn) {
                                species = cell.getStringCellValue();
                            } else if (i == this.taxonColumn) {
                                taxon = cell.getStringCellValue();
                            } else if (i == this.countsColumn) {
                                switch (cell.getCellType()) {
                                    case Cell.CELL_TYPE_NUMERIC:
                                    case Cell.CELL_TYPE_FORMULA:
                                        // The cast truncates, e.g. 3.7 counts as 3.
                                        counts = (int) cell.getNumericCellValue();
                                        break;
                                    case Cell.CELL_TYPE_STRING:
                                        counts = new Integer(cell.getStringCellValue());
                                        break;
                                }
                            }
                        }
                    }
                    // Depth threshold of 0.0029 (float precision)
                    if (Math.max((baseDepth == null ? 0.0 : baseDepth),
                            (topDepth == null ? 0.0 : topDepth)) < 0.0029f) {
                        // Invalid depth
                    } else {
                        // Rows where neither depth reaches 0.0029 have been dropped without a
                        // message.
                        try {
                            // Depths are converted to metres before the comparison, so lastDepth
                            // is held in metres.
                            if (this.units == 'F') {
                                if (topDepth != null) {
                                    topDepth = DepthUtils.convToM(topDepth, this.units);
                                }
                                if (baseDepth != null) {
                                    baseDepth = DepthUtils.convToM(baseDepth, this.units);
                                }
                            }
                            // Create a new sample if
                            // this is a) first sample or
                            // b) depth change is more than the permitted threshold or
                            // c) sample type changes
                            if (sample == null ||
                                    Math.abs(Math.max(baseDepth == null ? 0.0 : baseDepth,
                                    (topDepth == null ? 0.0 : topDepth)) - lastDepth) > 0.0029f ||
                                    !type.equals(lastType)) {
                                // A new sample starts only when the larger depth moves more than
                                // 0.0029 from the last sample's, or the type changes. E.g. last
                                // 100.000: 100.002 joins it, while 100.003 and 99.0 each start
                                // a new one.
                                sample = well.addSample(topDepth, baseDepth, type, null);
                                System.out.println("Sample: " + sample.toString() + " Added to well: " + well);
                                // Each new sample gets one Smpdtl; the following occurrences of
                                // that sample go into it.
                                smpdtl = new Smpdtl(this.ws, sample, analyHdr, "", null, null, 0, 0, 0, 0f, 0f, 0f, 0f, new Audit(), Smpdtl.AnalysisType.ANALYSED);
                                sample.insert(smpdtl);
                                lastDepth = Math.max((baseDepth == null ? 0.0 : baseDepth), (topDepth == null ? 0.0 : topDepth));
                                lastType = type;
                            }
                            /* Once a sample/smpdtl has been
                             * created, create a TaxonOcc
                             * */
                            
                            if (smpdtl == null) {
                                throw new SBException("Failed to parse smpdtl");
                            }
                            // The taxon column wins; otherwise the name is genus and species
                            // joined by a space.
                            Taxon taxonRef = ws.getTaxon((taxon != null ? taxon : genus + " " + species),
                                    this.specID, true);
                            // The returned specID equals the offered one when the taxon took that
                            // number, so the counter moves on; an existing taxon keeps its own
                            // specID and the counter stays.
                            if (taxonRef.getSpecID() == this.specID) {
                                this.specID++;
                            }
                            TaxonOcc.Builder builder
                                    = new TaxonOcc.Builder(ws, taxonRef, false, false, 0);
                            builder = builder.count(counts);
                            
                            try {
                                smpdtl.insertOccurrence(builder, well.getWellID(), false);
                            } catch (SBException ex) {
                                // This rethrow, like the exception above, is caught by the handler
                                // below, so it only adds the sample to the printed message.
                                throw new SBException(ex.getMessage() + " in Sample: " + sample.toString());
                            }
                            sample.status = MergeStatus.merge(sample.status, smpdtl.status);
                            addDataType(1);     // One introduced new sample
                            addDataType(SBdb.did2dtype(smpdtl.getDiscID()));
                            
                        } catch (Exception ex) {
                            // Any failure in a row is printed and the row skipped; parsing goes on
                            // with the next row.
                            System.out.println("Exception ading sample: "
                                    + topDepth + ","
                                    + baseDepth + ","
                                    + type + " to Well:" + well);
                            ex.printStackTrace();
                        }
                    }
                } // Parsing data rows (i.e. skip title row)
            } // Row not null
        } // For each row
        // Status is updated once, with all data types collected.
        if (well != null)
            well.updateStatus(dataTypes);
    }
    
    /** Parse an Excel worksheet using the ROW_NAMES format
    * @param  sheet  Excel worksheet object
    */
    final void parseSheet2(Sheet sheet, Userdef analyst, char discID) throws SBException, SQLException, SampleInsertException, SBPermissionException {
        
        Sample sample = null;
        Smpdtl smpdtl = null;
        WsWell well = null;
        
        // Create a new well for sample data
        addDataType(1);
        if (well != null)
            well.updateStatus(dataTypes);
        
        well = ws.addWellToWorkspace(0, null);
        well.loadInterps();
        // Set its name from the sheet name
        System.out.println("Setting well name as: " + sheet.getSheetName());
        well.getHeader().setWellName(sheet.getSheetName());
        well.getHeader().setWellCode(Well.makeCode(sheet.getSheetName()));
        well.getHeader().setWellUnits(this.units);
        AnalystHeader analyHdr = well.getAnalystHeader(analyst.getAbr(), discID, 1, true);
        
        // Work through all the occurrence data
        for (int nRow = 0; nRow <= sheet.getLastRowNum(); nRow++) {
            Row row = sheet.getRow(nRow);
            if (row != null) {
                /* Find the last cell in the row
                 * getLastCellNum() finds the column AFTER the last data cell */
                int noCols;
                // Walks back from getLastCellNum over trailing blank cells, stopping at 1, so
                // noCols counts columns up to the last non-blank one. An empty row gives -1 and
                // the loop does not run.
                for (noCols = row.getLastCellNum(); noCols > 1; noCols--) {
                    Cell cell = row.getCell(noCols - 1);
                    // Ignore blank cells
                    if (!cellIsBlank(cell))
                        break;
                }
                Cell cell = row.getCell(0);
                // One filled column is a depth row, two are a taxon and count, more are ignored.
                if (cell != null && cell.getCellType() != Cell.CELL_TYPE_BLANK) {
                    switch (noCols) {
                        case 1: {  // Creating new sample
                            switch (cell.getCellType()) {
                                case Cell.CELL_TYPE_NUMERIC:
                                case Cell.CELL_TYPE_FORMULA: {
                                    Double depth = cell.getNumericCellValue();
                                    if (this.units == 'F') {
                                        depth = DepthUtils.convToM(depth,this.units);
                                    }
                                    // Numeric depths get the default sample type; depth strings
                                    // are parsed by Sample.parseDepthString and also get it.
                                    sample = well.addSample(depth.doubleValue(), SampleType.getType(this.defaultSampleType), (String) null);
                                    break;
                                }
                                case Cell.CELL_TYPE_STRING: {
                                    Sample.Builder sampleBuilder = Sample.parseDepthString(cell.getStringCellValue(), this.units, true, false);
                                    sampleBuilder.type(SampleType.getType(this.defaultSampleType));
                                    sample = well.addSample(sampleBuilder, 0, null);
                                    break;
                                }
                            }
                            System.out.println("Sample: " + sample.toString() + " Added to well: " + well);
                            smpdtl = new Smpdtl(this.ws, sample, analyHdr, "", null, null, 0, 0, 0, 0f, 0f, 0f, 0f, new Audit(), Smpdtl.AnalysisType.ANALYSED);
                            sample.insert(smpdtl);
                            break;
                        }
                        // Relies on a preceding depth row: before the first one, smpdtl and sample
                        // are null.
                        case 2: { // Adding an occurrence
                            int counts = 0;
                            // The taxon is looked up, and possibly created, even when the count
                            // turns out to be zero.
                            Taxon taxonRef = ws.getTaxon(cell.getStringCellValue(),
                                    this.specID, true);
                            if (taxonRef.getSpecID() == this.specID) {
                                this.specID++;
                            }
                            TaxonOcc.Builder builder
                                    = new TaxonOcc.Builder(ws, taxonRef, false, false, 0);
                            // Get counts in next cell
                            cell = row.getCell(1);
                            // noCols is 2 here, so column 1 is non-blank and getCell(1) is not
                            // null.
                            switch (cell.getCellType()) {
                                case Cell.CELL_TYPE_NUMERIC:
                                case Cell.CELL_TYPE_FORMULA:
                                    counts = (int) cell.getNumericCellValue();
                                    break;
                                case Cell.CELL_TYPE_STRING:
                                    String countString = cell.getStringCellValue().trim();
                                    if (!countString.isEmpty())
                                        counts = Integer.parseInt(countString);
                                    break;
                            }
                            // Zero or negative counts insert no occurrence.
                            if (counts > 0) {
                                builder = builder.count(counts);

                                try {
                                    // Unlike parseSheet, nothing here catches per row: any
                                    // exception ends the whole load.
                                    smpdtl.insertOccurrence(builder, well.getWellID(), false);
                                } catch (SBException ex) {
                                    throw new SBException(ex.getMessage() + " in Sample: " + sample.toString());
                                }
                                sample.status = MergeStatus.merge(sample.status, smpdtl.status);
                                addDataType(1);     // One introduced new sample
                                addDataType(SBdb.did2dtype(smpdtl.getDiscID()));
                            }
                            break;
                        }
                        default: {
                            // Rows with more columns are ignored
                        }
                    } // noCols switch
                } // First cell not blank
                // Status is refreshed after every non-null row, not only at the end.
                if (well != null)
                    well.updateStatus(dataTypes);
            } // Row not null
        } // For each row
    }
    
    /**
     * Null cells, blank cells and whitespace-only strings count as blank; numbers and formulas
     * never do.
     */
    boolean cellIsBlank(Cell cell) {
        if (cell == null)
            return true;
        switch (cell.getCellType()) {
            case Cell.CELL_TYPE_STRING:
                // Is empty string
                if (cell.getStringCellValue().trim().isEmpty())
                    return true;
                else
                    return false;
            case Cell.CELL_TYPE_BLANK:
                return true;
            default:
                return false;
        }
    }
    
    void addDataType(int dType) {
        if (!dataTypes.contains(new Integer(dType)))
            dataTypes.add(new Integer(dType));
    }
    
    /** Parse a line of titles
     *
     * @param row Excel row object
     * @return true if a title row is recognised (may contain more than one)
     */
    boolean parseTitles(Row row) {
        
        // A row counts as a title row only if it holds a depth title; other titles are still
        // recorded, so a later row can set them again.
        boolean isTitleRow = false;
        for (short i = 0; i <= row.getLastCellNum(); i++) {
            Cell cell = row.getCell(i);
            if (cell != null && cell.getCellType() == Cell.CELL_TYPE_STRING) {
                // A plain DEPTH title goes to the top or base column as ws.useSampleTops() says,
                // and a later one replaces it; TOP DEPTH and BASE DEPTH do not match it and keep
                // only their first column.
                String strg = cell.getStringCellValue();
                // Get the column for depth
                if (strg.toUpperCase().startsWith("DEPTH")) {
                    // Stores as a single depth
                    if (this.ws.useSampleTops())
                        this.topDepthColumn = i;
                    else
                        this.baseDepthColumn = i;
                    
                    isTitleRow = true;
                    // "(ft)" in any depth title switches the sheet to feet; nothing switches back
                    // to metres.
                    if (strg.toLowerCase().contains("(ft)"))
                        units = 'F';
                }
                if (strg.toUpperCase().startsWith("TOP DEPTH")
                        && this.topDepthColumn < 0) {
                    this.topDepthColumn = i;
                    isTitleRow = true;
                    if (strg.toLowerCase().contains("(ft)"))
                        units = 'F';
                }
                if (strg.toUpperCase().startsWith("BASE DEPTH")) {
                    if (this.baseDepthColumn < 0) {
                        this.baseDepthColumn = i;
                        isTitleRow = true;
                    if (strg.toLowerCase().contains("(ft)"))
                        units = 'F';
                    }
                } else if (strg.equalsIgnoreCase("SAMPLE TYPE")
                        || strg.equalsIgnoreCase("TYPE")) {
                    // The first type column is kept; genus, species, counts and taxon keep the
                    // last matching column, and COUNTS and MEDIUM share one.
                    if (this.sampleTypeColumn < 0)
                        this.sampleTypeColumn = i;
                } else if (strg.equalsIgnoreCase("GENUS")) {
                    this.genusColumn = i;
                } else if (strg.equalsIgnoreCase("SPECIES")) {
                    this.speciesColumn = i;
                } else if (strg.equalsIgnoreCase("COUNTS")) {
                    this.countsColumn = i;
                } else if (strg.equalsIgnoreCase("MEDIUM")) {
                    this.countsColumn = i;
                } else if (strg.toUpperCase().equalsIgnoreCase("TAXON NAME")
                        || strg.equalsIgnoreCase("TAXON")) {
                    this.taxonColumn = i;
                }
            }
        }
        return isTitleRow;
    }

    
}
