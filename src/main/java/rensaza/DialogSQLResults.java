/*
 * Runs one SQL statement against the database held by SBdb and either applies it as a change or
 * shows its rows in a dialog table. The constructor hands off to init, which scans the statement
 * for data-changing keywords. On a match it checks privileges, executes, asks whether to commit,
 * sets wasUpdate and builds no window. Otherwise it reads the result set into lists, copies them
 * into the table model, and only then calls initComponents followed by postInit, which needs the
 * components to exist. Save As writes the loaded rows to a tab- or comma-delimited file.
 */
package rensaza;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import rensaza.table.ColumnSortResetHandler;

import model2_1.Lastval;
import model2_1.SBdb;

import util.SBException;
import util.SBPermissionException;
import util.gridwriter.CSVWriter;
import util.table.ColumnsAutoSizer;

public class DialogSQLResults
		extends JDialog {
	/**
	 * Array-backed model: data is null until the query path fills it, and columntitles feeds the
	 * headers in postInit rather than getColumnName.
	 */
	private static class TableModelSQLResults
			extends AbstractTableModel {
		String columntitles[];
		String data[][] = null;

		public int getRowCount() {
			if (data == null) return 0;
			return data.length;
		}

		public int getColumnCount() {
			if (data == null) return 0;
			// Reading data[0] is reached only after init has rejected an empty result, so a
			// non-null data always has at least one row.
			return data[0].length;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			if (data == null) return "";
			if (rowIndex > data.length) {
				return "Row index outside range";
			}
			if (columnIndex > data[0].length) {
				return "Column index outside range";
			}
			return data[rowIndex][columnIndex];
		}
	}

	private final TableModelSQLResults model = new TableModelSQLResults();

	private final SBdb db;

	/**
	 * Row count above which init asks before building the table.
	 */
	private final int LARGE_TABLE_THRESHOLD = 20000;

	/**
	 * Either flag being true means initComponents never ran, so the dialog has no components to
	 * show.
	 */
	boolean wasUpdate = false;
	boolean displayCancelled = false;

	int columns;
	/**
	 * Raw rows from the result set, one list of column strings per row, kept until the Runnable
	 * copies them into model.data.
	 */
	List<List> rows;

	String sql;

	private JButton jButtonClose;
	private JButton jButtonSaveAs;
	private JLabel jLabelNRows;
	private JScrollPane jScrollPane1;
	private JScrollPane jScrollPane2;
	private JTable jTableSQLResults;
	private JTextArea jTextAreaQuery;

	public DialogSQLResults(Frame parent, boolean modal, SBdb db, String sql, int timeout)
			throws SQLException, SBException, SBPermissionException {
		super(parent, modal);
		this.db = db;
		this.sql = sql;
		init(timeout);
	}

	private void init(int timeout)
			throws SQLException, SBException, SBPermissionException {
		// The statement is closed by try-with-resources, and the finally block restores the cursor
		// on every exit, including thrown exceptions.
		try (Statement stmt = db.getDatabase().createStatement()) {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			try {
				// A failure to set the timeout is only printed; execution goes on.
				stmt.setQueryTimeout(timeout);
			} catch (SQLException ex) {
				System.out.println("Error setting timeout: " + ex.toString());
			}
			String sqlLower = sql.toLowerCase().replaceAll("\\s+", " ");
			// A test on the lower-cased text with whitespace runs collapsed to one space: any of
			// these words starting a word and followed by whitespace, anywhere in the statement,
			// sends it down the update path. A name such as last_update does not.
			for (String dis : new String[]{"insert ", "update ", "delete ", "drop ", "truncate ", "alter table ", "alter ", "create ", "merge ", "grant ", "revoke "}) {
				if (sqlLower.matches("(?s).*\\b" + dis + ".*")) {
					// Privileges are checked before anything is executed, so a user without bit
					// value 64 runs nothing.
					if ((db.getUser().getPriv() & 64) == 0) {
						throw new SBPermissionException("You must be a super user to use the expression '" + dis + "'.");
					}

					// The confirmation shortens long text: an 80-character statement shows its
					// first 57 characters plus "...", 60 in all.
					int nUpdated = stmt.executeUpdate(db.modQuery(sql));
					int opt = JOptionPane.showConfirmDialog(
							getParent(),
							(sql.length() > 60 ? sql.substring(0, 57) + "..." : sql)
									+ "\n\nNumber of rows updated: " + nUpdated
									+ "\nCommit?",
							"StrataBugs update",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.INFORMATION_MESSAGE);
					// Only Yes commits; No or closing the prompt rolls back.
					if (opt == JOptionPane.YES_OPTION) {
						db.commit();
					} else {
						db.doRollback();
					}

					wasUpdate = true;

					// Leaving here skips the whole display path, so no components are created.
					return;
				}
			}
			// execute returns true only when the statement produced a result set; false sends it
			// to the update-count branch below.
			boolean queryResultType = stmt.execute(db.modQuery(sql));
			if (queryResultType) {
				try (ResultSet rs = stmt.getResultSet()) {
					columns = rs.getMetaData().getColumnCount();
					if (columns == 0) {
						throw new SBException("The query produced no results.");
					}
					model.columntitles = new String[columns];
					for (int i = 0; i < columns; i++) {
						// JDBC columns are numbered from 1, so title i comes from column i + 1.
						model.columntitles[i] = rs.getMetaData().getColumnLabel(i + 1);
					}
					rows = new LinkedList();
					while (rs.next()) {
						List<String> row = new LinkedList();
						for (int i = 1; i <= columns; i++) {
							// A SQL NULL arrives as a null string; the save routine writes it as
							// an empty field.
							row.add(rs.getString(i));
						}
						rows.add(row);
					}
					// Rejecting zero rows keeps the invariant that getColumnCount may read
					// data[0].
					if (rows.isEmpty()) {
						throw new SBException("The query produced no results.");
					}
				}
				Runnable r = new Runnable() {
					public void run() {
						model.data = new String[rows.size()][columns];
						for (int row = 0; row < rows.size(); row++) {
							List<String> rowData = rows.get(row);
							for (int col = 0; col < columns; col++) {
								model.data[row][col] = rowData.get(col);
							}
						}
						// initComponents must come first because postInit sets text, fonts and
						// headers on the components it creates.
						DialogSQLResults.this.initComponents();
						DialogSQLResults.this.postInit(DialogSQLResults.this.sql);
					}
				};
				// Above 20000 rows the user must confirm. Only an explicit No cancels; closing the
				// prompt returns CLOSED_OPTION and still displays. When accepted, the table is
				// built synchronously, before the constructor returns.
				if (rows.size() > LARGE_TABLE_THRESHOLD) {
					int opt = JOptionPane.showConfirmDialog(getParent(),
							"The query produced " + rows.size()
									+ " rows. Do you still want to display them?",
							"SQL Query",
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (opt == JOptionPane.NO_OPTION) {
						displayCancelled = true;
					} else {
						r.run();
					}
				} else {
					r.run();
				}

			} else {
				// Both outcomes throw, so a statement that passed the keyword scan but still
				// changed rows is reported as an error carrying its count, e.g. "The query updated
				// 3 records."
				int rowsUpdated = stmt.getUpdateCount();
				if (rowsUpdated == 0) {
					throw new SBException("The query finished with no records updated.");
				}
				throw new SBException("The query updated " + rowsUpdated + " records.");
			}
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
	}

	private void postInit(String sql) {
		setTitle("StrataBugs Query Results");

		jTextAreaQuery.setText(sql);
		Font font = jTableSQLResults.getTableHeader().getFont();
		// Style 1 is Font.BOLD, so the header keeps its face and size but becomes bold.
		font = new Font(font.getName(), 1, font.getSize());

		jTableSQLResults.getTableHeader().setFont(font);
		// Sorting reorders only the view; model.data keeps query order, which is the order Save As
		// writes rows in.
		jTableSQLResults.setRowSorter(new TableRowSorter(model));
		new ColumnSortResetHandler(jTableSQLResults).attach();
		for (int i = 0; i < model.getColumnCount(); i++) {
			// The model does not supply column names, so without this the headers would show the
			// default spreadsheet-style letters.
			jTableSQLResults.getColumnModel().getColumn(i).setHeaderValue(model.columntitles[i]);
		}
		model.fireTableDataChanged();
		ColumnsAutoSizer.sizeColumnsToFit(jTableSQLResults);
		getRootPane().setDefaultButton(jButtonClose);

		jLabelNRows.setText("Number of rows selected: " + model.data.length);
	}

	private void initComponents() {
		jButtonClose = new JButton();
		jScrollPane1 = new JScrollPane();
		jTableSQLResults = new JTable();
		jButtonSaveAs = new JButton();
		jLabelNRows = new JLabel();
		jScrollPane2 = new JScrollPane();
		jTextAreaQuery = new JTextArea();

		// Closing the window disposes it, the same as the Close button.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		jButtonClose.setText("Close");
		jButtonClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				DialogSQLResults.this.jButtonCloseActionPerformed(evt);
			}
		});

		jTableSQLResults.setModel(model);
		jTableSQLResults.setGridColor(new Color(204, 204, 204));
		jScrollPane1.setViewportView(jTableSQLResults);

		jButtonSaveAs.setText("Save as...");
		jButtonSaveAs.setToolTipText("Save the current list as a text file");
		jButtonSaveAs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				DialogSQLResults.this.jButtonSaveAsActionPerformed(evt);
			}
		});

		jLabelNRows.setText("Number of rows selected: ");

		jTextAreaQuery.setEditable(false);
		jTextAreaQuery.setBackground(new Color(204, 204, 204));
		jTextAreaQuery.setColumns(20);
		jTextAreaQuery.setRows(2);
		jScrollPane2.setViewportView(jTextAreaQuery);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addGroup(layout.createSequentialGroup()
												.addComponent(jLabelNRows, -2, 443, -2)
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, 32767)
												.addComponent(jButtonSaveAs)
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(jButtonClose))
										.addComponent(jScrollPane1, -1, 1253, 32767)
										.addComponent(jScrollPane2))
								.addContainerGap()));

		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
								.addComponent(jScrollPane2, -2, 46, -2)
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(jScrollPane1, -1, 502, 32767)
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
										.addComponent(jButtonClose)
										.addComponent(jButtonSaveAs)
										.addComponent(jLabelNRows))
								.addContainerGap()));

		pack();
	}

	private void jButtonCloseActionPerformed(ActionEvent evt) {
		dispose();
	}

	/**
	 * Only comma output is passed through CSVWriter.toField; tab output writes values unchanged.
	 */
	private static String csvField(String value, char delim) {
		return delim == ',' ? CSVWriter.toField(value) : value;
	}

	private void jButtonSaveAsActionPerformed(ActionEvent evt) {
		String[] extensions = {"txt", "csv"};
		String[] descriptions = {"TAB delimited text files", "Commas Separated Values text files"};
		// A null file means the user chose nothing, and the method then does nothing.
		File file = SbugsIO.chooseFileToWrite(db, this, "JLISTFILE", "JLISTFILE", extensions, descriptions, null);
		SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
		Date date = new Date();

		if (file != null) {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			try {
				// The delimiter follows the extension, compared case-insensitively: "Data.CSV"
				// gets commas, "out.txt" tabs, and "results" becomes "results.txt" with tabs.
				char delim = '\t';
				String fileName = file.getPath();
				if (!fileName.toLowerCase().endsWith(".txt")) {
					if (fileName.toLowerCase().endsWith(".csv")) {
						delim = ',';
					} else {
						fileName = fileName + ".txt";
					}
				}
				try (FileWriter out = new FileWriter(fileName)) {
					out.write("StrataBugs output: " + df.format(date) + "\r\n\r\n");

					// Header fields go in the on-screen column order, each followed by the
					// delimiter, so the header line ends with a trailing delimiter.
					Enumeration headers = jTableSQLResults.getColumnModel().getColumns();
					while (headers.hasMoreElements()) {
						TableColumn column = (TableColumn) headers.nextElement();
						out.write(csvField("" + column.getHeaderValue(), delim) + delim);
					}
					out.write("\r\n");
					for (String[] data : model.data) {
						// Each row opens with a line break; after the header's own break this
						// leaves one blank line before the first data row.
						out.write("\r\n");
						for (int col = 0; col < data.length; col++) {
							// convertColumnIndexToModel maps each view position to its model
							// column, so data fields line up with the header order even after
							// columns are dragged.
							String cell = data[jTableSQLResults.convertColumnIndexToModel(col)];
							out.write((col > 0 ? Character.valueOf(delim) : "")
									+ ((cell != null) ? csvField(cell, delim) : ""));
						}
					}

					out.write("\r\n");
				}
				if (JOptionPane.showConfirmDialog(this, "File '" + fileName + "' written", "File Saved",
						JOptionPane.OK_CANCEL_OPTION) == 0) {
					try {
						Lastval.putString(this.db, "JLISTFILE", fileName);
						db.commit();
					} catch (SQLException sqlEx) {
						sqlEx.printStackTrace();
					}
				}
			} catch (IOException ex) {
				// Write errors are reported to the user, and the cursor is still reset by the
				// finally block.
				JOptionPane.showMessageDialog(this, "Error writing file: " + ex.getMessage());
				ex.printStackTrace();
			} finally {
				setCursor(Cursor.getDefaultCursor());
			}
		}

	}
}
