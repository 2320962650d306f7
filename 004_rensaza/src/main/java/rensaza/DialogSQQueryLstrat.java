package rensaza;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import model2_1.SBdb;

/**
 * Chooses the scheme for the chronostrat/age at formation query of DialogSQLQuery: the wells'
 * intervals of that scheme with their depths and the ages of their zones. On OK the query is left
 * in sql.
 */
public class DialogSQQueryLstrat extends JDialog {

	private final SBdb db;
	private final Map<String, Integer> schemes = new LinkedHashMap<>();
	private final JComboBox<String> jComboBoxScheme = new JComboBox<>();
	private boolean ok = false;
	String sql = null;

	public DialogSQQueryLstrat(Dialog parent, boolean modal, SBdb db) throws SQLException {
		super(parent, modal);
		this.db = db;
		setTitle("Chronostrat/age at formation");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		try (Statement stmt = db.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(db.modQuery("SELECT sch_id, name FROM "
					+ db.DBTableName("IGD_SCH") + " ORDER BY name"));
			while (rs.next()) {
				schemes.put(rs.getString("name"), rs.getInt("sch_id"));
				jComboBoxScheme.addItem(rs.getString("name"));
			}
		}

		JPanel jPanelScheme = new JPanel(new FlowLayout(FlowLayout.LEFT));
		jPanelScheme.add(new JLabel("Formation scheme"));
		jPanelScheme.add(jComboBoxScheme);
		JButton jButtonOK = new JButton("OK");
		jButtonOK.addActionListener(evt -> {
			String name = (String) jComboBoxScheme.getSelectedItem();
			if (name != null) {
				sql = buildQuery(schemes.get(name));
				ok = true;
			}
			dispose();
		});
		JButton jButtonCancel = new JButton("Cancel");
		jButtonCancel.addActionListener(evt -> dispose());
		JPanel jPanelButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		jPanelButtons.add(jButtonOK);
		jPanelButtons.add(jButtonCancel);
		getContentPane().add(jPanelScheme, BorderLayout.CENTER);
		getContentPane().add(jPanelButtons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(jButtonOK);
		pack();
	}

	public boolean isOK() {
		return ok;
	}

	private String buildQuery(int schID) {
		return "select w.well_name as Well_Name, d.name as Formation, s1.base_depth as Top_Depth,"
				+ " s2.base_depth as Base_Depth, d.u_age as Upper_Age, d.l_age as Lower_Age \n"
				+ "FROM " + db.DBTableName("wells") + " w, " + db.DBTableName("well_ident") + " v, "
				+ db.DBTableName("igd") + " i, " + db.DBTableName("igd_dict") + " d, "
				+ db.DBTableName("samples") + " s1, " + db.DBTableName("samples") + " s2 "
				+ "\nWHERE v.well_id=i.well_id and v.well_code=w.well_code and i.upp_zone=d.igd_id"
				+ " and i.top_id=s1.samp_id and i.base_id=s2.samp_id and i.sch_id=" + schID
				+ "\nORDER BY w.well_name, s1.base_depth";
	}
}
