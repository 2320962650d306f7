/*
 * Builds a small dialog that asks for a formation name and a project, and turns them into the SQL
 * text of Queries.getAgeAtFormationQuery. The project combo is filled from the database by
 * loadProjectCombo. OK with a non-empty formation sets sql and ok before disposing. Cancel,
 * closing the window, or OK with an empty formation all dispose with ok false and sql null, so
 * callers check isOK() before reading sql.
 */
package rensaza;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.sql.SQLException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import model2_1.Project;
import model2_1.Queries;
import model2_1.SBdb;

/**
 * Asks the formation and the project (none: all wells) of the chronostrat/age at formation query
 * of DialogSQLQuery, Queries.getAgeAtFormationQuery. On OK the query is left in sql.
 */
public class DialogSQQueryLstrat extends JDialog {

	private final JTextField jTextFieldFormation = new JTextField(20);
	private final DefaultComboBoxModel<Object> projects = new DefaultComboBoxModel<>();
	private boolean ok = false;
	String sql = null;

	public DialogSQQueryLstrat(Dialog parent, boolean modal, SBdb db) throws SQLException {
		super(parent, modal);
		setTitle("Chronostrat/age at formation");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		db.loadProjectCombo(projects, true);

		JPanel jPanelQuery = new JPanel(new FlowLayout(FlowLayout.LEFT));
		jPanelQuery.add(new JLabel("Formation"));
		jPanelQuery.add(jTextFieldFormation);
		jPanelQuery.add(new JLabel("Project"));
		jPanelQuery.add(new JComboBox<>(projects));
		JButton jButtonOK = new JButton("OK");
		jButtonOK.addActionListener(evt -> {
			// Trimmed, so a formation of only spaces counts as empty and leaves sql unset.
			String formation = jTextFieldFormation.getText().trim();
			if (!formation.isEmpty()) {
				Object project = projects.getSelectedItem();
				// Any selected entry that is not a Project is passed as null, which the query
				// takes as all wells.
				sql = Queries.getAgeAtFormationQuery(project instanceof Project ? (Project) project : null, formation)
						.getQuery(db);
				ok = true;
			}
			dispose();
		});
		JButton jButtonCancel = new JButton("Cancel");
		jButtonCancel.addActionListener(evt -> dispose());
		JPanel jPanelButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		jPanelButtons.add(jButtonOK);
		jPanelButtons.add(jButtonCancel);
		getContentPane().add(jPanelQuery, BorderLayout.CENTER);
		getContentPane().add(jPanelButtons, BorderLayout.SOUTH);
		// Enter in the text field presses OK.
		getRootPane().setDefaultButton(jButtonOK);
		pack();
	}

	public boolean isOK() {
		return ok;
	}
}
