package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

import model2_1.api.Discipline;
import util.SB;
import util.SBException;

/**
 * A user of the database: a USERDEF row. Stored passwords are encoded with
 * SB.crypt(true, "SBPW", password).
 */
public class Userdef
{
	/**
	 * Privilege bit of a user who may read but not change data.
	 */
	private static final int READ_ONLY = 2;

	private final SBdb sbdb;
	private final int usrID;
	private final String abr;
	private final String name;
	private final String sysName;
	private final Discipline disc;
	private final Color colour;
	private final String password;
	private final int priv;
	/**
	 * The matching user of the connected database, for a workspace user.
	 */
	private Userdef link = null;

	/**
	 * A user that is already stored (or a workspace user); nothing is written.
	 */
	public Userdef(SBdb sbdb, int usrID, String abr, String name, String sysName, Discipline disc,
			Color colour, String password, int priv)
	{
		this.sbdb = sbdb;
		this.usrID = usrID;
		this.abr = abr;
		this.name = name;
		this.sysName = sysName;
		this.disc = disc;
		this.colour = colour;
		this.password = password;
		this.priv = priv;
	}

	/**
	 * A new user, which gets the next user ID and is stored at once in a connected database.
	 */
	public Userdef(SBdb sbdb, String abr, String name, String sysName, Discipline disc,
			Color colour, String password, int priv) throws SQLException, SBException
	{
		this(sbdb, nextID(sbdb), abr, name, sysName, disc, colour, password, priv);
		if (sbdb.isConnected())
			store();
	}

	/**
	 * Reads a user written by writeXML.
	 */
	public Userdef(SBdb sbdb, Element xml) throws SBException
	{
		String strg = xml.getChildTextNormalize("UserID");
		if (strg == null)
			throw new SBException("User ID missing in XML user list");
		this.sbdb = sbdb;
		this.usrID = Integer.parseInt(strg);
		this.abr = xml.getChildTextNormalize("Abbreviation");
		if (abr == null)
			throw new SBException("Abbreviation missing in XML user: " + usrID);
		this.name = xml.getChildText("Name");
		this.sysName = xml.getChildText("SystemName");
		Discipline d = Discipline.getDisc(xml.getChildTextNormalize("DisciplineID"));
		this.disc = d == null ? Discipline.MICRO : d;
		Element elc = xml.getChild("Colour");
		this.colour = elc == null ? Color.BLACK : SB.parseColour(elc);
		this.password = null;
		this.priv = 0;
	}

	private static int nextID(SBdb sbdb) throws SQLException
	{
		if (sbdb.isConnected())
			return sbdb.nextControl("USERDEF", "USER_ID");
		int max = 0;
		for (Userdef u : sbdb.getUsers())
			max = Math.max(max, u.usrID);
		return max + 1;
	}

	private void store() throws SQLException, SBException
	{
		if (sbdb.getUser() != null && sbdb.getUser().isReadOnly())
			throw new SBException(SBRestrictable.getDeniedReason(true));
		String sql = "INSERT INTO " + sbdb.DBTableName("USERDEF")
				+ " (user_id,abr,name,sys_name,disc,user_priv,red,green,blue"
				+ (sbdb.hasUserPassword ? ",password" : "") + ") VALUES (?,?,?,?,?,?,?,?,?"
				+ (sbdb.hasUserPassword ? ",?" : "") + ")";
		try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			stmt.setInt(1, usrID);
			stmt.setString(2, abr);
			stmt.setString(3, name);
			stmt.setString(4, sysName);
			stmt.setString(5, String.valueOf(Discipline.getChar(disc)));
			stmt.setInt(6, priv);
			stmt.setInt(7, colour.getRed());
			stmt.setInt(8, colour.getGreen());
			stmt.setInt(9, colour.getBlue());
			if (sbdb.hasUserPassword)
				stmt.setString(10, password == null ? null : SB.crypt(true, "SBPW", password));
			stmt.executeUpdate();
		}
	}

	/**
	 * Loads every user of the connected database, in ID order.
	 */
	static List<Userdef> getUsers(SBdb sbdb) throws SQLException
	{
		List<Userdef> users = new ArrayList<>();
		String sql = "SELECT user_id,abr,name,sys_name,disc,user_priv,red,green,blue"
				+ (sbdb.hasUserPassword ? ",password" : "")
				+ " FROM " + sbdb.DBTableName("USERDEF") + " ORDER BY user_id";
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				Color colour;
				try {
					colour = new Color(rs.getInt("red"), rs.getInt("green"), rs.getInt("blue"));
				} catch (IllegalArgumentException e) {
					colour = Color.BLACK;
				}
				String pwd = sbdb.hasUserPassword ? rs.getString("password") : null;
				Discipline disc = Discipline.getDisc(SB.getDBChar(rs, "disc"));
				users.add(new Userdef(sbdb, rs.getInt("user_id"), SB.getDBString(rs, "abr"),
						SB.getDBString(rs, "name"), SB.getDBString(rs, "sys_name"),
						disc == null ? Discipline.MICRO : disc, colour,
						pwd == null ? null : SB.crypt(false, "SBPW", pwd), rs.getInt("user_priv")));
			}
		}
		return users;
	}

	/**
	 * Copy of a database user for a workspace, linked to it. The password is not copied.
	 */
	static Userdef copyToWorkspace(SBdb ws, Userdef dbUser)
	{
		Userdef user = new Userdef(ws, dbUser.usrID, dbUser.abr, dbUser.name, dbUser.sysName,
				dbUser.disc, dbUser.colour, null, dbUser.priv);
		user.link = dbUser;
		return user;
	}

	/**
	 * Deletes the USERDEF row of a connected database.
	 */
	void delete() throws SQLException
	{
		if (!sbdb.isConnected())
			return;
		try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(
				sbdb.modQuery("DELETE FROM " + sbdb.DBTableName("USERDEF") + " WHERE user_id=?"))) {
			stmt.setInt(1, usrID);
			stmt.executeUpdate();
		}
	}

	/**
	 * Writes the user for the UserList of an XML export; read back by Userdef(SBdb, Element).
	 */
	public void writeXML(BufferedWriter out, int indent) throws IOException
	{
		String ind = SB.getXMLIndent(indent);
		String ind2 = SB.getXMLIndent(indent + 3);
		out.write(ind + "<User>\n");
		out.write(ind2 + "<UserID>" + usrID + "</UserID>\n");
		out.write(ind2 + "<Abbreviation>" + SB.getXMLstring(abr) + "</Abbreviation>\n");
		if (name != null)
			out.write(ind2 + "<Name>" + SB.getXMLstring(name) + "</Name>\n");
		if (sysName != null)
			out.write(ind2 + "<SystemName>" + SB.getXMLstring(sysName) + "</SystemName>\n");
		out.write(ind2 + "<DisciplineID>" + Discipline.getChar(disc) + "</DisciplineID>\n");
		SB.writeXMLColour(colour, out, ind2);
		out.write(ind + "</User>\n");
	}

	/**
	 * A read-only user may look at data but not change it.
	 */
	public boolean isReadOnly()
	{
		return (priv & READ_ONLY) != 0;
	}

	public int getUsrID() { return usrID; }

	/**
	 * Same as getUsrID.
	 */
	public int getId() { return getUsrID(); }

	public String getAbr() { return abr; }

	public String getName() { return name; }

	public String getSysName() { return sysName; }

	public Discipline getDiscipline() { return disc; }

	public int getPriv() { return priv; }

	public Userdef getLink() { return link; }

	public void setLink(Userdef link) { this.link = link; }
}
