/*
 * Reads the first sheet of an Excel workbook with Apache POI and adds its rows to a workspace
 * database as wells and samples. The constructor opens the file, clears the caller's data-type set
 * and passes the sheet to parseSheet. parseSheet calls parseTitles on each row until one holds a
 * depth title, then treats every later row as a sample. Column indexes and the depth unit are
 * instance fields set by parseTitles and read by parseSheet, so the title row must come before the
 * data. Each well's status is updated from the shared data-type set when the next well starts and
 * after the last row.
 */
package model2_1;

import java.io.File;
import java.io.FileInputStream;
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

/**
 * This class can directly read an Excel spreadsheet containing sample data
 */
public class SampleReaderXLS {

	/**
	 * Each column index stays -1 until its title is found. Because the cell index is never
	 * negative, a column without a title never matches.
	 */
	int topDepthColumn = -1;
	int baseDepthColumn = -1;
	int sampleTypeColumn = -1;
	int sampleLabelColumn = -1;
	int ageColumn = -1;
	int ageErrorPlusColumn = -1;
	int ageErrorMinusColumn = -1;
	int ratioColumn = -1;
	/**
	 * Column 0 is always read as the well name, whether or not it has a title.
	 */
	int wellColumn = 0;

	/**
	 * Set to 'F' by parseTitles when any depth title contains "(ft)". Every depth is passed
	 * through DepthUtils.convToM with this code.
	 */
	char units = 'M'; // default to meters
	SBdb ws;

	/**
	 * @param ws - workspace database the wells and samples are added to
	 * @param fileName - name of the excel spreadsheet
	 * @param dataTypes - set of data types, generated from parsing, when finished
	 * @throws SBException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws SQLException
	 * @throws InvalidFormatException
	 */
	public SampleReaderXLS(SBdb ws, File fileName, Set<Integer> dataTypes) throws SBException, FileNotFoundException, IOException, SQLException, InvalidFormatException {

		// The caller's set is kept by reference, so the data types collected during parsing are
		// visible to the caller after construction.
		this.dataTypes = dataTypes;
		this.ws = ws;

		// The finally block closes the stream even if workbook creation or parsing throws. An
		// error while closing is only printed.
		FileInputStream file = new FileInputStream(fileName);

		try {
			Workbook wb = WorkbookFactory.create(file); // create a new Excel spreadsheet from a file

			// Cleared only after the workbook opens, so if the file cannot be read the caller's
			// set is left unchanged.
			dataTypes.clear();

			Sheet sheet = wb.getSheetAt(0);
			System.out.println("processing sheet: " + wb.getSheetName(0) + "\n");

			parseSheet(sheet);
		} finally {
			try {
				file.close();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/*
	 * This method parses a sheet in the Excel spreadsheet
	 */
	final void parseSheet(Sheet sheet) throws SBException, SQLException {

		Row row;
		Cell cell;

		boolean parsedTitles = false;

		WsWell well = null;

		Sample.Builder sampleBuilder;

		Double age = null;
		Double ratio = null;
		Float ageErrorPlus = null;
		Float ageErrorMinus = null;

		// Sample ids are numbered per well and restart at 1 whenever a new well begins.
		int sampID = 1;
		String type = "CO";
		String wellName = null;
		String label = null;

		for (int nRow = 0; nRow <= sheet.getLastRowNum(); nRow++) {

			row = sheet.getRow(nRow);

			if (row == null) {
				continue;
			}

			if (!parsedTitles) {
				// A row that has titles such as "Label" but no depth title still records those
				// columns, yet returns false, so the next row is also read as titles.
				parsedTitles = parseTitles(row);
			} else {
				sampleBuilder = new Sample.Builder();

				// Reset on every row so that values from the previous row never carry over into a
				// row whose cells are blank.
				age = null;
				ratio = null;
				ageErrorPlus = null;
				ageErrorMinus = null;
				type = "CO";
				wellName = null;
				label = null;

				// getLastCellNum is one past the last cell index, so the final pass gets no cell
				// and the null check skips it.
				for (short i = 0; i <= row.getLastCellNum(); i++) {

					cell = row.getCell(i);

					if (cell == null || cell.getCellType() == Cell.CELL_TYPE_BLANK) {
						continue; // skip missing and blank cells
					}

					if (i == wellColumn) {
						wellName = cell.getStringCellValue();
					} else if (i == topDepthColumn) {
						switch (cell.getCellType()) {
							case Cell.CELL_TYPE_BLANK:
								break;
							case Cell.CELL_TYPE_NUMERIC:
							case Cell.CELL_TYPE_FORMULA:
								sampleBuilder.topDepth(DepthUtils.convToM(cell.getNumericCellValue(), units));
								break;
							case Cell.CELL_TYPE_STRING:
								// A value containing "-" is a depth range. parseDepthString
								// replaces the whole builder, so any depth already set from this
								// row is discarded.
								if (cell.getStringCellValue().trim().contains("-")) {
									sampleBuilder = Sample.parseDepthString(cell.getStringCellValue(), units, false, ws.useSampleTops());
								} else {
									// Text without a dash is parsed as a number. Non-numeric text
									// throws NumberFormatException, which is not caught here and
									// ends the parse.
									sampleBuilder.topDepth(DepthUtils.convToM(new Double(cell.getStringCellValue()), units));
								}
								break;
						}
					} else if (i == baseDepthColumn) {
						switch (cell.getCellType()) {
							case Cell.CELL_TYPE_BLANK:
								break;
							case Cell.CELL_TYPE_NUMERIC:
							case Cell.CELL_TYPE_FORMULA:
								sampleBuilder.baseDepth(DepthUtils.convToM(cell.getNumericCellValue(), units));
								break;
							case Cell.CELL_TYPE_STRING:
								if (cell.getStringCellValue().trim().contains("-")) {
									sampleBuilder = Sample.parseDepthString(cell.getStringCellValue(), units, false, ws.useSampleTops());
								} else {
									sampleBuilder.baseDepth(DepthUtils.convToM(new Double(cell.getStringCellValue()), units));
								}
								break;
						}
					} else if (i == sampleTypeColumn) {
						type = cell.getStringCellValue();
					} else if (i == sampleLabelColumn) {
						switch (cell.getCellType()) {
							case Cell.CELL_TYPE_BLANK:
								break;
							case Cell.CELL_TYPE_NUMERIC:
							case Cell.CELL_TYPE_FORMULA:
								// Numeric labels lose a trailing ".0": 12 becomes "12.0" and then
								// "12", while 12.5 stays "12.5".
								label = "" + cell.getNumericCellValue();
								if (label.endsWith(".0")) {
									label = label.substring(0, label.length() - 2);
								}
								break;
							case Cell.CELL_TYPE_STRING:
								label = cell.getStringCellValue();
								break;
						}
					} else if (i == ageColumn) {
						switch (cell.getCellType()) {
							case Cell.CELL_TYPE_BLANK:
								break;
							case Cell.CELL_TYPE_NUMERIC:
							case Cell.CELL_TYPE_FORMULA:
								age = cell.getNumericCellValue();
								break;
							case Cell.CELL_TYPE_STRING:
								age = new Double(cell.getStringCellValue());
								break;
						}
					} else if (i == ageErrorPlusColumn) {
						switch (cell.getCellType()) {
							case Cell.CELL_TYPE_BLANK:
								break;
							case Cell.CELL_TYPE_NUMERIC:
							case Cell.CELL_TYPE_FORMULA:
								ageErrorPlus = (float) cell.getNumericCellValue();
								break;
							case Cell.CELL_TYPE_STRING:
								ageErrorPlus = new Float(cell.getStringCellValue());
								break;
						}
					} else if (i == ageErrorMinusColumn) {
						switch (cell.getCellType()) {
							case Cell.CELL_TYPE_BLANK:
								break;
							case Cell.CELL_TYPE_NUMERIC:
							case Cell.CELL_TYPE_FORMULA:
								ageErrorMinus = (float) cell.getNumericCellValue();
								break;
							case Cell.CELL_TYPE_STRING:
								ageErrorMinus = new Float(cell.getStringCellValue());
								break;
						}
					} else if (i == ratioColumn) {
						switch (cell.getCellType()) {
							case Cell.CELL_TYPE_BLANK:
								break;
							case Cell.CELL_TYPE_NUMERIC:
							case Cell.CELL_TYPE_FORMULA:
								ratio = cell.getNumericCellValue();
								break;
							case Cell.CELL_TYPE_STRING:
								ratio = new Double(cell.getStringCellValue());
								break;
						}
					}
				}

				// Rows before the first well name belong to no well and are skipped.
				if (well == null && wellName == null) {
					continue;
				}

				// A new well starts on the first named row, or when the well name changes (ignoring
				// case). Rows with a blank well cell stay in the current well.
				if (well == null || (wellName != null && !well.getWellName().equalsIgnoreCase(wellName))) {

					// Data type 1 is recorded each time a well is started.
					addDataType(1);

					if (well != null) {
						// The set is never cleared between wells, so each status update sees every
						// type added so far in the sheet.
						well.updateStatus(dataTypes);
					}

					// The earlier check guarantees that wellName is non-null here: either a well
					// already exists and the name changed, or this is the first named row.
					well = ws.addWellToWorkspace(0, null);
					System.out.println("Setting well name as: " + wellName);

					well.getHeader().setWellName(wellName);
					well.getHeader().setWellCode(Well.makeCode(wellName));
					well.getHeader().setWellUnits(units);
					well.loadInterps();

					sampID = 1;

				}

				// A failure while building or adding one sample is printed and that row is
				// skipped. Because sampID++ is evaluated before addSample runs, a failing add
				// still uses up an id.
				try {
					sampleBuilder.type(SampleType.parseType(type)).label(label);
					sampleBuilder.getDepth(ws.useSampleTops());

					Sample sample = well.addSample(sampleBuilder, sampID++, null);
					// The age is set only when the age cell had a value. The plus error, minus
					// error and ratio can still be null. Data type 29 marks that at least one
					// sample has an age.
					if (age != null) {
						sample.setAge(0, age, null, ageErrorPlus, ageErrorMinus, ratio,
								0);
						System.out.println("Setting age for sample: " + sample + " to: " + sample.getAge(0));
						addDataType(29);
					}

					System.out.println("Sample: " + sample.toString() + " Added to well: " + well);
				} catch (Exception ex) {
					System.out.println("Exception ading sample: " + type + " to Well:" + well);
					ex.printStackTrace();
				}
			}
		}

		// The last well has no following well to trigger its update, so its status is updated
		// here.
		if (well != null) {
			well.updateStatus(dataTypes);
		}
	}

	void addDataType(int dType) {

		// Each type is added once; repeated calls leave the set unchanged.
		if (!dataTypes.contains(new Integer(dType))) {
			dataTypes.add(new Integer(dType));
		}
	}

	/*
	 * This method finds the column positions from the titles of the columns.
	 * A title beginning with "depth" sets the top or base depth column, depending on whether sample tops are used;
	 * "top depth" and "base depth" titles are only taken if that column is not set yet.
	 * Returns true if the row contains a depth title.
	 */
	boolean parseTitles(Row row) {

		Cell cell;
		String strg;

		boolean isTitleRow = false;

		for (short i = 0; i <= row.getLastCellNum(); i++) {

			cell = row.getCell(i);

			if (cell == null || cell.getCellType() != Cell.CELL_TYPE_STRING) {
				continue;
			}

			strg = cell.getStringCellValue();

			// A bare "Depth" title always overwrites the top or base column, depending on
			// useSampleTops. Example: with sample tops on, "Depth (ft)" in column 2 sets
			// topDepthColumn to 2 and units to 'F'.
			if (strg.toUpperCase().startsWith("DEPTH")) {
				if (ws.useSampleTops()) {
					topDepthColumn = i;
				} else {
					baseDepthColumn = i;
				}

				isTitleRow = true;
				// Once switched to 'F' the unit never returns to 'M', and it applies to every
				// depth column.
				if (strg.toLowerCase().contains("(ft)")) {
					units = 'F';
				}
			}

			// "Top Depth" and "Base Depth" fill their column only if it is still unset, so an
			// earlier bare "Depth" title takes precedence.
			if (strg.toUpperCase().startsWith("TOP DEPTH") && topDepthColumn < 0) {
				topDepthColumn = i;
				isTitleRow = true;
				if (strg.toLowerCase().contains("(ft)")) {
					units = 'F';
				}
			}

			if (strg.toUpperCase().startsWith("BASE DEPTH") && baseDepthColumn < 0) {
				baseDepthColumn = i;
				isTitleRow = true;
				if (strg.toLowerCase().contains("(ft)")) {
					units = 'F';
				}
			}

			// Case is ignored in every title below. Only the label title is matched by prefix; the
			// others must match exactly. In each case the first matching column wins.
			if (strg.toUpperCase().startsWith("LABEL")) {
				if (sampleLabelColumn < 0) {
					sampleLabelColumn = i;
				}
			} else if (strg.equalsIgnoreCase("SAMPLE TYPE") || strg.equalsIgnoreCase("TYPE")) {
				if (sampleTypeColumn < 0) {
					sampleTypeColumn = i;
				}
			} else if (strg.toUpperCase().equals("AGE")) {
				if (ageColumn < 0) {
					ageColumn = i;
				}
			} else if (strg.toUpperCase().equals("AGE ERROR PLUS")) {
				if (ageErrorPlusColumn < 0) {
					ageErrorPlusColumn = i;
				}
			} else if (strg.toUpperCase().equals("AGE ERROR MINUS")) {
				if (ageErrorMinusColumn < 0) {
					ageErrorMinusColumn = i;
				}
			} else if (strg.toUpperCase().equals("RATIO")) {
				if (ratioColumn < 0) {
					ratioColumn = i;
				}
			}
		}

		return isTitleRow;
	}

	int donorSampleID = 1;

	/**
	 * The caller owns this set. addDataType fills it, and each well's updateStatus reads it.
	 */
	Set<Integer> dataTypes;

	List nonInserts = new LinkedList();
}
