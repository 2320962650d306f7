/*
 * Builds a fixed-size about dialog that shows the program version, build details read from the
 * application JAR, the licence expiry and the database data-model revision. The constructor runs
 * initComponents first, which creates, lays out and packs every component. It then runs init,
 * which overwrites the label texts, and only after that centres the dialog. The JAR is found by
 * file name: its last-modified time and its META-INF/MANIFEST.MF entry supply the two build lines.
 * OK and the window close button both dispose the dialog.
 */
package rensaza;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import model2_1.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Keeps no state beyond its Swing components; all displayed data arrives through the constructor
 * arguments and is turned into label text once.
 */
public class DialogHelpAbout extends JDialog {

    /**
     * db may be null, which shows a no-database message instead of a revision; licenceExpiry is
     * shown as given after a fixed prefix, so a null value prints as the text null.
     */
    public DialogHelpAbout(Frame parent, boolean modal, SBdb db, String licenceExpiry) {
        super(parent, modal);
        initComponents();
        init(db, licenceExpiry);
        // Runs after pack in initComponents, so centring uses the final window size; a null parent
        // centres the dialog on the screen.
        setLocationRelativeTo(parent);
    }

    private void init(SBdb db, String licenceExpiry) {
        // Needs initComponents to have run first, since jButtonOK must already exist; as the
        // default button it lets Enter close the dialog.
        getRootPane().setDefaultButton(jButtonOK);

        //get date of build
        String jarFileName = "rensaza2_1.jar";
        // On SunOS the JAR is looked for under the bin directory named by the STUGSDIR system
        // property. Elsewhere the bare file name is resolved against the process working
        // directory, as java.io.File does for relative paths.
        if (System.getProperty("os.name").equalsIgnoreCase("SunOS")) {
            String location = System.getProperty("STUGSDIR") + "/bin";
            jarFileName = location + "/" + jarFileName;
        }
        
        File jarFile = new File(jarFileName);
        
        // When the file is missing, jLabelModified keeps its initial Build date: text and only
        // jLabelBuild reports the path that was tried.
        if (jarFile.exists()) {
            try {
                Date verDate = new Date(jarFile.lastModified());
                // Gives a two-digit day, abbreviated month name, four-digit year and 24-hour time;
                // the same formatter is reused below for the manifest entry time.
                SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
                String version = df.format(verDate);
                // Set before the manifest is opened, so this line stays even if reading the
                // manifest throws and the catch replaces only the build label.
                jLabelModified.setText("File modified : " + version);
                
                //also get the date in the MANIFEST file in the jar
                ZipFile zipFile = new ZipFile(jarFileName);
                // Only this exact entry name is read; a JAR without it falls through to the else
                // branch.
                ZipEntry entry = zipFile.getEntry("META-INF/MANIFEST.MF");
                if (entry != null) {
                    String buildString = null;
                    InputStream fis = zipFile.getInputStream(entry);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                    String buff;
                    String builtBy = null;
                    String builtOn = null;
                    // Lines are matched by prefix and the value is taken after the fixed prefix
                    // length, so 'Built-By: ci' gives ci. If a key appears twice, the later line
                    // wins because each match overwrites the earlier value.
                    while ((buff=reader.readLine())!=null) {
                        if (buff.startsWith("Built-By")) {
                            builtBy = buff.substring("Built-By: ".length());
                        }
                        if (buff.startsWith("Built-On")) {
                            builtOn = buff.substring("Built-On: ".length());
                        }
                    }
                    reader.close();
                    
                    if (builtBy!= null) {
                        buildString = "Built: " + builtBy;
                    }
                    // Built-On is shown only together with Built-By: 'Built-By: ci' plus
                    // 'Built-On: host' gives 'Built: ci : host'. With Built-On alone buildString
                    // stays null, so the fallback below is used instead.
                    if (buildString != null && builtOn != null) {
                        buildString += " : " + builtOn;
                    }
                    // Without Built-By, the time stored on the manifest zip entry is shown,
                    // in the same format as the file time.
                    if (buildString == null) {
                        buildString = "Build date :    " + df.format(new Date(entry.getTime()));                        
                    }
                    jLabelBuild.setText(buildString);
                } else {
                    jLabelBuild.setText("Manifest date entry null!!");
                }
                zipFile.close();
                
            } catch (Exception e) {
                // Any exception from formatting, opening or reading the JAR ends here, and its
                // message replaces the build label; together with the branches above, every path
                // through init sets jLabelBuild.
                jLabelBuild.setText(e.getMessage());
            }
        } else {
            jLabelBuild.setText("Unable to locate JAR file: " + jarFileName);
        }
        // Set whether or not the JAR was found.
        jLabelLicence.setText("Licence expiry: " + licenceExpiry);
        String dbv= "Database version : ";
        
        // A null db replaces the whole text rather than appending to it, so the version prefix is
        // dropped.
        if (db != null) {
            dbv += db.getDataModelRevision();
        } else {
            dbv = "No database!";
        }
        jLabelDBVersion.setText(dbv);
    }
    
    
 

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jPanel1 = new JPanel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jLabelModified = new JLabel();
        jLabelBuild = new JLabel();
        jLabel1 = new JLabel();
        jLabelLicence = new JLabel();
        jPanel2 = new JPanel();
        jButtonOK = new JButton();
        jLabelDBVersion = new JLabel();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        // A 5-pixel coloured matte border frames all of the dialog's content.
        jPanel1.setBorder(BorderFactory.createMatteBorder(5, 5, 5, 5, new Color(148, 49, 99)));

        jLabel2.setFont(new Font("Tahoma", 1, 13)); // NOI18N
        jLabel2.setText("Application version 2.1.1");

        jLabel3.setText("Copyright Sample Vendor Co.");

        jLabelModified.setFont(new Font("Tahoma", 1, 13)); // NOI18N
        jLabelModified.setText("Build date:");

        // Placeholder text only; init always replaces it, as it does for jLabelLicence and
        // jLabelDBVersion.
        jLabelBuild.setText("jLabel5");

        // The image is loaded from the classpath during construction. If this path does not
        // resolve, getResource returns null and ImageIcon(URL) throws, so the dialog cannot be
        // built.
        jLabel1.setIcon(new ImageIcon(getClass().getResource("/resources/icon/Splash2-1.png"))); // NOI18N

        jLabelLicence.setText("jLabel4");

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        // jPanel2 only positions the OK button, which is pushed to the trailing edge by a leading
        // gap of at least 33 pixels that can grow.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap(33, Short.MAX_VALUE)
                .add(jButtonOK)
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .add(jButtonOK)
                .add(0, 11, Short.MAX_VALUE))
        );

        jLabelDBVersion.setFont(new Font("Tahoma", 1, 13)); // NOI18N
        jLabelDBVersion.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabelDBVersion.setText("Database version");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The splash image spans the full width. Below it, the version label and the database
        // label share a row, with the database label fixed at 207 pixels and pushed right. The
        // licence label shares a row with the button panel.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jLabel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(jLabel2)
                        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jLabelDBVersion, GroupLayout.PREFERRED_SIZE, 207, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(jLabelLicence)
                        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jLabel3)
                            .add(jLabelModified)
                            .add(jLabelBuild))
                        .add(0, 0, Short.MAX_VALUE)))
                )
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
                .add(jLabel1, GroupLayout.PREFERRED_SIZE, 293, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel2)
                    .add(jLabelDBVersion))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jLabel3)
                .add(18, 18, 18)
                .add(jLabelModified)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabelBuild)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(2, 2, 2)
                        .add(jPanel2, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addContainerGap())
                    .add(jPanel1Layout.createSequentialGroup()
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(jLabelLicence)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                )
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // The content pane holds only jPanel1 at its preferred height, which together with
        // setResizable(false) fixes the window size once pack runs.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );
        pack();
    }// </editor-fold>

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // The same release of the window that the title-bar close performs under DISPOSE_ON_CLOSE.
        dispose();
    }

    // Variables declaration - do not modify
    private JButton jButtonOK;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabelBuild;
    private JLabel jLabelDBVersion;
    private JLabel jLabelLicence;
    private JLabel jLabelModified;
    private JPanel jPanel1;
    private JPanel jPanel2;
    // End of variables declaration

}
