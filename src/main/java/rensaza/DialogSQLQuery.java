/*
 * A Swing dialog where the user types one or more SQL statements, or picks a prepared query that
 * writes SQL into the text area, and then runs each statement through DialogSQLResults. The
 * constructor builds the components and then calls init, which fills the combo model, adds a grey
 * label for each database type and shows the table prefix. Choosing a prepared query colours those
 * labels to show which database types it suits. The typesSet flag records that they are coloured,
 * so the first keystroke in the SQL area turns them light grey again. The inInit flag blocks the
 * combo handler while the model is being filled.
 */
package rensaza;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.border.TitledBorder;

import model2_1.SBdb;
import model2_1.SBdb.DBType;

import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.exception.StackError;

/**
 * Dialogue for entering SQL queries to run, or selecting prepared ones.
 * The SQL query should be fully formed as entered on the input screen
 */
public class DialogSQLQuery extends javax.swing.JDialog {
	/**
	 * Source of the connection, database type, table prefix, sample-depth setting and table-name
	 * mapping; every handler reads it and it is passed on to the result and builder dialogs.
	 */
	private final SBdb db;

	/**
	 * Combo labels; their order must match the ITEM_ constants below, because the combo handler
	 * switches on the selected index, not on the text.
	 */
	private final String[] queries = {"Chronostrat/age at formation",
			"Age/formation/zone within 30m of TD",
			"Bioevents within 30m of TD (base depth, metres)",
			"Bioevents within 100ft of TD (top depth, feet)",
			"Deepest bioevent(s) (by well selection). Default version only"
	};
	/**
	 * Positions in queries and in the combo model; reordering queries without renumbering these
	 * would run the wrong prepared query.
	 */
	static final int ITEM_CHRONO = 0;
	static final int ITEM_TD = 1;
	static final int ITEM_EVENT_TD_M = 2;
	static final int ITEM_EVENT_TD_F = 3;
	static final int ITEM_DEEP_EVENT = 4;

	/**
	 * Shared with jComboBoxQuery in initComponents; it stays empty until init adds the labels.
	 */
	DefaultComboBoxModel model = new DefaultComboBoxModel();
	/**
	 * Stays true until init finishes, so any action event the combo fires while its first item is
	 * added or selected does not open the chronostrat builder.
	 */
	boolean inInit = true;

	/**
	 * Creates new form DialogSQLQuery
	 */
	public DialogSQLQuery(java.awt.Frame parent, boolean modal, SBdb db) {
		// initComponents must run before init, since init uses jButtonRun, jComboBoxQuery,
		// jPanelDBTypes and jTextFieldTablePrefix, which it creates.
		super(parent, modal);
		this.db = db;
		initComponents();
		init();
	}

	private void init() {
		this.setTitle("StrataBugs Query");

		// Makes Run the root pane's default button.
		this.getRootPane().setDefaultButton(jButtonRun);

		/* Add the query types to the combo box */
		for (String strg : queries) {
			model.addElement(strg);
		}

		jComboBoxQuery.repaint();

		/* Add the RDBMS types to the panel */
		for (SBdb.DBType dbType : SBdb.DBType.values()) {
			// Each label's text is the type's name, and setDBType finds labels by comparing that
			// text; labels start grey and unrelated to any query.
			JLabel jLabelDBType = new JLabel(dbType.getName());
			jLabelDBType.setForeground(Color.gray);
			Font font = jLabelDBType.getFont();
			jLabelDBType.setFont(font.deriveFont(Font.BOLD));
			jPanelDBTypes.add(jLabelDBType);
		}

		// Set the title of the Database Support panel to reflect the current database
		((TitledBorder) jPanelDBTypes.getBorder()).setTitle("Current database: " + db.getDBType().getName());

		// A prefix such as "SB" is shown as "SB.", the form a table name takes when qualified; a
		// null or empty prefix leaves the read-only field blank.
		if (db.getTablePrefix() != null && db.getTablePrefix().length() > 0) {
			jTextFieldTablePrefix.setText(db.getTablePrefix() + ".");
			if (db.getDBType() == SBdb.DBType.ORACLE) {
				// Don't think this will make any difference to whether the schema is found or not...
				try {
					System.out.println("Altering session for table prefix...");
					// For Oracle the session's current schema is set to the prefix; any failure is
					// only printed, and the dialog still opens.
					Statement stmt = db.getDatabase().createStatement();
					stmt.executeUpdate("ALTER SESSION SET CURRENT_SCHEMA=" + db.getTablePrefix());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		// From here on, combo selections reach the prepared-query handler.
		inInit = false;
	}

	/* Tag a database type */
	private void setDBType(SBdb.DBType dbType, boolean isActive, boolean isCompatible) {
		// Set before the search, so even a type with no matching label marks the panel as
		// coloured. Colours: active and compatible is dark green (0,150,0), active but
		// incompatible is red, inactive is light grey. Only the first label whose text equals the
		// type name is changed.
		typesSet = true;
		for (Component comp : jPanelDBTypes.getComponents()) {
			if (comp instanceof JLabel) {
				JLabel label = (JLabel) comp;
				if (label.getText().equals(dbType.getName())) {
					Color colour;
					if (isActive) {
						if (isCompatible) {
							colour = new Color(0, 150, 0);
						} else {
							colour = Color.red;
						}
					} else {
						colour = Color.lightGray;
					}
					label.setForeground(colour);
					break;
				}
			}
		}
	}
	/**
	 * True while labels carry query-specific colours; set by setDBType, cleared by resetDBType.
	 */
	boolean typesSet = false;

	/* Reset all the database types */
	private void resetDBType() {
		// Reset all the types to light gray
		if (!typesSet) {
			// Nothing to undo if no query has coloured the labels, so repeated keystrokes cost
			// nothing.
			return;
		}
		for (Component comp : jPanelDBTypes.getComponents()) {
			if (comp instanceof JLabel) {
				JLabel label = (JLabel) comp;
				label.setForeground(Color.lightGray);
			}
		}
		// The next keystroke will skip the reset until another prepared query is chosen.
		typesSet = false;
	}

	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is
	 * always regenerated by the Form Editor.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		jButtonClose = new javax.swing.JButton();
		jButtonRun = new javax.swing.JButton();
		jScrollPane1 = new javax.swing.JScrollPane();
		jTextAreaSql = new javax.swing.JTextArea();
		jLabel1 = new javax.swing.JLabel();
		jLabel2 = new javax.swing.JLabel();
		jComboBoxQuery = new javax.swing.JComboBox();
		jPanelDBTypes = new javax.swing.JPanel();
		jLabel3 = new javax.swing.JLabel();
		jTextFieldTablePrefix = new javax.swing.JTextField();
		jLabel4 = new javax.swing.JLabel();
		jTextFieldTimeout = new javax.swing.JTextField();

		// Closing the window disposes the dialog, the same as the Close button.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		jButtonClose.setText("Close");
		jButtonClose.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonCloseActionPerformed(evt);
			}
		});

		jButtonRun.setText("Run...");
		jButtonRun.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonRunActionPerformed(evt);
			}
		});

		jTextAreaSql.setColumns(20);
		jTextAreaSql.setRows(5);
		jTextAreaSql.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyTyped(java.awt.event.KeyEvent evt) {
				jTextAreaSqlKeyTyped(evt);
			}
		});
		jScrollPane1.setViewportView(jTextAreaSql);

		jLabel1.setText("Enter query to run...");

		jLabel2.setText("...or select prepared query:");

		// Binds the combo to the shared model that init fills.
		jComboBoxQuery.setModel(model);
		jComboBoxQuery.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jComboBoxQueryActionPerformed(evt);
			}
		});

		jPanelDBTypes.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Database support", javax.swing.border.TitledBorder.CENTER, javax.swing.border.TitledBorder.DEFAULT_POSITION));

		jLabel3.setText("Table name prefix (if required):");

		// The prefix is display-only; it comes from db in init.
		jTextFieldTablePrefix.setEditable(false);

		jLabel4.setText("Query timeout (seconds): ");

		// Matches the fallback of 30 used in the Run handler when the field is empty.
		jTextFieldTimeout.setText("30");
		jTextFieldTimeout.setToolTipText("Use a value of zero for no timeout");
		jTextFieldTimeout.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jTextFieldTimeoutActionPerformed(evt);
			}
		});
		// Keystrokes are checked by jTextFieldTimeoutKeyTyped.
		jTextFieldTimeout.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyTyped(java.awt.event.KeyEvent evt) {
				jTextFieldTimeoutKeyTyped(evt);
			}
		});

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(jPanelDBTypes, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addComponent(jLabel4)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jTextFieldTimeout, javax.swing.GroupLayout.PREFERRED_SIZE, 44, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(jButtonRun)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jButtonClose))
				.addComponent(jScrollPane1)
				.addGroup(layout.createSequentialGroup()
				.addComponent(jLabel1)
				.addGap(91, 91, 91)
				.addComponent(jLabel2)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jComboBoxQuery, 0, 434, Short.MAX_VALUE))
				.addGroup(layout.createSequentialGroup()
				.addComponent(jLabel3)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jTextFieldTablePrefix)))
				.addContainerGap())
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addGap(11, 11, 11)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
				.addComponent(jLabel1)
				.addComponent(jLabel2)
				.addComponent(jComboBoxQuery, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanelDBTypes, javax.swing.GroupLayout.PREFERRED_SIZE, 51, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
				.addComponent(jLabel3)
				.addComponent(jTextFieldTablePrefix, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 282, Short.MAX_VALUE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
				.addComponent(jButtonClose)
				.addComponent(jButtonRun)
				.addComponent(jLabel4)
				.addComponent(jTextFieldTimeout, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addContainerGap())
				);

		pack();
	}// </editor-fold>//GEN-END:initComponents

	private void jButtonCloseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCloseActionPerformed
		this.dispose();
	}//GEN-LAST:event_jButtonCloseActionPerformed

	private void jButtonRunActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonRunActionPerformed
		// The whole text area may hold several statements.
		String queryStack = this.jTextAreaSql.getText();

		// Only a truly empty area is refused; text made only of spaces passes here, and its pieces
		// are then each skipped as blank.
		if (queryStack.isEmpty()) {
			JOptionPane.showMessageDialog(this, "No query entered", getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Every semicolon ends a statement, and String.split drops trailing empty pieces, so
		// "select 1; select 2;" gives two statements.
		String[] splitQueries = queryStack.split(";");
		for (String query : splitQueries) {
			try {
				this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				// The timeout is read again for each statement; a value that won't parse throws
				// NumberFormatException, which the RuntimeException branch reports.
				int queryTimeout = 30;
				if (!jTextFieldTimeout.getText().isEmpty()) {
					queryTimeout = Integer.parseInt(jTextFieldTimeout.getText());
				}
				if (query.trim().isEmpty()) {
					// Not supposed to have this much white space in the input
					continue;
				}
				// The results dialog runs the statement as it is built, so SQL errors surface here
				// as SQLException; the parent is cast to Frame.
				DialogSQLResults dialog = new DialogSQLResults((Frame) this.getParent(), false, db, query, queryTimeout);

				// If an update statement, refresh isn't possible, so don't display a dialogue.
				if (dialog.wasUpdate || dialog.displayCancelled) {
					continue;
				}

				// Offset 30 pixels up and left of this dialog, so the result windows don't hide it
				// entirely.
				dialog.setLocation(this.getX() - 30, this.getY() - 30);
				dialog.setVisible(true);
			} catch (SQLException ex) {
				// A failed statement is reported and rolled back, then the loop continues with the
				// next piece.
				JOptionPane.showMessageDialog(this, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
				db.doRollback();    // Should do this anyway with errored SQL
				ex.printStackTrace();
			}catch (SBException | SBPermissionException ex) {
				JOptionPane.showMessageDialog(this, ex.getMessage(), this.getTitle(), JOptionPane.WARNING_MESSAGE);
			} catch (RuntimeException ex) {
				StackError.showStackError(ex.getMessage(), ex);
			}finally {
				// Restored after every statement, including skipped and failed ones.
				this.setCursor(Cursor.getDefaultCursor());
			}
		}
	}//GEN-LAST:event_jButtonRunActionPerformed

	private void jComboBoxQueryActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBoxQueryActionPerformed
		// Ignores events fired while init fills the model.
		if (inInit) {
			return;
		}

		// An index of -1 (no selection) matches no case and does nothing.
		int index = jComboBoxQuery.getSelectedIndex();
		try {
			switch (index) {
				case ITEM_CHRONO:
					// Modal builder dialog; only on OK does its SQL replace the text area, but the
					// labels are coloured whether or not it was cancelled.
					DialogSQQueryLstrat dialog = new DialogSQQueryLstrat(this, true, db);
					dialog.setLocationRelativeTo(this);
					dialog.setVisible(true);
					if (dialog.isOK()) {
						jTextAreaSql.setText(dialog.sql);
					}

					// Chronostrat query is compatible with Oracle only; Access is flagged as incompatible
					setDBType(DBType.ORACLE, true, true);
					setDBType(DBType.ACCESS, true, false);
					setDBType(DBType.MYSQL, false, false);
					setDBType(DBType.SQLITE, false, false);
					setDBType(DBType.MSSQLSERVER, false, false);
					break;
				case ITEM_TD:
					// Rows for intervals whose top or base sample lies within 30 depth units above
					// the well's TD; for a TD of 2500, a sample at 2475 qualifies. The igd table
					// is named as written, not through DBTableName.
					jTextAreaSql.setText("select w.well_name as Well_Name, w.td as TD, i.upp_inf AS Interval_Upper, i.low_inf AS Interval_Lower,"
							+ " s1.base_depth as Top_Depth, s2.base_depth as Base_Depth \n"
							+ "FROM " + db.DBTableName("wells") + " w, igd i, " + db.DBTableName("well_ident") + " v, " + db.DBTableName("samples") + " s1, " + db.DBTableName("samples") + " s2 "
							+ "\nWHERE v.well_id=i.well_id and v.well_code=w.well_code"
							+ " and s1.well_id=v.well_id and "
							+ "\ns2.well_id=v.well_id and i.top_id=s1.samp_id and i.base_id=s2.samp_id"
							+ " and (s1.base_depth >= w.td-30 or s2.base_depth >= w.td-30)");
					// TD query is compatible with Oracle and Access
					setDBType(DBType.ORACLE, true, true);
					setDBType(DBType.ACCESS, true, true);
					setDBType(DBType.MYSQL, false, false);
					setDBType(DBType.SQLITE, false, false);
					setDBType(DBType.MSSQLSERVER, false, false);
					break;
				case ITEM_EVENT_TD_M:
					// Each event whose sample base depth is at least TD minus 30 is listed, with
					// depth and TD in stored units.
					jTextAreaSql.setText("select w.well_name as Well_Name, w.td AS TD, e.ev_type AS EventType, ed.name AS Event, s.base_depth AS Depth FROM "
							+ db.DBTableName("wells") + " w, " + db.DBTableName("events") + " e, " + db.DBTableName("eventdic") + " ed, "
							+ db.DBTableName("well_ident") + " v, " + db.DBTableName("samples") + " s "
							+ "WHERE v.well_id=e.well_id AND v.well_code=w.well_code AND s.well_id=v.well_id AND "
							+ "e.samp_id=s.samp_id AND e.ev_id=ed.ev_id AND s.base_depth >= w.td-30 ");
					// Bio event query is compatible with Oracle and Access
					setDBType(DBType.ORACLE, true, true);
					setDBType(DBType.ACCESS, true, true);
					setDBType(DBType.MYSQL, false, false);
					setDBType(DBType.SQLITE, false, false);
					setDBType(DBType.MSSQLSERVER, false, false);
					break;
				case ITEM_EVENT_TD_F:
					// Output is divided by .3048 to give feet, while the filter compares in stored
					// units: a TD of 2000 keeps samples with top depth of at least 1967 and shows
					// TD as about 6561.7.
					jTextAreaSql.setText("select w.well_name as Well_Name, w.td/.3048 AS TD, e.ev_type AS EventType, ed.name AS Event, s.top_depth/.3048 AS Depth FROM "
							+ db.DBTableName("wells") + " w, " + db.DBTableName("events") + " e, " + db.DBTableName("eventdic") + " ed, "
							+ db.DBTableName("well_ident") + " v, " + db.DBTableName("samples") + " s "
							+ "WHERE v.well_id=e.well_id AND v.well_code=w.well_code AND s.well_id=v.well_id AND "
							+ "e.samp_id=s.samp_id AND e.ev_id=ed.ev_id AND s.top_depth >= w.td-33 ");
					// Bio event query is compatible with Oracle and Access
					setDBType(DBType.ORACLE, true, true);
					setDBType(DBType.ACCESS, true, true);
					setDBType(DBType.MYSQL, false, false);
					setDBType(DBType.SQLITE, false, false);
					setDBType(DBType.MSSQLSERVER, false, false);
					break;
				case ITEM_DEEP_EVENT:
					// The text is placed in the LIKE pattern as typed, followed by %, so "A"
					// matches every well name starting with A.
					String wellName = JOptionPane.showInputDialog(this, "Well name search prefix");
					// db.useSampleTops chooses between top_depth and base_depth for every depth in
					// the query.
					String sampleDepthField = (db.useSampleTops() ? "top" : "base") + "_depth";
					// The inner subquery finds, for each well, the greatest sample depth that has
					// an interp_id 0 event; joining on that depth keeps only the deepest event or
					// events per well.
					jTextAreaSql.setText("SELECT w.well_name as Well_Name, w.td as TD, e.ev_type as EventType, ed.name AS Event, s." + sampleDepthField + "/0.3048 as DepthF,"
							+ sampleDepthField + " as DepthM"
							+ "\nFROM " + db.DBTableName("wells") + " w, " + db.DBTableName("events") + " e, " + db.DBTableName("eventdic") + " ed, "
							+ db.DBTableName("well_ident") + " v, " + db.DBTableName("samples") + " s "
							+ "\nINNER JOIN (SELECT e.well_id as well_id, max(s." + sampleDepthField + ") as maxd "
							+ "\n    FROM " + db.DBTableName("samples") + " s, " + db.DBTableName("events") + " e "
							+ "\n    WHERE e.well_id=s.well_id and e.samp_id=s.samp_id and e.interp_id=0 "
							+ "\n    GROUP BY e.well_id ) ss ON s.well_id=ss.well_id AND s." + sampleDepthField + "=ss.maxd"
							+ "\nWHERE v.well_id=e.well_id AND v.well_code=w.well_code AND s.well_id=v.well_id AND e.samp_id=s.samp_id AND e.ev_id=ed.ev_id AND e.interp_id=0 "
							+ "\nAND w.well_name like '" + wellName + "%'");
					// Bio event query is compatible with Oracle and Access
					setDBType(DBType.ORACLE, true, true);
					setDBType(DBType.ACCESS, true, true);
					setDBType(DBType.MYSQL, false, false);
					setDBType(DBType.SQLITE, false, false);
					setDBType(DBType.MSSQLSERVER, false, false);
					break;
			}
		} catch (Exception ex) {
			// Any failure while building a query is shown in the stack-error dialog instead of
			// leaving the combo handler.
			StackError.showStackError(ex.getMessage(), ex);
		}
	}//GEN-LAST:event_jComboBoxQueryActionPerformed

	/**
	 * Typing means the text no longer matches a prepared query, so the compatibility colours are
	 * cleared.
	 */
	private void jTextAreaSqlKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextAreaSqlKeyTyped
		if (typesSet) {
			resetDBType();
		}
	}//GEN-LAST:event_jTextAreaSqlKeyTyped

	private void jTextFieldTimeoutActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTextFieldTimeoutActionPerformed
	}//GEN-LAST:event_jTextFieldTimeoutActionPerformed

	/**
	 * SB.intFieldVal judges the field against a three-digit limit for this keystroke; a true
	 * result triggers a beep.
	 */
	private void jTextFieldTimeoutKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextFieldTimeoutKeyTyped
		// Only allow three digits
		// If wrong number of digits, or not numeric, beep
		if (SB.intFieldVal(jTextFieldTimeout, 3, evt, false)) {
			this.getToolkit().beep();
		}
	}//GEN-LAST:event_jTextFieldTimeoutKeyTyped


	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton jButtonClose;
	private javax.swing.JButton jButtonRun;
	private javax.swing.JComboBox jComboBoxQuery;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	/**
	 * Holds only the database-type labels added in init; its titled border names the current
	 * database.
	 */
	private javax.swing.JPanel jPanelDBTypes;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JTextArea jTextAreaSql;
	/**
	 * Read-only display of the table prefix with a trailing dot.
	 */
	private javax.swing.JTextField jTextFieldTablePrefix;
	private javax.swing.JTextField jTextFieldTimeout;
	// End of variables declaration//GEN-END:variables
}
