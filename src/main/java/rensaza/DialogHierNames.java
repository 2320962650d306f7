/*
 * Lets the user rename the hierarchy level labels for a fixed list of interval types and save them
 * to the database. On construction the names of every listed type are loaded into a map keyed by
 * type, and the combo box lists the type names after a <Select> entry. Choosing an entry sets
 * igdType, which the table model reads for its row count and its cells, so the table edits the
 * arrays of the selected type inside that map. OK checks the names of all types, writes the whole
 * map through IGDIntervalZone.updateHierNames and commits; Cancel disposes without writing.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import model2_1.IGDInterval;
import model2_1.IGDIntervalZone;
import model2_1.SBdb;

import util.SB;
import util.exception.StackError;

/**
 * Allows the user to change the labels on the
 * interval/hierarchy levels
 *
 */
public class DialogHierNames extends JDialog {

    /**
     * Used only by OK to write and commit the names, and handed to the SQL error display.
     */
    private final SBdb sbdb;
    /**
     * Creates new form DialogHierNames
     */
    public DialogHierNames(Frame parent, boolean modal, SBdb sbdb) {
        super(parent, modal);
        this.sbdb = sbdb;
        // The field initializers for hierNames, model and comboModel have already run after super,
        // so initComponents can attach model and comboModel. init must come after it, because it
        // fills comboModel and configures the table's columns.
        initComponents();
        init();
    }

    /**
     * Both arrays are indexed by column number in init, so each needs an entry for every column
     * the model reports.
     */
    private static final String[] titles = {"Level", "Name"};
    private static final int[] widths = {20, 80};

    /**
     * Reads and writes hierNames.get(igdType) directly: rows are levels, column 0 is the one-based
     * level number, and column 1 is the editable name.
     */
    private class HierNamesTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            // igdType 0, the int default before any type is chosen, yields an empty table instead
            // of looking up a type that has no map entry.
            if (igdType == 0) {
                return 0;
            }
            // getValueAt indexes the stored name array by row, so this count must not exceed that
            // array's length.
            return IGDIntervalZone.getNHier(igdType, true);
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Object getValueAt(int row, int col) {
            if (igdType == 0) {
                return null;
            }
            switch (col) {
                case 1:
                    return hierNames.get(igdType)[row];
                default:
                    // Table rows are zero-based, so row 2 shows level 3.
                    return "" + (row + 1);
            }
        }

        @Override
        public void setValueAt(Object o, int row, int col) {
            switch (col) {
                case 1:
                    // Trims before truncating, so '  Upper  ' becomes 'Upper' and a 35-character
                    // name keeps its first 30 characters. An all-blank entry becomes empty here
                    // and is rejected later by OK.
                    String s = o.toString().trim();
                    if (s.length() > 30) {
                        s = s.substring(0, 30);
                    }
                    // Writes into the array held in the map, so the edit survives switching to
                    // another type and reaches the database only when OK succeeds.
                    hierNames.get(igdType)[row] = s;
                    break;
            }
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            switch (col) {
                case 1:
                    return true;
                default:
                    return false;
            }
        }
    }
    //HashMap stores names for all types
    //Note that the mapping of interval IDs is done within the map
    //i.e. uses Integer IGD_TYPE from IGDInterval
    private final HashMap<Integer, String[]> hierNames = new HashMap<>();

    //this is the selected  type
    private int igdType;

    private final HierNamesTableModel model = new HierNamesTableModel();
    private final DefaultComboBoxModel comboModel = new DefaultComboBoxModel();

    /**
     * The order of this array sets the order of the type names in the combo box, after the
     * <Select> entry at index 0.
     */
    private static final int[] igdTypes = {3, 2, 4, 10, 26};

    private void init() {
        // Index 0 is a placeholder that is not a type; it must be added before the selection below
        // so that index 0 exists.
        comboModel.addElement("<Select>");
        // Store hier names keyed by type
        for (int igdTypeCode : igdTypes) {
            //needs to be an object to be key
            Integer igdTypeKey =  igdTypeCode;
            comboModel.addElement(IGDInterval.getIGDName(igdTypeKey));
            // Names for every listed type are loaded up front, so the OK check and the save cover
            // all types, not only the one on screen.
            hierNames.put(igdTypeKey,
                    IGDIntervalZone.getHierNames(igdTypeKey));
        }
        jComboBoxType.setSelectedIndex(0);
        SB.setTableHeaderBold(jTableHierNames);
        TableColumnModel columnModel
                = jTableHierNames.getTableHeader().getColumnModel();
        for (int i = 0; i < model.getColumnCount(); i++) {
            columnModel.getColumn(i).setHeaderValue(titles[i]);
            columnModel.getColumn(i).setPreferredWidth(widths[i]);
        }
        setTitle("Hierarchy Level Labels");
        getRootPane().setDefaultButton(jButtonOK);

    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")    
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        jTableHierNames = new JTable();
        jLabel1 = new JLabel();
        jComboBoxType = new JComboBox<>();
        jButtonCancel = new JButton();
        jButtonHelp = new JButton();
        jButtonOK = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        jTableHierNames.setModel(model);
        jScrollPane1.setViewportView(jTableHierNames);

        jLabel1.setText("Type:");

        jComboBoxType.setModel(comboModel);
        jComboBoxType.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxTypeActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        jButtonHelp.setText("Help");
        jButtonHelp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonHelpActionPerformed(evt);
            }
        });

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboBoxType, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jButtonOK)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonHelp)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancel)))
                .addContainerGap())
        );

        // Keeps OK, Help and Cancel at the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jButtonCancel, jButtonHelp, jButtonOK});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(jComboBoxType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 174, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonCancel)
                    .addComponent(jButtonHelp)
                    .addComponent(jButtonOK))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    private void jButtonCancelActionPerformed(ActionEvent evt) {                                              
        dispose();
    }                                             

    private void jButtonOKActionPerformed(ActionEvent evt) {                                          
        // An unfinished cell edit is committed first through setValueAt; if the editor rejects its
        // value, the dialog stays open with nothing saved.
        if (jTableHierNames.isEditing()
                && !jTableHierNames.getCellEditor().stopCellEditing()) {
            return;
        }
        //perform some checks, we don't want blanks
        for (Map.Entry<Integer, String[]> entry : hierNames.entrySet()) {
            for (String s : entry.getValue()) {
                if (s.isEmpty()) {
                    JOptionPane.showMessageDialog(this,
                            "Blank name in "+
                            IGDInterval.getIGDName(entry.getKey()),
                            getTitle(), JOptionPane.WARNING_MESSAGE);
                    return;
                }
                assert s.length()<=30;
            }
        }
        try {
        // The dialog closes only if both the write and the commit succeed. On an SQL or runtime
        // error the error is shown and the dialog stays open with the edits still in the map.
        IGDIntervalZone.updateHierNames(sbdb, hierNames);
        sbdb.commit();
        dispose();
        } catch (SQLException sql) {
            FrameRensaza.showStackError("SQL Error", sql, sbdb);
        } catch (RuntimeException re) {
            StackError.showStackError("", re);
        }
    }                                         

    private void jComboBoxTypeActionPerformed(ActionEvent evt) {                                              
        // The selected item's text is mapped back to a type code, and fireTableDataChanged makes
        // the table re-read its row count and cells for that type.
        igdType = IGDIntervalZone.getIGDType(jComboBoxType.getSelectedItem().toString());
        model.fireTableDataChanged();
    }                                             

    private void jButtonHelpActionPerformed(ActionEvent evt) {                                            
        // Opens this dialog's help page through the main frame; nothing is saved or closed.
        FrameRensaza.openHelp("dialogHierNames.html");
    }                                           


    // Variables declaration - do not modify                     
    private JButton jButtonCancel;
    private JButton jButtonHelp;
    private JButton jButtonOK;
    private JComboBox jComboBoxType;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JTable jTableHierNames;
    // End of variables declaration                   
}
