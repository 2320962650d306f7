package model2_1;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import util.SB;

/**
 * Licence details of the database (the LICENCE table), as printed in the XML export header.
 */
public class Licence
{
	private String company;
	private String location;

	/**
	 * Reads the licence details; without a LICENCE row both stay null.
	 */
	public Licence(SBdb sbdb) throws SQLException
	{
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery("SELECT company,location FROM " + sbdb.DBTableName("LICENCE")));
			if (rs.next()) {
				company = SB.getDBString(rs, "company");
				location = SB.getDBString(rs, "location");
			}
		}
	}

	public String getCompany() { return company; }

	public String getLocation() { return location; }
}
