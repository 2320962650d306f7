package rensaza;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import model2_1.SBdb;
import model2_1.Sample;
import model2_1.SampleType;
import model2_1.Well;
import model2_1.WellHeader;
import model2_1.WsWell;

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
                    for (Window w : Window.getWindows()) {
                        if (w instanceof JDialog && w.isShowing()
                                && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                            JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                            if (String.valueOf(pane.getMessage()).startsWith("File written: ")) {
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
        SBdb ws = new SBdb(db);
        WsWell well = ws.addWellToWorkspace(dbWell);
        well.addSample(1000.0, 1010.0, SampleType.CU, "top");
        well.addSample(null, 1200.0, SampleType.SW, null);

        File file = dir.resolve("wells.sbg").toFile();
        JFrame parent = new JFrame();
        closeFileWritten();
        SbugsIO.saveSBGfile(db, null, ws, file, parent, new HashSet<>(Set.of(SBdb.DTSAMPLES)));

        SBdb read = new SBdb(db);
        List<SBException> exceptions = new ArrayList<>();
        SbugsIO.parseFile(file, parent, read, 0, new HashSet<>(), exceptions);
        assertEquals(List.of(), exceptions);
        Well readWell = read.getWell(dbWell.getWellID());
        assertEquals("Test well 1", readWell.getWellName());
        List<String> samples = new ArrayList<>();
        for (Sample s : readWell.getSamples()) {
            samples.add(s.getTopDepth() + "-" + s.getBaseDepth() + " " + s.getType());
        }
        assertEquals(List.of("1000.0-1010.0 CU", "null-1200.0 SW"), samples);
        SwingUtilities.invokeAndWait(parent::dispose);
        db.close();
    }
}
