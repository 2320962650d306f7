/*
 * Opens the main window once start has connected to the database and logged in; the window lists
 * wells and has File, Tools and Help menus. Every menu item runs a Job through add, which reports
 * an SBException as a warning and any other exception through showStackError, so a failed action
 * leaves the window open. Each import fills a new workspace SBdb, and showWorkspace then keeps it
 * in ws and relists the wells from it. The .sbg export and the core-shift check act on that
 * workspace, while the list shows database wells until the first import.
 */
package rensaza;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import ixtenix.core.ChartManager;
import rensaza.organiser.DialogExportWord;
import rensaza.util.HelpUtils;
import rensaza.webservices.TaxonServices;

import model2_1.ChecklistReader;
import model2_1.GenericReaderXLS;
import model2_1.GeoSciReader;
import model2_1.IGDScheme;
import model2_1.InterpHdr;
import model2_1.SBdb;
import model2_1.SampleOccReaderXLS;
import model2_1.SampleReaderXLS;
import model2_1.SampleType;
import model2_1.SequenceXLSReader;
import model2_1.Taxon;
import model2_1.Well;
import model2_1.WellManager;
import model2_1.api.Discipline;

import util.SBException;
import util.exception.StackError;

/**
 * The start: connects to the database, logs in and shows the wells, with menus that open the
 * dialogs and imports.
 */
public class FrameRensaza extends JFrame {

    /**
     * The logged-in database; the constructor reads its user, and the tools and the Word export
     * work on it even after an import.
     */
    private final SBdb db;
    /** The workspace filled by the last import; null before one. */
    private SBdb ws = null;
    /** The chart templates of the last workspace file read; null for the other imports. */
    private ChartManager wsCM = null;
    /**
     * Filled by listWells; the selection in jListWells is what exportWord and coreShifts act on.
     */
    private final DefaultListModel<Well> wellModel = new DefaultListModel<>();
    private final JList<Well> jListWells = new JList<>(wellModel);
    private final JLabel jLabelWells = new JLabel();

    public FrameRensaza(SBdb db) throws SQLException, SBException {
        // Needs a logged-in db, since the title reads the user's name and abbreviation.
        super("rensaza 2.1 - " + db.getUser().getName() + " [" + db.getUser().getAbr() + "]");
        this.db = db;
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        JMenuBar menuBar = new JMenuBar();
        JMenu file = new JMenu("File");
        add(file, "Import workspace (.sbg/.zip/.xml)...", this::importWorkspace);
        add(file, "Import checklist...", this::importChecklist);
        add(file, "Import GeoSci file...", this::importGeoSci);
        add(file, "Import samples from XLS...", this::importSamplesXLS);
        add(file, "Import taxon occurrences from XLS...", this::importOccurrencesXLS);
        add(file, "Import biofacies zones from XLS...", this::importZonesXLS);
        add(file, "Import sequence scheme from XLS...", this::importSequenceXLS);
        file.addSeparator();
        add(file, "Export workspace to .sbg...", this::exportSBG);
        add(file, "Export selected wells to Word...", this::exportWord);
        file.addSeparator();
        // Exit closes the connection itself before System.exit.
        add(file, "Exit", () -> {
            close(db);
            System.exit(0);
        });
        menuBar.add(file);

        JMenu tools = new JMenu("Tools");
        add(tools, "SQL query...", () -> show(new DialogSQLQuery(this, false, db)));
        add(tools, "Copy database...", this::copyDatabase);
        add(tools, "Hierarchy names...", () -> show(new DialogHierNames(this, true, db)));
        add(tools, "Core shifts of selected well...", this::coreShifts);
        add(tools, "Country roles...", this::countryRoles);
        add(tools, "Look up taxon references online...", this::lookUpTaxon);
        menuBar.add(tools);

        JMenu help = new JMenu("Help");
        add(help, "About...", () -> show(new DialogHelpAbout(this, true, db, "")));
        menuBar.add(help);
        setJMenuBar(menuBar);

        getContentPane().add(jLabelWells, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(jListWells), BorderLayout.CENTER);
        setPreferredSize(new Dimension(600, 400));
        listWells();
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Lets menu actions throw checked exceptions, which add catches in one place.
     */
    private interface Job {
        void run() throws Exception;
    }

    private void add(JMenu menu, String text, Job job) {
        JMenuItem item = new JMenuItem(text);
        // An SBException is shown as a warning titled with the menu text; any other exception goes
        // to the stack-error display.
        item.addActionListener(evt -> {
            try {
                job.run();
            } catch (SBException ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage(), text, JOptionPane.WARNING_MESSAGE);
            } catch (Exception ex) {
                showStackError(text, ex, db);
            }
        });
        menu.add(item);
    }

    /**
     * Centres the dialog on the frame; for a modal dialog setVisible blocks until it closes, so
     * code after show runs only once the user is done.
     */
    private void show(JDialog dialog) {
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /** Lists the database's wells, or the workspace's once an import has filled one. */
    private void listWells() throws SQLException, SBException {
        // Cleared first, so relisting after an import replaces the old wells rather than appending
        // to them.
        wellModel.clear();
        SBdb source = ws == null ? db : ws;
        for (Iterator<Well> it = source.getWellIterator(0, WellManager.WELLSORT.NAME); it.hasNext();) {
            wellModel.addElement(it.next());
        }
        jLabelWells.setText(ws == null ? "Wells of the database" : "Wells of the imported workspace");
    }

    // ------------------------------------------ imports ------------------------------------------

    private File chooseFile(String title) {
        JFileChooser chooser = new JFileChooser(new File("."));
        chooser.setDialogTitle(title);
        // Returns null on cancel, which every caller checks before using the file.
        return chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    /** A new workspace as SbugsIO makes one; shown in the well list after the reader has run. */
    private SBdb newWorkspace() throws SQLException {
        return new SBdb(db);
    }

    private void showWorkspace(SBdb filled) throws SQLException, SBException {
        showWorkspace(filled, null);
    }

    /** @param read the message after the import; null for the number of wells read */
    private void showWorkspace(SBdb filled, String read) throws SQLException, SBException {
        // wsCM is reset so that a later .sbg export after a non-file import does not save chart
        // templates from an earlier workspace file.
        ws = filled;
        wsCM = null;
        listWells();
        // wellModel.size() is read after listWells, so the default message counts the wells of the
        // new workspace.
        JOptionPane.showMessageDialog(this, read != null ? read : "Read " + wellModel.size() + " well(s).",
                getTitle(), JOptionPane.INFORMATION_MESSAGE);
    }

    /** Reads a workspace file as SbugsIO.getWorkspace does, keeping the workspace to list it. */
    private void importWorkspace() throws Exception {
        File file = SbugsIO.chooseFileToOpen(db, this, "SBGFILE", SbugsIO.SBG_DESCR, "sbg", "zip", "xml");
        if (file == null) {
            return;
        }
        SBdb filled = newWorkspace();
        List<SBException> exceptions = new ArrayList<>();
        // Parse errors are collected rather than thrown, so the workspace is still shown and each
        // error is then reported as its own warning.
        ChartManager cm = SbugsIO.parseFile(file, this, filled, 0, new HashSet<>(), exceptions);
        showWorkspace(filled);
        // Set only after showWorkspace, because showWorkspace resets wsCM to null.
        wsCM = cm;
        for (SBException ex : exceptions) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), file.getName(), JOptionPane.WARNING_MESSAGE);
        }
    }

    /** The depth units of the file, asked at each import; 0 when not answered. */
    private char units() {
        // Offers M or F with M preselected; the first character is returned, and cancel gives 0,
        // which callers take as stop.
        Object answer = JOptionPane.showInputDialog(this, "Depth units of the file read", getTitle(),
                JOptionPane.QUESTION_MESSAGE, null, new Object[]{"M", "F"}, "M");
        return answer == null ? 0 : answer.toString().charAt(0);
    }

    /** The sample type of the file, asked at each import; null when not answered. */
    private SampleType sampleType() {
        return (SampleType) JOptionPane.showInputDialog(this, "Sample type of the file read", getTitle(),
                JOptionPane.QUESTION_MESSAGE, null, SampleType.values(), SampleType.CU);
    }

    private char discID() {
        // The discipline of the logged-in user, or '\0' when the user has none.
        return Discipline.getChar(db.getUser().getDiscipline());
    }

    private void importChecklist() throws Exception {
        File file = chooseFile("Import checklist");
        // The prompts are chained: a null file gives units 0, which skips the sample-type prompt
        // and leaves it null, so the single check below covers a cancel at any of the three
        // prompts.
        char units = file == null ? 0 : units();
        SampleType sampleType = units == 0 ? null : sampleType();
        if (sampleType == null) {
            return;
        }
        SBdb ws = newWorkspace();
        Set<Integer> dataTypes = new HashSet<>();
        // The reader constructor does the reading into ws.
        new ChecklistReader(ws, file.getPath(), dataTypes, discID(), units, db.getUser(), sampleType,
                db.useSampleTops());
        showWorkspace(ws);
    }

    private void importGeoSci() throws Exception {
        File file = chooseFile("Import GeoSci file");
        // A cancelled chooser gives units 0, so this one test covers both a cancelled chooser and
        // a cancelled units prompt.
        char units = file == null ? 0 : units();
        if (units == 0) {
            return;
        }
        SBdb ws = newWorkspace();
        Set<Integer> dataTypes = new HashSet<>();
        new GeoSciReader(ws, file.getPath(), dataTypes, discID(), units, db.getUser(), db.useSampleTops());
        showWorkspace(ws);
    }

    private void importSamplesXLS() throws Exception {
        File file = chooseFile("Import samples from XLS");
        if (file == null) {
            return;
        }
        SBdb ws = newWorkspace();
        Set<Integer> dataTypes = new HashSet<>();
        new SampleReaderXLS(ws, file, dataTypes);
        showWorkspace(ws);
    }

    private void importOccurrencesXLS() throws Exception {
        File file = chooseFile("Import taxon occurrences from XLS");
        char units = file == null ? 0 : units();
        SampleType sampleType = units == 0 ? null : sampleType();
        if (sampleType == null) {
            return;
        }
        Object answer = JOptionPane.showInputDialog(this, "Spreadsheet format", getTitle(),
                JOptionPane.QUESTION_MESSAGE, null,
                new Object[]{"1: a title row (depth, taxon, counts...), then one row a taxon occurrence",
                    "2: no title row; a row with a sample depth, then one row a taxon and its count"}, null);
        if (answer == null) {
            return;
        }
        SBdb ws = newWorkspace();
        Set<Integer> dataTypes = new HashSet<>();
        // The format number comes from the first character of the chosen text: "1: ..." minus '0'
        // gives 1, and "2: ..." gives 2. The sample type is passed by its enum name, such as "CU".
        new SampleOccReaderXLS(answer.toString().charAt(0) - '0', ws, file, dataTypes, db.getUser(), discID(), units,
                sampleType.name());
        showWorkspace(ws);
    }

    private void importZonesXLS() throws Exception {
        File file = chooseFile("Import biofacies zones from XLS");
        if (file == null) {
            return;
        }
        SBdb ws = newWorkspace();
        Set<Integer> dataTypes = new HashSet<>();
        new GenericReaderXLS(ws, file.getPath(), dataTypes);
        showWorkspace(ws);
    }

    private void importSequenceXLS() throws Exception {
        File file = chooseFile("Import sequence scheme from XLS");
        if (file == null) {
            return;
        }
        // Only Yes gives true; No or closing the prompt gives false.
        boolean appendTypes = JOptionPane.showConfirmDialog(this, "Append the seismic types to the surface names?",
                getTitle(), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
        SBdb ws = newWorkspace();
        SequenceXLSReader.read(ws, file, appendTypes);
        // The message counts the schemes and then the surfaces of each scheme, for example "Read 2
        // sequence scheme(s).\nA: 5 surface(s)", and it replaces the default well count shown by
        // showWorkspace.
        String read = "Read " + ws.getIGDSchemes(10).size() + " sequence scheme(s).";
        for (IGDScheme scheme : ws.getIGDSchemes(10)) {
            read += "\n" + scheme.getName() + ": " + scheme.getSurfaces().size() + " surface(s)";
        }
        showWorkspace(ws, read);
    }

    // ------------------------------------------ export ------------------------------------------

    private void exportSBG() throws Exception {
        // Only an imported workspace can be exported here; the database's own wells cannot.
        if (ws == null) {
            JOptionPane.showMessageDialog(this, "Import a workspace first", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        File file = SbugsIO.chooseFileToWrite(db, this, "SBGFILE", "SBGFILE", new String[]{"sbg"},
                new String[]{SbugsIO.SBG_DESCR}, null);
        if (file != null) {
            // Every data type is saved, along with wsCM, which is non-null only after a
            // workspace-file import.
            SbugsIO.saveSBGfile(db, wsCM, ws, file, this, allDataTypes());
        }
    }

    /**
     * Treats each index of SBdb.dTypeNames as a data type, so five names give the set {0, 1, 2, 3,
     * 4}.
     */
    static Set<Integer> allDataTypes() {
        Set<Integer> dataTypes = new HashSet<>();
        for (int i = 0; i < SBdb.dTypeNames.length; i++) {
            dataTypes.add(i);
        }
        return dataTypes;
    }

    private void exportWord() throws SQLException, SBException {
        // After an import these are workspace wells, since the list then shows ws.
        List<Well> wells = jListWells.getSelectedValuesList();
        if (wells.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Select the wells to export", getTitle(),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        List<InterpHdr> interps = db.getInterps();
        if (interps.isEmpty()) {
            JOptionPane.showMessageDialog(this, "The database holds no interpretation version", getTitle(),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // A single version is used without asking; with several, the user picks one with the first
        // preselected, and cancel stops the export.
        InterpHdr interp = interps.get(0);
        if (interps.size() > 1) {
            interp = (InterpHdr) JOptionPane.showInputDialog(this, "Interpretation version", getTitle(),
                    JOptionPane.QUESTION_MESSAGE, null, interps.toArray(), interp);
            if (interp == null) {
                return;
            }
        }
        // the export reads the interpretation of each well as loaded
        for (Well well : wells) {
            well.loadInterps();
            well.loadInterp(well.getAddInterp(interp));
        }
        // 'D': each well in its own units
        show(new DialogExportWord(this, true, db, allDataTypes(), wells, interp, 'D'));
    }

    // ------------------------------------------ tools ------------------------------------------

    private void coreShifts() throws SQLException {
        Well well = jListWells.getSelectedValue();
        if (well == null) {
            JOptionPane.showMessageDialog(this, "Select a well", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // A well whose data model is not db belongs to the imported workspace.
        if (well.getDataModel() != db) {
            JOptionPane.showMessageDialog(this, "Core shifts are stored in the database: the wells listed are"
                    + " those of the imported workspace", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        show(new DialogCoreShifts((JDialog) null, true, well, well.getWellUnits()));
    }

    /** Opens the country roles of SQL Server, after the dialog's own checks of the database. */
    private void countryRoles() throws SQLException {
        // The first failing check sets the message and the later checks are skipped, so the
        // permission checks run only on SQL Server with the security function present.
        String refused = null;
        if (db.getDBType() != SBdb.DBType.MSSQLSERVER) {
            refused = "Country roles need SQL Server";
        } else if (!DialogCountryRoles.checkSecurityFunctionExists(db)) {
            refused = "The database has no country security function (rls.SBsecurityCountry)";
        } else if (!DialogCountryRoles.checkDatabasePriv(db)) {
            refused = "Country roles need the ALTER ANY USER and ALTER ANY ROLE permissions";
        }
        if (refused != null) {
            JOptionPane.showMessageDialog(this, refused, getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        show(new DialogCountryRoles((JDialog) null, true, db, db.getUser()));
    }

    private void copyDatabase() throws Exception {
        // The driver defaults to h2, and an empty database field is passed as a null instance.
        JTextField driver = new JTextField("h2");
        JTextField host = new JTextField();
        JTextField instance = new JTextField();
        JTextField login = new JTextField();
        JPasswordField password = new JPasswordField();
        Object[] fields = {"Driver", driver, "Host", host, "Database", instance, "Login", login, "Password", password};
        if (JOptionPane.showConfirmDialog(this, fields, "Copy into database", JOptionPane.OK_CANCEL_OPTION)
                != JOptionPane.OK_OPTION) {
            return;
        }
        SBdb target = new SBdb();
        target.connect(driver.getText(), host.getText(), instance.getText().isEmpty() ? null : instance.getText(),
                login.getText(), new String(password.getPassword()));
        // The target connection is closed in finally, whether the modal dialog closes normally or
        // throws.
        try {
            show(new DialogCopyDatabase(this, true, db, target));
        } finally {
            target.close();
        }
    }

    private void lookUpTaxon() throws Exception {
        String name = JOptionPane.showInputDialog(this, "Taxon (genus species)");
        if (name == null || name.trim().isEmpty()) {
            return;
        }
        Taxon taxon = lookUpTaxon(db, name);
        JOptionPane.showMessageDialog(this, taxon.toString(false, false) + "\nReference: "
                + taxon.getReference(false) + "\nURL: " + taxon.getURL(false), getTitle(),
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Finds the taxon named "genus species [subspecies]" and stores the reference and URL that
     * the taxonomy services give for it.
     */
    static Taxon lookUpTaxon(SBdb db, String name) throws Exception {
        // Splits on runs of whitespace: "Globigerina bulloides" gives two parts and a null
        // subspecies, and "A b c" passes c as the subspecies; any parts after the third are
        // ignored.
        String[] parts = name.trim().split("\\s+");
        if (parts.length < 2) {
            throw new SBException("Give the genus and the species");
        }
        Taxon[] found = db.lookupSpecies(null, parts[0], null, parts[1], parts.length > 2 ? parts[2] : null,
                null, null, null, null, null, null, null, null);
        if (found == null || found.length == 0) {
            throw new SBException("Taxon not found: " + name);
        }
        // When several taxa match, only the first is looked up.
        Taxon taxon = found[0];
        TaxonServices.wsQueryTaxon(Arrays.asList(TaxonServices.MIKTROTAX, TaxonServices.WORMS), taxon);
        // Commits so that the reference and URL stored by the services are kept.
        db.commit();
        return taxon;
    }

    // ------------------------------------------ start ------------------------------------------

    public static void showStackError(String message, Exception ex, SBdb db) {
        StackError.showStackError(message, ex);
    }

    public static void openHelp(String page) {
        HelpUtils.openHelp(page);
    }

    /**
     * Arguments: driver host instance database-login database-password user password, as
     * SBdb.connect takes the first five; an empty instance is none.
     */
    public static void main(String[] args) {
        // On 0 main returns and the Swing thread keeps the program running; any other status exits
        // at once.
        int status = start(args);
        if (status != 0) {
            System.exit(status);
        }
    }

    /**
     * Connects, logs in and opens the main window.
     * @return 0 when the window is opened, else the exit status
     */
    static int start(String[] args) {
        // Exactly seven arguments are required, otherwise the usage is printed and the exit status
        // is 2.
        if (args.length != 7) {
            System.err.println("Arguments: driver host instance database-login database-password user password");
            return 2;
        }
        SBdb db = null;
        try {
            db = new SBdb();
            db.connect(args[0], args[1], args[2].isEmpty() ? null : args[2], args[3], args[4]);
            // A default user from the database, when there is one, replaces args[5]; the password
            // args[6] is used in either case.
            String abr = db.getDefaultUser(null);
            db.login(abr != null ? abr : args[5], args[6]);
            final SBdb sbdb = db;
            // The frame is built on the event thread while this thread waits; a checked exception
            // is wrapped in a RuntimeException, which invokeAndWait raises as an
            // InvocationTargetException and the generic catch below handles.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    new FrameRensaza(sbdb).setVisible(true);
                } catch (SQLException | SBException ex) {
                    throw new RuntimeException(ex);
                }
            });
            return 0;
        } catch (SBException ex) {
            // db may still be null or only partly connected here; close allows for a null db.
            close(db);
            // Connection and login messages are shown in a dialog when a GUI is available,
            // otherwise on stderr, and the exit status is 1.
            if (StackError.hasGui()) {
                JOptionPane.showMessageDialog(null, ex.getMessage(), "Login", JOptionPane.ERROR_MESSAGE);
            } else {
                System.err.println(ex.getMessage());
            }
            return 1;
        } catch (Exception ex) {
            close(db);
            showStackError("The program could not start", ex, db);
            return 1;
        }
    }

    /**
     * An SQLException from close is ignored, since its callers go on to exit or report another
     * error.
     */
    private static void close(SBdb db) {
        try {
            if (db != null) {
                db.close();
            }
        } catch (SQLException ex) {
            // the program ends anyway
        }
    }
}
