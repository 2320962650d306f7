/*
 * Shows the tables that can be copied from one SBdb to another, with the row count of each table
 * in both databases, and copies the ticked tables on a background worker. The shared `tables` list
 * holds the data: `init` fills it with counts and a default tick, the inner table model reads and
 * edits it for the JTable, and `copySelectedTables` walks it, copies and commits each ticked
 * table, then writes back the new target count. The constructor must call `initComponents` before
 * `init`, because `init` uses the JTable and progress bar that `initComponents` creates. The
 * `monitor` field links the copy loop to the progress bar and holds the interrupt flag.
 */
package rensaza;

import java.awt.Cursor;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

import rensaza.util.HelpUtils;

import model2_1.SBdb;

import util.ProgressBarMonitor;
import util.SB;
import util.exception.SqlCache;

public class DialogCopyDatabase extends javax.swing.JDialog {

  /**
   * Column headings, in the order given by the COL_ constants below, which index both this array
   * and `widths`.
   */
  private static final String[] titles = { "Table", "Source Rows", "Target Rows", "Select" };
  private static final int COL_TABLENAME = 0;
  private static final int COL_SOURCEROW = 1;
  private static final int COL_TARGETROWS = 2;
  private static final int COL_SELECT = 3;
  /**
   * Preferred widths for each column, in the same order as `titles`; `setupTable` reads one entry
   * per column, so this array needs at least `titles.length` entries.
   */
  private static final int[] widths = { 50, 30, 30, 20 };
  
  /**
   * One row of the dialog. A count is null when its row-count query failed. During a copy,
   * `targetRows` also holds -1 while the table is being copied and -2 after a failed copy.
   */
  private class TableCopy {
    String tableName;
    Integer sourceRows;
    Integer targetRows;
    boolean select;
  }
  
  /**
   * Stays null until `init` runs, and the model reports zero rows while it is null.
   */
  List<TableCopy> tables=null;
  
  private class TableModelCopyDatabase extends AbstractTableModel {

    public int getColumnCount() {
      return titles.length;
    }
    public int getRowCount() {
      if(tables==null)
        return 0;
      return tables.size();
    }
    /**
     * Counts are returned as strings. Negative target counts are status markers: -1 shows
     * "Copying..." and -2 shows "Error", while any other negative value falls through and is shown
     * as a number, e.g. "-3".
     */
    public Object getValueAt(int row, int col) {
      TableCopy table = tables.get(row);
      switch(col) {
      case COL_TABLENAME:
        return table.tableName;
      case COL_SOURCEROW:
        if(table.sourceRows!=null)
          return ""+table.sourceRows;
        return "Not found";
      case COL_TARGETROWS:
        if (table.targetRows != null) {
          if (table.targetRows < 0) {
			if (table.targetRows == -1) {
				return "Copying...";
			}
			else if (table.targetRows == -2) {
				return "Error";
			}
	      }
          return ""+table.targetRows;
        }
        return "Not found";
      case COL_SELECT:
        return table.select;
      default:
        return "";
      }
    }
    /**
     * Only the Select column is editable; it is the one column typed Boolean, so JTable shows it
     * as a checkbox.
     */
    public boolean isCellEditable(int r, int c) { return c==COL_SELECT; }
    /**
     * Writes the checkbox state back to the shared list; edits to any other column are ignored.
     */
    public void setValueAt(Object obj, int row, int col) {
      TableCopy table = tables.get(row);
      switch(col) {
      case COL_SELECT:
        table.select = ((Boolean)obj).booleanValue();
        break;
      }
    }
    /**
     * Boolean.class makes JTable render and edit the Select column as a checkbox instead of text.
     */
    public Class getColumnClass(int c) {
      switch(c) {
      case COL_TABLENAME:
      case COL_SOURCEROW:
      case COL_TARGETROWS:
        return String.class;
      case COL_SELECT:
        return Boolean.class;
      default:
        return Object.class;
      }
    }
    /**
     * Replaces the default column headings with `titles` and applies `widths`; it is called from
     * `init`, after `initComponents` has set this model on the JTable.
     */
    void setupTable(JTable table) {
    	SB.setTableHeaderBold(table);
      for(int i=0; i<getColumnCount(); i++) {
        table.getColumnModel().getColumn(i).setHeaderValue(titles[i]);
        table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
      }
    }
  }
  
  TableModelCopyDatabase model = new TableModelCopyDatabase();
  SBdb sourceDB;
  SBdb targetDB;
  /**
   * Bound to the dialog's progress bar at the end of `init`; the copy loop sets the bar's range
   * and value through it and reads its interrupt flag.
   */
  ProgressBarMonitor monitor = new ProgressBarMonitor();
  
  /**
   * Creates new form DialogCopyDatabase
   */
  public DialogCopyDatabase(java.awt.Frame parent, boolean modal, SBdb sourceDB, SBdb targetDB) throws SQLException {
    super(parent, modal);
    this.sourceDB = sourceDB;
    this.targetDB = targetDB;
    initComponents();
    init();
  }
  
  /**
   * Builds one row per name from `SBdb.getTableCopyList`, using one statement per database for the
   * counts. A failed count is printed and leaves that count null, so one missing table does not
   * stop the others from being listed.
   */
  private void init() throws SQLException {
    tables = new LinkedList<TableCopy>();
    model.setupTable(jTableCopyDB);
    setTitle("StrataBugs Database Copy");
    try(Statement sourceStmt = sourceDB.getDatabase().createStatement()) {
      try(Statement targetStmt = targetDB.getDatabase().createStatement()) {
        for(String table : SBdb.getTableCopyList()) {
          TableCopy t = new TableCopy();
          t.tableName = table;
		  try {
		    t.sourceRows = sourceDB.getTableRowCount(sourceStmt, table);
		  }
		  catch (SQLException ex) {
		    System.out.println("Error from source table row query: "+ex.toString());
		  }
		  try {
		    t.targetRows = targetDB.getTableRowCount(targetStmt, table);
		  }
		  catch (SQLException ex) {
		    System.out.println("Error from target table row query: "+ex.toString()+"\nSQL: "+SqlCache.getSql());
		  }
          // Ticks a table only when the source has rows and the target is known to be empty, e.g.
          // source 120 and target 0 is ticked, but target 5 or a null count on either side is not.
          t.select = (t.sourceRows!=null && t.sourceRows>0) && (t.targetRows!=null && t.targetRows==0);
          tables.add(t);
        }
      }
    }
    // A single refresh once the list is complete, because rows were added directly to the list and
    // not through the model.
    model.fireTableDataChanged();
    monitor.setProgressBar(jProgressBarCopy);
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    jScrollPane1 = new javax.swing.JScrollPane();
    jTableCopyDB = new javax.swing.JTable();
    jButtonSelectAll = new javax.swing.JButton();
    jButtonClearAll = new javax.swing.JButton();
    jButtonCopy = new javax.swing.JButton();
    jButtonClose = new javax.swing.JButton();
    jProgressBarCopy = new javax.swing.JProgressBar();
    jButtonHelp = new javax.swing.JButton();

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

    jTableCopyDB.setModel(model);
    jScrollPane1.setViewportView(jTableCopyDB);

    jButtonSelectAll.setText("Select all");
    jButtonSelectAll.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButtonSelectAllActionPerformed(evt);
      }
    });

    jButtonClearAll.setText("Clear all");
    jButtonClearAll.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButtonClearAllActionPerformed(evt);
      }
    });

    jButtonCopy.setText("Copy");
    jButtonCopy.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButtonCopyActionPerformed(evt);
      }
    });

    jButtonClose.setText("Close");
    jButtonClose.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButtonCloseActionPerformed(evt);
      }
    });

    jButtonHelp.setText("Help");
    jButtonHelp.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButtonHelpActionPerformed(evt);
      }
    });

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(jScrollPane1)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
          .addComponent(jButtonSelectAll, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(jButtonClose, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(jButtonCopy, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(jButtonClearAll, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(jProgressBarCopy, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
          .addComponent(jButtonHelp, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        .addContainerGap())
    );

    // Gives the four action buttons and the progress bar the same width.
    layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {jButtonClearAll, jButtonClose, jButtonCopy, jButtonSelectAll, jProgressBarCopy});

    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(layout.createSequentialGroup()
            .addComponent(jButtonSelectAll)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jButtonClearAll)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(jButtonCopy)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(jProgressBarCopy, javax.swing.GroupLayout.PREFERRED_SIZE, 26, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jButtonHelp)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(jButtonClose))
          .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 437, Short.MAX_VALUE))
        .addContainerGap())
    );

    pack();
  }// </editor-fold>//GEN-END:initComponents

  private void jButtonCloseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCloseActionPerformed
    dispose();
  }//GEN-LAST:event_jButtonCloseActionPerformed

  /**
   * Runs the copy on a SwingWorker so the database work happens off the event thread; `done` puts
   * back the normal cursor when the work ends.
   */
  private void jButtonCopyActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCopyActionPerformed
    SwingWorker task;
    task = new SwingWorker() {

      public void done() {
        setCursor(Cursor.getDefaultCursor());
      }

	  // Sets the monitor's interrupt flag, which the copy loop checks after each committed table,
	  // and rolls back the target's uncommitted work.
	  public void interrupt() {
	    monitor.setInterrupt(true);
	    System.out.println("Process interrupted: ");
		targetDB.doRollback();
    	setCursor(Cursor.getDefaultCursor());
	  }
		
      protected Object doInBackground() throws Exception {
        copySelectedTables();
        System.out.println("Return from copySelectedTables");
        return "ok";
      }
    };
    task.execute();
  }//GEN-LAST:event_jButtonCopyActionPerformed

  /**
   * Copies each ticked table in list order, with one commit per table, then refreshes that row's
   * target count and advances the progress bar. SQL and parse errors roll back the current table
   * and mark its row "Error"; tables already committed stay in the target.
   */
  private void copySelectedTables() {
    monitor.getProgressBar().setMinimum(0);
    // The progress maximum is the number of ticked tables, e.g. three ticked gives a range of 0 to
    // 3, and the value moves to 1, 2 and 3 as each one finishes.
    int nTablesToCopy=0;
    for(TableCopy t : tables)
      if(t.select) nTablesToCopy+=1;
    monitor.getProgressBar().setMaximum(nTablesToCopy);
    TableCopy lastCopy=null;
    try(Statement stmt = targetDB.getDatabase().createStatement()) {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      boolean wasCopy=false;
      int nTable=0;
      // `tableRow` is the list index of the current row and counts skipped rows too, so the view
      // scrolls to the right row; `nTable` counts only copied tables, for the progress bar.
      int tableRow=0;
      for(TableCopy t : tables) {
        if(!t.select) {
          tableRow += 1;
          continue;
        }
        boolean clearValues=false;
        // Asks only when the target already has rows. Yes clears them before copying, No adds to
        // the existing rows, and Cancel stops the whole loop, leaving later tables unticked and
        // uncopied.
        if(t.targetRows!=null && t.targetRows>0) {
          int opt;
          if((opt = JOptionPane.showConfirmDialog(this,"Clear values from table: "+t.tableName+"?","Table Copy",JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE)) == JOptionPane.CANCEL_OPTION)
            return;
          if(opt==0) clearValues=true;
        }
        // Remembered so the error handlers know which row to mark with -2.
        lastCopy = t;
        t.targetRows = -1;
        // Tables copied in several filtered passes pass the clear flag only to the first pass, so
        // later passes do not wipe the rows that earlier passes inserted.
        if(t.tableName.equalsIgnoreCase("IGD_SCH")) {
          // copy in three passes: igd_type 3, then 10, then all other types
          sourceDB.copyTable(targetDB, t.tableName, " WHERE igd_type=3", clearValues);
          
          sourceDB.copyTable(targetDB, t.tableName, " WHERE igd_type=10", false);
          
          sourceDB.copyTable(targetDB, t.tableName, " WHERE igd_type<>3 AND igd_type<>10", false);
        }
        else if(t.tableName.equalsIgnoreCase("CHTBLOCK")) {
          // copy rows without a parent first
          sourceDB.copyTable(targetDB, t.tableName, " WHERE parent_id is null", clearValues);
          
          // then the rows that reference a parent
          sourceDB.copyTable(targetDB, t.tableName, " WHERE parent_id is not null", false);
        }
        else {
          // A null filter copies every row of the table in one pass.
          sourceDB.copyTable(targetDB, t.tableName, null, clearValues);
        }
		// Committing after each table means a later failure rolls back only the table in progress.
		targetDB.commit();
        // The recount replaces the -1 marker, and unticking keeps a second Copy press from copying
        // the table again.
        t.targetRows = targetDB.getTableRowCount(stmt, t.tableName);
        t.select = false;
        wasCopy=true;
        // The flag is checked only after a table has been committed, so an interrupt lets the
        // current table finish, then skips the progress update and the remaining tables.
        if(monitor.getInterrupt()) {
          return;
        }
        else {
          monitor.getProgressBar().setValue(++nTable);
          jTableCopyDB.scrollRectToVisible(jTableCopyDB.getCellRect(tableRow, 0 ,false));
          model.fireTableDataChanged();
        }
        tableRow+=1;
      }
      // The message depends on whether at least one table finished copying in this run.
      if(wasCopy) {
        monitor.getProgressBar().setValue(nTablesToCopy);
        JOptionPane.showMessageDialog(this, "Copy complete", getTitle(), JOptionPane.INFORMATION_MESSAGE);
      }
      else {
        JOptionPane.showMessageDialog(this, "No data copied", getTitle(), JOptionPane.INFORMATION_MESSAGE);
      }
    }
    catch(SQLException ex) {
      // The -2 marker shows "Error" on the table that was being copied; it stays unset if the
      // failure came before any table started.
      targetDB.doRollback();
	  if(lastCopy!=null) lastCopy.targetRows = -2;
      JOptionPane.showMessageDialog(this, "Error copying: "+ex.toString());    
	  ex.printStackTrace();
    }
    catch(ParseException re) {
      targetDB.doRollback();
	  if(lastCopy!=null) lastCopy.targetRows = -2;
      JOptionPane.showMessageDialog(this, "Parse exception copying: "+re.toString());    
	  re.printStackTrace();
    }
    finally {
      // Also runs on the Cancel and interrupt returns, so the cursor is always restored and the
      // table shows the final counts and markers.
      setCursor(Cursor.getDefaultCursor());
      model.fireTableDataChanged();
    }
  }
  
  private void jButtonSelectAllActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonSelectAllActionPerformed
    // Ticks every row, including rows whose counts are null.
    for(TableCopy t : tables) t.select=true;
    model.fireTableDataChanged();
  }//GEN-LAST:event_jButtonSelectAllActionPerformed

  private void jButtonClearAllActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonClearAllActionPerformed
    for(TableCopy t : tables) t.select=false;
    model.fireTableDataChanged();
  }//GEN-LAST:event_jButtonClearAllActionPerformed

  private void jButtonHelpActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonHelpActionPerformed
    // Opens the help page for this dialog by its file name.
    HelpUtils.openHelp("dialogcopydatabase.html");
  }//GEN-LAST:event_jButtonHelpActionPerformed
  
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JButton jButtonClearAll;
  private javax.swing.JButton jButtonClose;
  private javax.swing.JButton jButtonCopy;
  private javax.swing.JButton jButtonHelp;
  private javax.swing.JButton jButtonSelectAll;
  private javax.swing.JProgressBar jProgressBarCopy;
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JTable jTableCopyDB;
  // End of variables declaration//GEN-END:variables
}
