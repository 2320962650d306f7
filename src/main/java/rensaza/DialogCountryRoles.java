/*
 * A Swing dialog for viewing and changing which COUNTRY_ database roles each user holds on a SQL
 * Server database. The database constructor runs init, which fills the user list from
 * db.getUsers() and the country table from WellHeader.getCountries. Selecting a user reads that
 * user's role memberships, sets the radio buttons and CountryRole flags, and stores the database
 * principal name in SQLDatabaseUsername. Apply relies on that stored name and on the difference
 * between each row's originallyAssigned and assigned flags to issue ALTER ROLE ADD/DROP MEMBER
 * statements, then commits and resets the flags. Two static checks report whether the row-level
 * security function exists and whether the current login can alter users and roles.
 */
package rensaza;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import model2_1.SBdb;
import model2_1.Userdef;
import model2_1.WellHeader;

import util.SB;

public class DialogCountryRoles extends javax.swing.JDialog
{

	/**
	 * One table row: a country name (spaces already turned into underscores) plus two flags.
	 * originallyAssigned is the membership as loaded or last committed, assigned is the current
	 * checkbox, and only rows where they differ produce SQL on Apply.
	 */
	class CountryRole
	{
		CountryRole(String countryName) { country = countryName; }
		String country;
		Boolean originallyAssigned = false;
		Boolean assigned = false;
	}

	/**
	 * Table model over the roles list with two columns, country and a checkbox; the list is filled
	 * once in init and its flags are rewritten by the selection, radio and Apply handlers, which
	 * then fire fireTableDataChanged.
	 */
	class TableModelCountry extends AbstractTableModel
	{
		List<CountryRole> roles = new LinkedList<>();
		int maxColumn = 2;

		@Override
		public int getColumnCount() { return maxColumn; }
		@Override
		public int getRowCount() { return roles == null ? 0 : roles.size(); }
		public void setSize(int size) { }

		@Override
		public boolean isCellEditable(int row, int column)
		{
			// Only the checkbox column is editable, so user edits reach setValueAt only for
			// COL_ASSIGNED.
			switch (column)
			{
				case COL_ASSIGNED:
					return true;
				default:
					return false;
			}
		}

        @Override
		public Object getValueAt(int row, int col)
        {
        	// A null list yields empty cells instead of an exception; row indexes arrive in model
        	// order because JTable converts them from the sorted view.
        	if (roles == null) { return ""; } 
            switch (col)
            {
            	case COL_COUNTRY: return roles.get(row).country;
            	case COL_ASSIGNED: return roles.get(row).assigned;
            }
            return "";
        }

        @Override
		public void setValueAt(Object value, int row, int col)
        {
        	if (roles == null) { return; } 
            switch (col)
            {
            	case COL_COUNTRY: break; // this is presumably redundant, as the column is not editable
            	case COL_ASSIGNED: 
            		// The cast holds because getColumnClass reports Boolean for this column, so
            		// JTable's default checkbox editor hands back Boolean values.
            		roles.get(row).assigned = (Boolean)value;
            		break;
            }
        }

		@Override
		public Class getColumnClass(int col)
		{
			switch (col)
			{
				// Reporting Boolean.class is what makes JTable draw and edit this column as a
				// checkbox.
				case COL_ASSIGNED: return Boolean.class;
				default: return String.class;
			}
		}
	}

	private final static int COL_COUNTRY = 0;
	private final static int COL_ASSIGNED = 1;
	/**
	 * Headers and widths are matched by index in init; the loop there is bounded by
	 * columnHeaders.length, so only the first two widths are read.
	 */
	private static String[] columnHeaders = { "Country", "Assigned" };
    private static int[]    columnWidths  = { 120,       30,         50,10,20};

	/**
	 * Holds display strings of the form "Name [Abr]"; getUserFromListSelection maps a selected
	 * string back to its Userdef by rebuilding the same format.
	 */
	private final DefaultListModel userModel = new DefaultListModel();
    private final TableModelCountry model = new TableModelCountry();

    /**
     * Database principal name taken from the last role query; it stays null until a selected user
     * has at least one role membership, and Apply refuses to run while it is null.
     */
    private String SQLDatabaseUsername = null;
    
    SBdb db;

    /**
     * Leaves db null and skips init, so the user list and country table stay empty.
     */
    public DialogCountryRoles(java.awt.Frame parent, boolean modal)
    {
        super(parent, modal);
        initComponents();
    }
    /**
     * db must be set before init, which reads it, and initComponents must run first because init
     * configures the list and table it creates.
     */
    public DialogCountryRoles(javax.swing.JDialog parent, boolean modal, SBdb db, Userdef user) throws SQLException
    {
        super(parent, modal);
        this.db = db;
    	initComponents();
        init(user);
    }

    private void init(Userdef user) throws SQLException
    {
    	setTitle("User Country Restrictions");
        getRootPane().setDefaultButton(jButtonClose);

    	// Only users with privilege above zero are listed, sorted alphabetically by their display
    	// string.
    	Collection<Userdef> users = db.getUsers();
    	List<String> userList = new LinkedList<>();
    	for (Userdef u : users)
    	{
    		// Only list users with a privilege level above zero
			if (u.getPriv() > 0)
    		{
    			userList.add(getListStringFromUserdef(u));
    		}
    	}
    	Collections.sort(userList);
    	for (String s : userList)
    	{
    		userModel.addElement(s);
    	}
    	jListUsers.repaint();

    	SB.setTableHeaderBold(jTableCountryRoles);
        for (int i = 0; i < columnHeaders.length; i++)
        {
        	jTableCountryRoles.getColumnModel().getColumn(i).setHeaderValue(columnHeaders[i]);
        	jTableCountryRoles.getColumnModel().getColumn(i).setPreferredWidth(columnWidths[i]);
        }
        // The sorter lets rows be sorted by clicking headers while the model keeps its own order.
        jTableCountryRoles.setRowSorter(new TableRowSorter<TableModelCountry>(model));

        List<String> list = WellHeader.getCountries(db);
        for (String country : list)
        {
        	// Spaces become underscores so the row name matches the role suffix; for example "New
        	// Zealand" becomes New_Zealand and is matched against role COUNTRY_New_Zealand.
        	model.roles.add(new CountryRole(country.replaceAll(" ", "_")));
        }
        
        // Selecting the given user fires the list listener, so its roles are loaded before the
        // dialog is shown; the second argument scrolls the list to it.
        if (user != null)
        {
        	jListUsers.setSelectedValue(getListStringFromUserdef(user), true);
        }
        
    }
    /**
     * The format must stay identical to the string rebuilt in getUserFromListSelection, or lookups
     * of selected users fail.
     */
    private String getListStringFromUserdef(Userdef u)
    {
    	return u.getName() + " [" + u.getAbr() + "]";
    }

    /**
     * Builds the components and layouts; model and userModel can be attached here because field
     * initializers run before the constructor body.
     */
    private void initComponents()
    {

        buttonGroup1 = new javax.swing.ButtonGroup();
        jLabel1 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jListUsers = new javax.swing.JList<String>();
        jScrollPane2 = new javax.swing.JScrollPane();
        jTableCountryRoles = new rensaza.JTableCountryRoles();
        jButtonApply = new javax.swing.JButton();
        jButtonClose = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        jRadioButtonAll = new javax.swing.JRadioButton();
        jRadioButtonRestricted = new javax.swing.JRadioButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("User");

        jListUsers.setModel(userModel);
        jListUsers.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jListUsers.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                jListUsersValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(jListUsers);

        jTableCountryRoles.setModel(model);
        jScrollPane2.setViewportView(jTableCountryRoles);

        jButtonApply.setText("Apply");
        jButtonApply.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonApplyActionPerformed(evt);
            }
        });

        jButtonClose.setText("Close");
        jButtonClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCloseActionPerformed(evt);
            }
        });

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("User country restriction"));

        // The button group keeps All and Restricted mutually exclusive; clearSelection in the list
        // handler can leave neither selected.
        buttonGroup1.add(jRadioButtonAll);
        jRadioButtonAll.setText("All countries (no restriction)");
        jRadioButtonAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonAllActionPerformed(evt);
            }
        });

        buttonGroup1.add(jRadioButtonRestricted);
        jRadioButtonRestricted.setText("Restricted as below");
        jRadioButtonRestricted.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonRestrictedActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jRadioButtonAll)
                .addGap(18, 18, 18)
                .addComponent(jRadioButtonRestricted)
                .addContainerGap(33, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioButtonAll)
                    .addComponent(jRadioButtonRestricted))
                .addGap(0, 11, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jPanel1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jScrollPane2, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jButtonClose)
                            .addComponent(jButtonApply))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 167, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(29, 29, 29)
                        .addComponent(jButtonApply)))
                .addGap(1, 1, 1)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonClose))
                    .addComponent(jScrollPane2))
                .addContainerGap())
        );

        pack();
    }

    private void jButtonCloseActionPerformed(java.awt.event.ActionEvent evt)
    {
        dispose();
    }

    private void jListUsersValueChanged(javax.swing.event.ListSelectionEvent evt)
    {

    	// Clearing the radio group and the stored username first means a user with no role rows
    	// shows no option selected, and Apply then stops at the null-username warning.
    	buttonGroup1.clearSelection();
    	SQLDatabaseUsername = null;
    	for (CountryRole r : model.roles)
    	{
    		r.assigned = false;
    		r.originallyAssigned = false; // mandatory, to avoid a revocation when applying
    	}

    	String sql = "";
    	try (Statement stmt = db.getDatabase().createStatement())
		{
			Userdef user = getUserFromListSelection();
			// The listener also fires when the selection is cleared, which lands here with no
			// user.
			if (user == null) { return; }
			sql = "SELECT rpr.name, rpu.name as username"
				+ " FROM sys.database_principals rpr, sys.database_principals rpu, sys.database_role_members drm"
				+ " WHERE drm.role_principal_id=rpr.principal_id"
				+ " AND drm.member_principal_id=rpu.principal_id"
				+ " AND rpu.sid=SUSER_SID('" + String.valueOf(user.getSysName()).replace("'", "''") +"')";
			ResultSet rs = stmt.executeQuery(sql);
			boolean roleFound = false;
			// Each row is one role membership of the user. Rows are handled in arrival order, so
			// with COUNTRY_X then COUNTRY_ALL the X row ends unchecked but still originally
			// assigned under All with the table disabled, while with COUNTRY_ALL then COUNTRY_X,
			// Restricted is selected and X is checked.
			while (rs.next())
			{
				roleFound = true;

			    String role = rs.getString("name");
			    SQLDatabaseUsername = rs.getString("username");
			    if (role.equalsIgnoreCase("COUNTRY_ALL"))
			    {
			    	jRadioButtonAll.setSelected(true);
			    	jTableCountryRoles.setEnabled(false);
			    	for (CountryRole r : model.roles)
			    	{
			    		r.assigned = false;
			    		// we don't care about originallyAssigned
			    	}
			    }
			    else if (role.startsWith("COUNTRY_"))
			    {
			    	jRadioButtonRestricted.setSelected(true);
			    	for (CountryRole r : model.roles)
			    	{
			    		if (role.equalsIgnoreCase("COUNTRY_" + r.country))
			    		{
               				r.assigned = true;
               				r.originallyAssigned = true;
			    		}
			    	}
			    	jTableCountryRoles.setEnabled(true);
		    	}
			}
            model.fireTableDataChanged();

			// roleFound is set by any membership row, country-related or not.
			if (!roleFound)
			{
				JOptionPane.showMessageDialog(this, "Warning: no database roles found for user: " + user.getSysName(), getTitle(), JOptionPane.WARNING_MESSAGE);
				System.out.println(sql);
			}

        }
        catch (SQLException sqle)
        {
        	JOptionPane.showMessageDialog(DialogCountryRoles.this, sqle.getMessage(), "SQL Error", JOptionPane.ERROR_MESSAGE);
        	System.out.println(sql);
        	sqle.printStackTrace();
        }
    }

    private void jButtonApplyActionPerformed(java.awt.event.ActionEvent evt)
    {	
    	String sql="";
    	if (SQLDatabaseUsername == null)
    	{
	    	JOptionPane.showMessageDialog(this, "Database username is null or not assigned!", getTitle(), JOptionPane.WARNING_MESSAGE);
	    	return;
    	}
    	// Role membership changes are refused for the dbo principal.
    	if (SQLDatabaseUsername.equalsIgnoreCase("dbo"))
    	{
	    	JOptionPane.showMessageDialog(this, "Cannot assign roles to dbo user", getTitle(), JOptionPane.WARNING_MESSAGE);
	    	return;
    	}
    	// This check also runs when neither radio button is selected, since that case takes the
    	// restricted path below.
    	if (!jRadioButtonAll.isSelected())
    	{
    		// are there any countries assigned?
    		boolean atLeastOne = false;
        	for (CountryRole r : model.roles)
        	{
        		if (r.assigned)
        		{
        			atLeastOne = true;
        		}
        	}
        	if (!atLeastOne)
        	{
    			JOptionPane.showMessageDialog(this, "No countries assigned!", getTitle(), JOptionPane.WARNING_MESSAGE);
    			return;
        	}
    	}
    	
    	// All statements of one Apply run between this point and db.commit(), and any SQLException
    	// leads to db.doRollback() in the catch block.
    	try (Statement stmt = db.getDatabase().createStatement())
		{
			Userdef user = getUserFromListSelection();
			if (user == null) { return; }
			
			// apply changes
			
			boolean changed = false;

			// With All selected the user is added to COUNTRY_ALL (creating it if needed);
			// otherwise a drop from COUNTRY_ALL is always issued, whether or not the user was a
			// member.
			if (jRadioButtonAll.isSelected())
			{
				grantRole(stmt, user, "ALL");
				changed = true; // this is a bit conservative, but never mind
			}
			else
			{
				// drop ALL role
				sql = "ALTER ROLE [COUNTRY_ALL] DROP MEMBER [" + SQLDatabaseUsername.replace("]", "]]") + "]";
				System.out.println(sql);
        		stmt.executeUpdate(sql);

			}
        	// Each row is compared on its two flags. Example with Restricted: originally {A}, now
        	// {B}, so A gets DROP MEMBER and B goes through grantRole. With All, every originally
        	// assigned row is forced to a drop.
        	for (CountryRole r : model.roles)
        	{
        		if (jRadioButtonAll.isSelected())
        		{
        			// unassign all the countries
        			r.assigned = false; // this will make the next if block treat it as a revocation
        		}
        		
        		// compare original with modified
        		if (!r.originallyAssigned.equals(r.assigned))
        		{
        			// something has changed
        			if (!r.assigned)
        			{
        				// this is a revocation
        				sql = "ALTER ROLE [COUNTRY_" + r.country.replace("]", "]]") +"] DROP MEMBER [" + SQLDatabaseUsername.replace("]", "]]") + "]";
						System.out.println(sql);
        	    		stmt.executeUpdate(sql);
        			}
        			else
        			{
        				// this is a grant
        				grantRole(stmt, user, r.country);
        			}
        			changed = true;
        		}
        	}
        	
            // Refreshes the table because the All branch may have cleared checkboxes.
            model.fireTableDataChanged();
            
            db.commit();
            // reset the flags only once the changes are committed
            for (CountryRole r : model.roles)
            {
            	// Flags are aligned only after a successful commit, so a failed Apply keeps the
            	// differences and a retry sends them again.
            	r.originallyAssigned = r.assigned;
            }
            
            if (changed)
            {
            	JOptionPane.showMessageDialog(DialogCountryRoles.this, "Changes successfully applied", getTitle(), JOptionPane.INFORMATION_MESSAGE);            	
            }
            
        }
        catch (SQLException sqle)
        {
        	db.doRollback();
        	JOptionPane.showMessageDialog(DialogCountryRoles.this, sqle.getMessage(), "SQL Error", JOptionPane.ERROR_MESSAGE);
        	System.out.println(sql);
        	sqle.printStackTrace();
        }
    	
    	
    }

	private void jRadioButtonAllActionPerformed(java.awt.event.ActionEvent evt)
    {
    	/*
    	 * If any are assigned, unassign after confirmation.
    	 */
    	boolean asked = false;
    	// The confirmation is asked once, at the first checked row. Answering No returns at once,
    	// keeping every flag and the table's enabled state. Closing the prompt is not NO_OPTION,
    	// so that also clears the rows.
    	for (CountryRole r : model.roles)
    	{
    		if (r.assigned)
        	{
    			if (!asked)
    			{
    				if (JOptionPane.showConfirmDialog(this, "Clear country assignments?", getTitle(), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) 
    				{
    					return;
    				}
    				asked = true;
    			}
    			// got here, they want to clear the assignments
    			// don't change the original flag, as if applied a REVOKE should be done
    			r.assigned = false;
    		}
    	}
    	jTableCountryRoles.setEnabled(false);
    	model.fireTableDataChanged();
    }

	/**
	 * Only re-enables editing; the flags are left as they are.
	 */
	private void jRadioButtonRestrictedActionPerformed(java.awt.event.ActionEvent evt)
    {
    	jTableCountryRoles.setEnabled(true);
    }

	/**
	 * Adds SQLDatabaseUsername to role COUNTRY_<country>, creating the role first when sysusers
	 * has no SQL role of that name. For "ALL" this creates COUNTRY_ALL itself, and for any other
	 * country the CREATE statement is extended with an AUTHORIZATION clause naming COUNTRY_ALL.
	 * Quotes are doubled inside literals and ] is doubled inside bracketed names.
	 */
	private void grantRole(Statement stmt, Userdef user, String country) throws SQLException
	{
		String sql;
		// check role exists
		sql = "Select name FROM sysusers WHERE issqlrole = 1 AND name ='COUNTRY_" + country.replace("'", "''") + "'";
		// rs is read only once, before stmt is reused, since running the same Statement again
		// closes its open ResultSet.
		ResultSet rs = stmt.executeQuery(sql);
		if (!rs.next())
		{
			// need to create the role first
			sql = "CREATE ROLE [COUNTRY_" + country.replace("]", "]]") + "]";
			if (!country.equals("ALL"))
			{
				// create the country-specific user roles with the ALL role as owner
				sql += "AUTHORIZATION COUNTRY_ALL";
			}
			System.out.println(sql);
			stmt.executeUpdate(sql);
		}
		sql = "ALTER ROLE [COUNTRY_" + country.replace("]", "]]") +"] ADD MEMBER [" + SQLDatabaseUsername.replace("]", "]]") + "]";
		System.out.println(sql);
		stmt.executeUpdate(sql);
	}

    // Variables declaration - do not modify                     
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JButton jButtonApply;
    private javax.swing.JButton jButtonClose;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JList<String> jListUsers;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JRadioButton jRadioButtonAll;
    private javax.swing.JRadioButton jRadioButtonRestricted;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private rensaza.JTableCountryRoles jTableCountryRoles;
    // End of variables declaration                   
 
	public static boolean checkSecurityFunctionExists(SBdb db) throws SQLException
	{
		// Returns true only when sys.objects has rls.SBsecurityCountry as a function object of
		// type FN, IF, TF, FS or FT.
		try (Statement stmt = db.getDatabase().createStatement())
		{
			String sql = "SELECT 1 FROM sys.objects WHERE  object_id = OBJECT_ID(N'[rls].[SBsecurityCountry]') AND type in (N'FN', N'IF', N'TF', N'FS', N'FT')";
			ResultSet rs = stmt.executeQuery(sql);
			if (!rs.next()) { return false; }
        }
		return true;
	}

	/**
	 * Returns null when no list row is selected or no user rebuilds the selected
	 * string. If two users produce the same string, the first in db.getUsers() wins.
	 */
	private Userdef getUserFromListSelection() throws SQLException
	{
		int selectedIndex = jListUsers.getSelectedIndex();
		if (selectedIndex < 0) { return null; }
		String userString = (String)userModel.getElementAt(selectedIndex);
		Userdef user = null;
    	Collection<Userdef> users = db.getUsers();
		for (Userdef u : users)
    	{
    		// The selected string is compared with the same "Name [Abr]" format produced by
    		// getListStringFromUserdef, using a fresh db.getUsers() result.
    		if (userString.equals(u.getName() + " [" + u.getAbr() + "]"))
    		{
    			user = u;
    			break;
    		}
    	}
		return user;
	}

	public static boolean checkDatabasePriv(SBdb db) throws SQLException
	{
		try (Statement stmt = db.getDatabase().createStatement())
		{
			// ALUS is the ALTER ANY USER permission type; for dbo the OR clause matches any row,
			// so dbo passes whenever the table has at least one permission row.
			String sql = "select 1 from sys.database_permissions where (type='ALUS' and grantee_principal_id=user_id()) OR USER_NAME()='dbo'";
			ResultSet rs = stmt.executeQuery(sql);
			if (!rs.next()) { return false; }

			// ALRL is ALTER ANY ROLE; both queries must return a row for the method to report
			// true.
			String sql2 = "select 1 from sys.database_permissions where (type='ALRL' and grantee_principal_id=user_id()) OR USER_NAME()='dbo'";
			ResultSet rs2 = stmt.executeQuery(sql2);
			if (!rs2.next()) { return false; }
        }
		return true;
	}
}
