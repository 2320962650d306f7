package model2_1;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import util.SB;

/**
 * The lithology dictionary of a database, read from LITHDESC.
 */
public class Lithdesc
{
	/**
	 * All entries by lithology ID.
	 */
	final Hashtable<Integer, Lithology> lithologies = new Hashtable<>();
	/**
	 * The qualifying entries of each kind, in sort order.
	 */
	final List<Lithology> accessories = new LinkedList<>();
	final List<Lithology> stringers = new LinkedList<>();
	final List<Lithology> qualifiers = new LinkedList<>();

	/**
	 * Reads the dictionary of a connected database; the flag is not used.
	 */
	Lithdesc(SBdb sbdb, boolean flag) throws SQLException
	{
		if (!sbdb.isConnected())
			return;
		try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(
				"SELECT lith_id,descr,type,sort_order FROM " + sbdb.DBTableName("LITHDESC")
				+ " ORDER BY sort_order,lith_id")))
		{
			ResultSet rs = stmt.executeQuery();
			while (rs.next())
			{
				char type = SB.getDBChar(rs, "type");
				Lithology lith = new Lithology(rs.getInt("lith_id"), rs.getString("descr"),
						type == ' ' ? 'L' : type, rs.getInt("sort_order"));
				lithologies.put(lith.getLithID(), lith);
				switch (type)
				{
					case 'A':
						accessories.add(lith);
						break;
					case 'S':
						stringers.add(lith);
						break;
					case 'Q':
						qualifiers.add(lith);
						break;
				}
			}
		}
	}

	/**
	 * The entry with the given ID, or null if there is none.
	 */
	Lithology getLithology(int lithID)
	{
		return lithologies.get(lithID);
	}
}
