/*
 * Round-trips workspaces through .sbg files with SbugsIO: one workspace is saved, parsed into
 * another, and the result is compared. Workspaces are SBdb objects built on a database session.
 * One is filled from code, checklist files and a zone spreadsheet. saveSBGfile shows a message
 * when it finishes, so closeFileWritten starts a thread beforehand to close it. The second test
 * re-exports the parsed workspace and expects the same XML.
 */
package rensaza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import model2_1.ChecklistReader;
import model2_1.GenericReaderXLS;
import model2_1.SBdb;
import model2_1.Sample;
import model2_1.SampleType;
import model2_1.Well;
import model2_1.WellHeader;
import model2_1.WsWell;
import model2_1.api.Discipline;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.SBException;

class WorkspaceFileTest {

    @TempDir
    Path dir;

    /** Closes the "File written" message that saveSBGfile shows, and nothing else. */
    private static void closeFileWritten() {
        Thread answer = new Thread(() -> {
            try {
                while (true) {
                    // The scan starts before the message exists, then closes the first message it
                    // finds and returns, so each call handles one save.
                    for (Window w : Window.getWindows()) {
                        if (w instanceof JDialog && w.isShowing()
                                && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                            JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                            if (String.valueOf(pane.getMessage()).startsWith("File written: ")) {
                                // Setting the value on the event thread closes the message and
                                // lets the save return.
                                SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
                                return;
                            }
                        }
                    }
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                // ends the answer
            }
        });
        answer.setDaemon(true);
        answer.start();
    }

    @Test
    void workspaceWrittenToSbgIsReadBack() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        SBdb db = new SBdb();
        db.connect("h2", FrameRensazaTest.createDb(dir), null, "sa", "");
        db.login("DEMO", "demo");
        WellHeader header = new WellHeader();
        header.setWellName("Test well 1");
        Well dbWell = db.addWell("TW-1", header);
        db.commit();
        // The workspace is built on the open database session, and the well is copied into it from
        // the database.
        SBdb ws = new SBdb(db);
        WsWell well = ws.addWellToWorkspace(dbWell);
        well.addSample(1000.0, 1010.0, SampleType.CU, "top");
        // A null top depth checks that a sample with only a base survives the round trip.
        well.addSample(null, 1200.0, SampleType.SW, null);

        File file = dir.resolve("wells.sbg").toFile();
        JFrame parent = new JFrame();
        // The closing thread starts before the save, because the save does not return until its
        // message is closed.
        closeFileWritten();
        // Only the sample data type is written.
        SbugsIO.saveSBGfile(db, null, ws, file, parent, new HashSet<>(Set.of(SBdb.DTSAMPLES)));

        SBdb read = new SBdb(db);
        List<SBException> exceptions = new ArrayList<>();
        // Parse problems are collected in exceptions instead of being thrown, so the empty-list
        // check is what catches them.
        SbugsIO.parseFile(file, parent, read, 0, new HashSet<>(), exceptions);
        assertEquals(List.of(), exceptions);
        Well readWell = read.getWell(dbWell.getWellID());
        assertEquals("Test well 1", readWell.getWellName());
        List<String> samples = new ArrayList<>();
        for (Sample s : readWell.getSamples()) {
            samples.add(s.getTopDepth() + "-" + s.getBaseDepth() + " " + s.getType());
        }
        // The null top comes back as null and is printed as "null".
        assertEquals(List.of("1000.0-1010.0 CU", "null-1200.0 SW"), samples);
        SwingUtilities.invokeAndWait(parent::dispose);
        db.close();
    }

    /** The XML of a workspace written to an .sbg file, without its date. */
    private static String export(SBdb db, SBdb ws, File file, JFrame parent) throws Exception {
        closeFileWritten();
        SbugsIO.saveSBGfile(db, null, ws, file, parent, FrameRensaza.allDataTypes());
        try (ZipFile zip = new ZipFile(file)) {
            // The XML entry inside the archive has the file's name with .sbg replaced by .xml.
            String xml = new String(zip.getInputStream(zip.getEntry(file.getName().replace(".sbg", ".xml")))
                    .readAllBytes(), "UTF-8");
            // The dot does not match line breaks, so the date is removed only when its start and
            // end tags are on one line.
            return xml.replaceAll("<Date>.*</Date>", "");
        }
    }

    @Test
    void analysesCommentsAndZonesAreReadBack() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        SBdb db = new SBdb();
        db.connect("h2", FrameRensazaTest.createDb(dir), null, "sa", "");
        db.login("DEMO", "demo");
        SBdb ws = new SBdb(db);
        // The data files use fixed-width columns, and pad fills the leading columns of each line.
        String pad = "                         ";
        Files.write(dir.resolve("alpha.DAT"), List.of(pad + "  3  R 2?", pad + "  1   5rw", pad, pad + "  C  1   ",
                pad + "     R  7"));
        Files.write(dir.resolve("alpha.ABF"), List.of("2", "Rare", "R", "", "", "1", "1", "Common", "C", "", "", "5",
                "5"));
        Files.write(dir.resolve("alpha.SAC"), List.of(String.format("%-26s%-57s%s", "", "barren top", "picked"),
                String.format("%-26s%-57s%-79s%s", "", "Zone N12", "", "shells"), String.format("%83s", ""),
                String.format("%-26s%-57s", "", "oxic"), String.format("%83s", "")));
        // The .DAT, .ABF and .SAC files share the checklist's base name, and only the checklist
        // path is given to the reader.
        File chk = dir.resolve("alpha.chk").toFile();
        Files.write(chk.toPath(), List.of("REM checklist", "Data Set Name = Alpha 1", "Abund ColWidth = 2",
                "Species In Use = 3", "Samples In Use = 5", "", "", "", "", "", "\\", "", "",
                "Globigerina bulloides", "", "", "Orbulina universa", "", "", "Globorotalia menardii", "", "",
                "----", "1000", "1010 CO core 1", "Well: Alpha 2", "1200", "1250"));
        new ChecklistReader(ws, chk.getPath(), new HashSet<>(), Discipline.getChar(db.getUser().getDiscipline()),
                'M', db.getUser(), SampleType.CU, db.useSampleTops());
        File xls = FrameRensazaTest.xls(dir, "zones.xls", "Sheet1",
                new Object[] {"Top", "No", "Base", "No", "Zone", "Subzone"}, new Object[] {1000, 1, 1100, 2, "Z1", "Z1a"},
                new Object[] {1100, 2, 1200, 3}, new Object[] {1200, 3, 1300, 4, "Z2"});
        // The second data row has no zone name.
        new GenericReaderXLS(ws, xls.getPath(), new HashSet<>());

        JFrame parent = new JFrame();
        String written = export(db, ws, dir.resolve("first.sbg").toFile(), parent);
        SBdb read = new SBdb(db);
        List<SBException> exceptions = new ArrayList<>();
        Set<Integer> dataTypes = new HashSet<>();
        SbugsIO.parseFile(dir.resolve("first.sbg").toFile(), parent, read, 0, dataTypes, exceptions);
        assertEquals(List.of(), exceptions);
        // parseFile adds the type codes it read to dataTypes, and the test expects at least these
        // five.
        assertTrue(dataTypes.containsAll(Set.of(1, 2, 3, 9, 11)), dataTypes.toString());
        String[] counts = {"<Analysis>", "<Occurrence>", "<BiostratigraphicComment ", "<ZoneInterval "};
        for (String element : counts) {
            // Splitting on the tag gives n + 1 pieces for n matches, so more than 2 pieces means
            // the element was written at least twice.
            assertTrue(written.split(element).length > 2, element);
        }
        // The re-export of the parsed workspace must equal the first XML, so reading keeps
        // everything the writer wrote.
        assertEquals(written, export(db, read, dir.resolve("second.sbg").toFile(), parent));
        SwingUtilities.invokeAndWait(parent::dispose);
        db.close();
    }
}
