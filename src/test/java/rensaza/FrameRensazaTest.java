/*
 * Runs FrameRensaza end to end on a fresh H2 database built from the schema script, the way a user
 * would. The static helpers createDb and xls build the database and the spreadsheets, and the
 * sibling test classes also use them. runMenu clicks a menu item on the event thread while a
 * daemon thread answers every dialog the item opens, and it returns the messages that were shown.
 * Every test except the headless branch of the password test needs a display and is skipped
 * without one.
 */
package rensaza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import model2_1.SBdb;
import model2_1.Well;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FrameRensazaTest {

    @TempDir
    Path dir;

    /** A database made from the schema script, as the README makes the demo database. */
    static String createDb(Path dir) throws Exception {
        // The database file sits in the JUnit temporary directory, so each test starts from an
        // empty schema.
        String path = dir.resolve("test").toString();
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + path, "sa", "");
                Statement stmt = c.createStatement()) {
            stmt.execute("RUNSCRIPT FROM 'classpath:model2_1/schema.sql'");
        }
        // NON_KEYWORDS=YEAR is an H2 connection setting that lets YEAR be used as an ordinary
        // identifier by every connection made with the returned host string.
        return path + ";NON_KEYWORDS=YEAR";
    }

    @Test
    void wrongPasswordIsRefusedWithTheDatabaseMessage() throws Exception {
        // The arguments are the driver, host, an empty third value, database user and password,
        // then the application login and its wrong password.
        String[] args = {"h2", createDb(dir), "", "sa", "", "DEMO", "wrong"};
        // Without a display, start reports the refusal on System.err, so stderr is captured and
        // restored in finally even if the assertion fails.
        if (GraphicsEnvironment.isHeadless()) {
            PrintStream err = System.err;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Autoflush is on so that the text is already in the buffer when it is read after
            // start returns.
            System.setErr(new PrintStream(out, true));
            try {
                assertEquals(1, FrameRensaza.start(args));
            } finally {
                System.setErr(err);
            }
            assertEquals("Password incorrect", out.toString().trim());
            return;
        }
        // start runs on another thread, which leaves the test thread free to look for the message
        // while start is still running.
        CompletableFuture<Integer> status = CompletableFuture.supplyAsync(() -> FrameRensaza.start(args));
        JOptionPane pane = null;
        // The test polls every 100 ms, up to 100 times, which is about 10 seconds, and stops at
        // the first message dialog it finds.
        for (int i = 0; i < 100 && pane == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()
                        && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                    pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    // The dialog is disposed on the event thread, and the pane is kept so its
                    // message can be checked afterwards.
                    SwingUtilities.invokeLater(w::dispose);
                }
            }
        }
        assertNotNull(pane, "no message shown");
        assertEquals("Password incorrect", pane.getMessage());
        // start is expected to return 1 once the message has closed, and a hang fails the test
        // after 10 seconds.
        assertEquals(1, status.get(10, TimeUnit.SECONDS));
    }

    @Test
    void mainWindowOpensWithItsMenus() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        String[] args = {"h2", createDb(dir), "", "sa", "", "DEMO", "demo"};
        // A return of 0 means the login succeeded and the frame was shown, so the frame is then
        // looked up among the showing frames.
        assertEquals(0, FrameRensaza.start(args));
        FrameRensaza frame = null;
        for (Frame f : Frame.getFrames()) {
            if (f instanceof FrameRensaza && f.isShowing()) {
                frame = (FrameRensaza) f;
            }
        }
        assertNotNull(frame);
        JMenuBar bar = frame.getJMenuBar();
        List<String> menus = new ArrayList<>();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            menus.add(bar.getMenu(i).getText());
        }
        assertEquals(List.of("File", "Tools", "Help"), menus);
        // Index 2 of the Tools menu counts separators, because JMenu.getItem counts every
        // component in the menu.
        assertEquals("Hierarchy names...", bar.getMenu(1).getItem(2).getText());
        FrameRensaza shown = frame;
        SwingUtilities.invokeAndWait(shown::dispose);
    }

    /** The main window on a database made from the schema script, logged in as DEMO. */
    private FrameRensaza openFrame() throws Exception {
        SBdb db = new SBdb();
        db.connect("h2", createDb(dir), null, "sa", "");
        db.login("DEMO", "demo");
        // A one-element array carries the frame out of the lambda, because the frame has to be
        // built on the event thread.
        FrameRensaza[] frame = new FrameRensaza[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                frame[0] = new FrameRensaza(db);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        return frame[0];
    }

    /** A spreadsheet of one sheet with the rows given, numbers and strings, as a user makes one. */
    static File xls(Path dir, String name, String sheetName, Object[]... rows) throws Exception {
        try (HSSFWorkbook wb = new HSSFWorkbook()) {
            Sheet sheet = wb.createSheet(sheetName);
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    // Any Number is written as a double cell, so 1000 and 10.5 both become numeric
                    // cells, and every other value is cast to String.
                    if (rows[r][c] instanceof Number) {
                        row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
                    } else {
                        row.createCell(c).setCellValue((String) rows[r][c]);
                    }
                }
            }
            File file = dir.resolve(name).toFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                wb.write(out);
            }
            return file;
        }
    }

    /**
     * Clicks the menu item of the window and answers the dialogs it shows: the file chooser with
     * the file, each question with the next answer (the choice that starts with it), a yes/no
     * question with yes, a message by closing it, any other dialog by disposing it.
     * @return the messages shown, and the class names of the other dialogs
     */
    private static List<String> runMenu(FrameRensaza frame, String text, File file, String... answers)
            throws Exception {
        // The answers are taken in order, one for each question that offers a list of choices.
        Deque<String> next = new ArrayDeque<>(List.of(answers));
        // The list is synchronized because the answerer thread adds to it while the test thread
        // later returns it.
        List<String> shown = Collections.synchronizedList(new ArrayList<>());
        // Set.add returns false for a dialog that has already been handled, so each dialog is
        // answered once even though it stays listed until it closes.
        Set<Window> answered = new HashSet<>();
        Thread answerer = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(50);
                    // The windows are scanned on the event thread. This works while the clicked
                    // item has a modal dialog open, because a modal dialog keeps dispatching
                    // events.
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window w : Window.getWindows()) {
                            if (w instanceof JDialog && w.isShowing() && answered.add(w)) {
                                answer((JDialog) w, file, next, shown);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // interrupted: the job has ended
            }
        });
        // As a daemon, the thread cannot keep the JVM alive if interrupt never reaches it.
        answerer.setDaemon(true);
        answerer.start();
        try {
            SwingUtilities.invokeAndWait(() -> {
                JMenuBar bar = frame.getJMenuBar();
                for (int m = 0; m < bar.getMenuCount(); m++) {
                    JMenu menu = bar.getMenu(m);
                    for (int i = 0; i < menu.getItemCount(); i++) {
                        JMenuItem item = menu.getItem(i);
                        if (item != null && item.getText().equals(text)) {
                            // JMenu.getItem returns null for separators, hence the null check
                            // above. Every item with matching text is clicked, in every menu.
                            item.doClick();
                        }
                    }
                }
            });
        } finally {
            // The interrupt wakes the thread from sleep or invokeAndWait, and the catch block then
            // ends it.
            answerer.interrupt();
        }
        return shown;
    }

    private static void answer(JDialog dialog, File file, Deque<String> next, List<String> shown) {
        // The file chooser is checked first, because its dialog does not have a JOptionPane as its
        // first component.
        JFileChooser chooser = SQLQueryTest.find(dialog.getContentPane(), JFileChooser.class, c -> true);
        if (chooser != null) {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        } else if (dialog.getContentPane().getComponent(0) instanceof JOptionPane) {
            JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
            // Only input dialogs have selection values, so this branch handles the questions.
            if (pane.getSelectionValues() != null) {
                // poll returns null once the answers run out, and then nothing is selected and the
                // question is just confirmed.
                String answer = next.poll();
                for (Object value : pane.getSelectionValues()) {
                    // Matching is by prefix, so the answer "CU" picks a choice whose text starts
                    // with CU. If several choices match, the last one wins.
                    if (answer != null && value.toString().startsWith(answer)) {
                        pane.setInputValue(value);
                    }
                }
                // Setting the value of a JOptionPane closes the dialog that JOptionPane created
                // for it.
                pane.setValue(JOptionPane.OK_OPTION);
            } else if (pane.getOptionType() == JOptionPane.YES_NO_OPTION) {
                pane.setValue(JOptionPane.YES_OPTION);
            } else {
                // Only plain messages are recorded, so the returned list holds results and errors
                // but not the questions.
                shown.add(String.valueOf(pane.getMessage()));
                pane.setValue(JOptionPane.OK_OPTION);
            }
        } else {
            shown.add(dialog.getClass().getSimpleName());
            dialog.dispose();
        }
    }

    /** The number of samples of each well the window lists. */
    @SuppressWarnings("unchecked")
    private static List<Integer> listedSamples(FrameRensaza frame) throws Exception {
        // The first JList in the frame is taken as the well list. JList.class is a raw type, hence
        // the unchecked warning suppressed above.
        JList<Well> list = SQLQueryTest.find(frame.getContentPane(), JList.class, l -> true);
        List<Integer> samples = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            samples.add(list.getModel().getElementAt(i).getSamples().size());
        }
        return samples;
    }

    @Test
    void occurrenceSheetOfFormat2IsImportedAfterOneOfFormat1() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        FrameRensaza frame = openFrame();
        // The first layout has a header row followed by one row per occurrence, with depth, genus,
        // species and count.
        File format1 = xls(dir, "occ1.xls", "Delta 1",
                new Object[] {"Depth", "Genus", "Species", "Counts"},
                new Object[] {1000, "Globigerina", "bulloides", 3},
                new Object[] {1010, "Orbulina", "universa", 1});
        // The second layout alternates a depth row, either one depth or a range such as 1010-1020,
        // with rows giving the full taxon name and its count.
        File format2 = xls(dir, "occ2.xls", "Delta 2",
                new Object[] {1000},
                new Object[] {"Globigerina bulloides", 3},
                new Object[] {"1010-1020"},
                new Object[] {"Orbulina universa", 2});
        String item = "Import taxon occurrences from XLS...";
        // The three answers are taken in order by the three questions that the import asks.
        assertEquals(List.of("Read 1 well(s)."), runMenu(frame, item, format1, "M", "CU", "1"));
        assertEquals(List.of(2), listedSamples(frame));
        assertEquals(List.of("Read 1 well(s)."), runMenu(frame, item, format2, "F", "SW", "2"));
        // After the second import there is still one listed well with two samples, so the second
        // sheet adds no samples to the list.
        assertEquals(List.of(2), listedSamples(frame));
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void sequenceImportNamesTheSchemeAndItsSurfaces() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        FrameRensaza frame = openFrame();
        File file = xls(dir, "North Sea.xls", "Sheet1",
                new Object[] {"Surface", "Type", "Age"},
                new Object[] {"S1", "MFS", 10.5},
                new Object[] {"S2", "SB", 12});
        // The scheme is expected to take its name from the file name without .xls, and the message
        // is expected to count its two surfaces.
        assertEquals(List.of("Read 1 sequence scheme(s).\nNorth Sea: 2 surface(s)"),
                runMenu(frame, "Import sequence scheme from XLS...", file));
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void countryRolesOnH2SayTheyNeedSqlServer() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        FrameRensaza frame = openFrame();
        // No file is passed because the item is expected to show only this message and never a
        // file chooser.
        assertEquals(List.of("Country roles need SQL Server"), runMenu(frame, "Country roles...", null));
        SwingUtilities.invokeAndWait(frame::dispose);
    }
}
