/*
 * Runs each file reader on small files written into the temporary folder: a checklist in two data
 * layouts, a line-tagged text file, and spreadsheets of samples, occurrences, zones, events and a
 * sequence scheme. Every reader writes into ws, a workspace SBdb built from the logged-in db
 * before each test. The assertions read back the wells, samples and occurrences the reader created
 * through the workspace's well iterator. dataTypes collects what a reader records as imported, and
 * db is closed after each test.
 */
package model2_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import model2_1.api.Discipline;
import util.SBException;

/**
 * The readers that import a file into a workspace, made as the program makes one from the
 * logged-in database.
 */
class ImportTest {

    @TempDir
    Path dir;

    SBdb db;
    SBdb ws;
    /**
     * Readers add to this set the data types they imported, and some tests check it for the
     * expected entry.
     */
    Set<Integer> dataTypes = new HashSet<>();
    /**
     * The user's discipline as the one-character code that the checklist and text readers take.
     */
    char disc;

    @BeforeEach
    void open() throws Exception {
        db = TestDb.login(TestDb.create(dir));
        // The workspace is made from the logged-in db, as the program makes one, and each reader
        // is handed ws rather than db.
        ws = new SBdb(db);
        disc = Discipline.getChar(db.getUser().getDiscipline());
    }

    @AfterEach
    void close() throws Exception {
        db.close();
    }

    private List<Well> wells() {
        List<Well> list = new ArrayList<>();
        for (Iterator<Well> it = ws.getWellIterator(); it.hasNext();) {
            list.add(it.next());
        }
        return list;
    }

    /**
     * Occurrences of the sample's first analysis, in the order the reader added them.
     */
    private static List<TaxonOcc> occs(Sample sample) {
        return sample.getAnalyses().get(0).getOccurUnsorted();
    }

    /**
     * Writes each argument as one line, so empty strings become the empty lines that the
     * positional file layouts below depend on.
     */
    private File write(String name, String... lines) throws Exception {
        Path file = dir.resolve(name);
        Files.write(file, List.of(lines));
        return file.toFile();
    }

    /**
     * Builds one sheet in which numbers become numeric cells, strings become text cells and null
     * leaves the cell absent, so a row may be shorter than the header. The workbook is written to
     * the file and closed before the file is returned for a reader to open.
     */
    private File xls(String name, Workbook wb, String sheetName, Object[]... rows) throws Exception {
        Sheet sheet = wb.createSheet(sheetName);
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++) {
                Object v = rows[r][c];
                if (v instanceof Number) {
                    row.createCell(c).setCellValue(((Number) v).doubleValue());
                } else if (v != null) {
                    row.createCell(c).setCellValue((String) v);
                }
            }
        }
        File file = dir.resolve(name).toFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        }
        wb.close();
        return file;
    }

    @Test
    void checklistIsImported() throws Exception {
        String pad = "                         "; // the 25 columns before the abundances
        // The .DAT file shares the checklist's base name and holds one line per sample. The first
        // line has two abundance entries and the second has one, matching the occurrence counts
        // asserted below.
        write("alpha.DAT", pad + "  3  R", pad + "  1   ");
        // Keyed header lines give the well name, abundance column width and the species and sample
        // counts. The species names and sample depths follow the backslash and '----' marker
        // lines, and the second depth line also carries the type code CO.
        File chk = write("alpha.chk",
                "REM checklist",
                "Data Set Name = Alpha 1",
                "Abund ColWidth = 2",
                "Species In Use = 2",
                "Samples In Use = 2",
                "", "", "", "", "",
                "\\", "", "",
                "Globigerina bulloides", "", "",
                "Orbulina universa", "", "",
                "----",
                "1000",
                "1010 CO core 1");
        // The reader does all its work in the constructor. The second sample comes back as CO from
        // its depth line instead of the SampleType.CU passed here.
        new ChecklistReader(ws, chk.getPath(), dataTypes, disc, 'M', db.getUser(),
                SampleType.CU, db.useSampleTops());

        List<Well> wells = wells();
        assertEquals(1, wells.size());
        assertEquals("Alpha 1", wells.get(0).getWellName());
        List<Sample> samples = wells.get(0).getSamples();
        assertEquals(2, samples.size());
        assertEquals(SampleType.CO, samples.get(1).getType());
        assertEquals(2, occs(samples.get(0)).size());
        assertEquals(1, occs(samples.get(1)).size());
        // The reader records the data type that did2dtype maps the discipline to.
        assertTrue(dataTypes.contains(SBdb.did2dtype(disc)));
    }

    @Test
    void oldChecklistReadsDnnAndCompanionFiles() throws Exception {
        // With no .DAT file the reader takes the .D00 file and companions of the same base name:
        // .ABF abundance codes, .SPC category mnemonics and .SAC comments.
        write("old.ABF", "1", "Rare", "R", "", "", "1", "1");
        write("old.SPC", "PF", "");
        // The comment line is fixed-width: 26 blank columns, then the comment padded to 57, then a
        // note. The second line is blank to the same 83 columns and adds nothing, so one comment
        // results.
        String comment = String.format("%-26s%-57s%s", "", "barren top", "data note");
        write("old.SAC", comment, String.format("%83s", ""));
        // Values sit on fixed line positions. The R and the 1 come back as the first sample's
        // sub-abundance and the second sample's medium count.
        write("old.D00", "2", "", "", "", "", "", "", "", "", "", "",
                "", "R", "", "", "", "", "", "", "", "",
                "", "", "1", "", "", "", "", "", "", "");
        // This header has no 'name = value' keys. The well name and the counts are bare values in
        // fixed positions.
        File chk = write("old.chk", "Old 1", "", "", "2", "2",
                "\\", "", "",
                "Globigerina bulloides", "", "",
                "Orbulina universa", "", "",
                "----",
                "1000",
                "1010");
        new ChecklistReader(ws, chk.getPath(), dataTypes, disc, 'M', db.getUser(),
                SampleType.CU, db.useSampleTops());

        Well well = wells().get(0);
        assertEquals("Old 1", well.getWellName());
        List<Sample> samples = well.getSamples();
        assertEquals("R", occs(samples.get(0)).get(0).getSubAbund());
        assertEquals(1, occs(samples.get(1)).get(0).getMedium());
        assertEquals(1, well.getInterp(0).getComments().size());
        assertEquals("PF", occs(samples.get(0)).get(0).getTaxon().getGenus().getCategory().getMnem());
    }

    @Test
    void checklistWithBothDataFormatsAddsNoWell() throws Exception {
        // Both a .DAT and a .D00 file sit beside the checklist, so the reader throws before adding
        // any well and ws stays empty.
        write("both.DAT", "");
        write("both.D00", "");
        File chk = write("both.chk", "REM checklist");
        SBException e = assertThrows(SBException.class, () -> new ChecklistReader(ws, chk.getPath(), dataTypes,
                disc, 'M', db.getUser(), SampleType.CU, db.useSampleTops()));
        assertTrue(e.getMessage().startsWith("Data files in both formats"));
        assertTrue(wells().isEmpty());
    }

    @Test
    void geoSciFileIsImported() throws Exception {
        // A lines define abundance codes, and F lines define the species; the second name is split
        // over two lines at '='. The W line gives the well name and, after '|', its units, and
        // each D line starts a sample. The E line under the first depth yields occurrences whose
        // first has sub-abundance C and whose second is marked questionable.
        File file = write("beta.txt",
                "* 2",
                "A R 1 Rare",
                "A C 2 Common",
                "F 1 x Globigerina bulloides",
                "F 2 x Orbulina =",
                "universa",
                "W 1 Beta 1| ft",
                "D 1000",
                "E 1 2 2 0",
                "D 1100",
                "E 1 1");
        // A failed read shows a dialog and returns: the time limit keeps it from blocking the run.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> new GeoSciReader(ws, file.getPath(), dataTypes,
                disc, 'M', db.getUser(), db.useSampleTops()));

        List<Well> wells = wells();
        assertEquals(1, wells.size());
        Well well = wells.get(0);
        assertEquals("Beta 1", well.getWellName());
        // 'ft' after the bar becomes the unit code F.
        assertEquals('F', well.getHeader().getWellUnits());
        List<Sample> samples = well.getSamples();
        assertEquals(2, samples.size());
        List<TaxonOcc> occs = occs(samples.get(0));
        assertEquals("C", occs.get(0).getSubAbund());
        assertTrue(occs.get(1).getQuestionable());
    }

    @Test
    void geoSciUnitsAreReadForEachWell() throws Exception {
        // Each W line carries its own units, so the second well is read in metres although the
        // first was in feet.
        File file = write("units.txt",
                "* 1",
                "A R 1 Rare",
                "W 1 Feet 1| ft",
                "D 1000",
                "W 2 Metres 1| m",
                "D 1000");
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> new GeoSciReader(ws, file.getPath(), dataTypes,
                disc, 'M', db.getUser(), db.useSampleTops()));

        Well well = wells().stream().filter(w -> w.getWellName().equals("Metres 1")).findFirst().get();
        assertEquals('M', well.getHeader().getWellUnits());
        // In a metre well the depth 1000 is kept as written.
        assertEquals(1000.0, well.getSamples().get(0).getDepth(), 1e-6);
    }

    @Test
    void samplesAndAgesAreImportedFromXlsx() throws Exception {
        // The 'Depth (ft)' header makes depths convert to metres: 1000 × 0.3048 = 304.8. The third
        // row's blank well cell keeps its sample in Gamma 1, with the number 7 as its label and no
        // age.
        File file = xls("samples.xlsx", new XSSFWorkbook(), "Sheet1",
                new Object[] {"Well", "Depth (ft)", "Type", "Label", "Age"},
                new Object[] {"Gamma 1", 1000, "SW", "a", 12.5},
                new Object[] {null, 1100, "CO", 7},
                new Object[] {"Gamma 2", 500, "CU"});
        // The reader works in its constructor and records data type 29, which is checked below.
        new SampleReaderXLS(ws, file, dataTypes);

        List<Well> wells = wells();
        assertEquals(2, wells.size());
        List<Sample> samples = wells.get(0).getSamples();
        assertEquals(2, samples.size());
        assertEquals(304.8, samples.get(0).getDepth(), 1e-6);
        assertEquals(12.5, samples.get(0).getAge(0), 1e-9);
        // The second sample takes its type from its CO cell.
        assertEquals(SampleType.CO, samples.get(1).getType());
        assertTrue(dataTypes.contains(29));
    }

    @Test
    void occurrencesAreImportedInBothLayouts() throws Exception {
        // Column layout, one row per occurrence: the two rows at 1000 form one sample of two
        // occurrences, and the row at 1010 forms a second sample.
        File cols = xls("occ1.xls", new HSSFWorkbook(), "Delta 1",
                new Object[] {"Depth", "Genus", "Species", "Counts"},
                new Object[] {1000, "Globigerina", "bulloides", 3},
                new Object[] {1000, "Orbulina", "universa", 1},
                new Object[] {1010, "Globigerina", "bulloides", 5});
        // The first argument picks the layout: 1 here for columns, and 2 below for rows.
        new SampleOccReaderXLS(1, ws, cols, dataTypes, db.getUser(), disc, 'M', "CU");
        // Row layout: a row holding only a depth starts a sample, and the name/count rows under it
        // are its occurrences. Orbulina's zero count is not stored, leaving one occurrence at
        // 1000. '1010-1020' gives a sample with top depth 1010, and a count may be text, as '2'
        // is.
        File rows = xls("occ2.xls", new HSSFWorkbook(), "Delta 2",
                new Object[] {1000},
                new Object[] {"Globigerina bulloides", 3},
                new Object[] {"Orbulina universa", 0},
                new Object[] {"1010-1020"},
                new Object[] {"Orbulina universa", "2"});
        new SampleOccReaderXLS(2, ws, rows, dataTypes, db.getUser(), disc, 'M', "CU");

        List<Well> wells = wells();
        assertEquals(2, wells.size());
        List<Sample> samples = wells.get(0).getSamples();
        assertEquals(2, samples.size());
        assertEquals(2, occs(samples.get(0)).size());
        samples = wells.get(1).getSamples();
        assertEquals(2, samples.size());
        assertEquals(1, occs(samples.get(0)).size());
        assertEquals(1010.0, samples.get(1).getTopDepth(), 1e-6);
    }

    @Test
    void occurrencesAtAShallowerDepthStartANewSample() throws Exception {
        // Going from 1010 up to 1000 starts a second sample, so each sample holds one occurrence.
        File cols = xls("occ3.xls", new HSSFWorkbook(), "Echo 1",
                new Object[] {"Depth", "Genus", "Species", "Counts"},
                new Object[] {1010, "Globigerina", "bulloides", 5},
                new Object[] {1000, "Orbulina", "universa", 1});
        new SampleOccReaderXLS(1, ws, cols, dataTypes, db.getUser(), disc, 'M', "CU");

        List<Sample> samples = wells().get(0).getSamples();
        assertEquals(2, samples.size());
        assertEquals(1, occs(samples.get(0)).size());
        assertEquals(1, occs(samples.get(1)).size());
    }

    @Test
    void biofaciesZonesAreImported() throws Exception {
        // Each row gives top and base depths, each with a sample number. The three rows over
        // depths 1000 to 1300 yield three zones, including the row with no zone name, and four
        // sample depths: 1000, 1100, 1200 and 1300.
        File file = xls("bio.xls", new HSSFWorkbook(), "Sheet1",
                new Object[] {"Top", "No", "Base", "No", "Zone", "Subzone"},
                new Object[] {1000, 1, 1100, 2, "Z1", "Z1a"},
                new Object[] {1100, 2, 1200, 3},
                new Object[] {1200, 3, 1300, 4, "Z2"});
        new GenericReaderXLS(ws, file.getPath(), dataTypes);

        Well well = wells().get(0);
        // The reader adds a scheme of type 4, and its ID selects the well's zones in
        // interpretation 0.
        IGDScheme scheme = ws.getIGDSchemes(4).iterator().next();
        List<IGDIntervalZone> zones = well.getInterp(0).getIGDList(4, scheme.getID());
        assertEquals(3, zones.size());
        assertEquals(4, well.getSamples().size());
    }

    @Test
    void sequenceSchemeIsImported() throws Exception {
        // The file name without its extension becomes the scheme name. Three surfaces are kept:
        // S1's name gets its type appended as 'S1 MFS', S3 SB ends up of type SB despite the
        // unknown type cell, and S4 is not kept.
        File file = xls("North Sea.xls", new HSSFWorkbook(), "Sheet1",
                new Object[] {"Surface", "Type", "Age", "Magnitude"},
                new Object[] {"S1", "MFS", 10.5, "major"},
                new Object[] {"S2", "SB", "12", "minor"},
                new Object[] {"S3 SB", "nonsense"},
                new Object[] {"S4", "nonsense"});
        SequenceXLSReader.read(ws, file, true);

        IGDScheme scheme = ws.getIGDSchemes(10).iterator().next();
        assertEquals("North Sea", scheme.getName());
        List<Surface> surfaces = scheme.getSurfaces();
        assertEquals(3, surfaces.size());
        assertEquals("S3 SB", surfaces.get(0).getName()); // no age: first
        assertEquals(Surface.SurfaceType.SB, surfaces.get(0).getType());
        assertEquals("S1 MFS", surfaces.get(1).getName());
    }

    @Test
    void rowsBeforeTheFirstWellNameAreSkipped() throws Exception {
        // The first data row has no well name above it and is dropped, so only the Gamma 1 row
        // becomes a sample.
        File file = xls("samples.xlsx", new XSSFWorkbook(), "Sheet1",
                new Object[] {"Well", "Depth (ft)", "Type"},
                new Object[] {null, 900, "CO"},
                new Object[] {"Gamma 1", 1000, "SW"});
        new SampleReaderXLS(ws, file, dataTypes);

        List<Well> wells = wells();
        assertEquals(1, wells.size());
        assertEquals("Gamma 1", wells.get(0).getWellName());
        assertEquals(1, wells.get(0).getSamples().size());
    }

    @Test
    void eventRowWithoutANameIsSkipped() throws Exception {
        // A reader made from a header-only zone sheet is reused only to call parseEventSheet
        // directly.
        GenericReaderXLS reader = new GenericReaderXLS(ws, xls("bio.xls", new HSSFWorkbook(), "Sheet1",
                new Object[] {"Top", "No", "Base", "No", "Zone"}).getPath(), dataTypes);
        // A title row comes first, then a header and data one column in. The last row has an age
        // but no name and is skipped, leaving one event.
        File events = xls("events.xls", new HSSFWorkbook(), "Events",
                new Object[] {"Events"},
                new Object[] {null, "Name", "Age"},
                new Object[] {null, "Ash bed", 10},
                new Object[] {null, null, 12});
        try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(events))) {
            reader.parseEventSheet(wb.getSheetAt(0));
        }
        // The events are read back from the composite standard the reader stores them in.
        assertEquals(1, ws.getCompositeStandard("Contoso std. events").getEvents().size());
    }
}
