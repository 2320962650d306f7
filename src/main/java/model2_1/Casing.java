package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import util.SB;
import util.SBException;
import util.SBPermissionException;

/**
 * Casing with a write method for XML format.
 *
 */
public class Casing extends Observable
{
	private final SBdb sbdb;
	/**
	 * Kept in ascending depth order by add and checkOverlap.
	 */
	private final List<CasingPoint> casing = new ArrayList<>();

	/**
	 * Returns the live list. Changes made through it skip the depth and diameter checks and the
	 * change flag.
	 */
	public List<CasingPoint> getList()
	{
		return casing;
	}

	public Casing(SBdb sbdb)
	{
		this.sbdb = sbdb;
	}

	public int getSize()
	{
		return casing.size();
	}

	void clear()
	{
		casing.clear();
	}

	public SBdb getDataModel()
	{
		return sbdb;
	}

	public CasingPoint getCasingPoint(int row)
	{
		return casing.get(row);
	}

	public boolean add(CasingPoint casingPoint) throws SBException
	{
		synchronized(casing)
		{
			// A point already in the list gives -1, which List.add rejects with
			// IndexOutOfBoundsException.
			casing.add(checkOverlap(casingPoint), casingPoint);
		}
		// Only marks the change. Calling notifyObservers is left to the caller.
		setChanged();
		return true;
	}
	/** Checks if the interval will overlap an exiting member of casing
	 *
	 * @param casingPoint
	 * @return Position to add interval or -1 if point is already in the list
	 * @throws SBException
	 */
	public int checkOverlap(CasingPoint casingPoint) throws SBException
	{
		int insertPoint = 0;
		synchronized(casing)
		{
			/* Find the insertion point in the list */
			Iterator it = casing.iterator();
			int lastDiamIndex = -1;
			int diamIndex = -1;
			try
			{
				// An unknown diameter, or a failed lookup, leaves the index at -1, which passes
				// every diameter check.
				diamIndex = sbdb.getCasingDiameters().indexOf(casingPoint.getDiameter());
			}
			catch(SQLException ex)
			{
				ex.printStackTrace();
			}
			// Truncate the depth to hundredths to avoid round off errors
			int nzD = (int)(casingPoint.getDepth()*100.);
			while (it.hasNext())
			{
				CasingPoint compareWith = (CasingPoint) it.next();
				try
				{
					lastDiamIndex = sbdb.getCasingDiameters().indexOf(compareWith.getDiameter());
				}
				catch(SQLException ex)
				{
					ex.printStackTrace();
				}
				// Only the same object counts as already present. An equal but distinct point at
				// the same depth throws below.
				if (compareWith == casingPoint)
				{
					return -1;
				}
				// Do the same truncation as above
				int cD = (int)(compareWith.getDepth()*100.);

				if (nzD == cD)
				{
					throw new SBException("Casing point depth already exists: " + casingPoint.toString());
				}
				else if (nzD < cD)
				{
					// Casing depth must be descending, shallower casing points should have equal or greater diameters
					if (diamIndex > lastDiamIndex)
						throw new SBException("Casing point not in descending diameter" + casingPoint);
					break;
				}
				else if (diamIndex >= 0 && diamIndex < lastDiamIndex)
				{
					// Deeper casing points should have equal or smaller diameters
					throw new SBException("Casing point not in descending diameter" + casingPoint);
				}
				insertPoint++;
			}
		}
		return insertPoint;
	}

   /** Loads the casing from the database
	*
	* @param wellID
	* @throws SQLException
	*/
	public void load(int wellID) throws SQLException
	{
		synchronized(casing)
		{
			casing.clear();
		}
		String sql = "SELECT depth, diam FROM " + sbdb.DBTableName("casing")
			+ " WHERE well_id=" + wellID;
		Statement stmt = sbdb.getDatabase().createStatement();
		try
		{
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next())
			{
				double depth = rs.getDouble("depth");
				String diam = rs.getString("diam");
				// Rows come unordered and add sorts them. Rows that break the depth or diameter
				// rules are printed and skipped.
				CasingPoint casingPoint = new CasingPoint(depth, diam);
				// Since this point is from the database it is automatically Stored
				casingPoint.status = CasingPoint.STORED;
				try
				{
					add(casingPoint);
				}
				catch(SBException e)
				{
					System.out.println("Error adding casing point: " + e.getMessage());
				}
			}
		} finally
		{
			stmt.close();
		}
		setChanged();
	}
  /** Adds the casing points from the casing master table that match the
	* well code and are missing from this casing
	*
	* @param wellID
	* @param wellCode
	* @return false if the master casing conflicts with this casing
	* @throws SQLException
   * @throws SBException
   * @throws SBPermissionException
	*/
	public boolean updateFromMaster(int wellID, String wellCode) throws SQLException, SBException, SBPermissionException
	{
		// Without a master table the casing counts as consistent.
		if (! sbdb.hasCasingMaster)
			return true;  // Nothing to change
		/* Make a list of the master casing points */
		Casing viewCasing = new Casing(sbdb);
		viewCasing.loadFromView(sbdb, wellCode);
		/* Loop over the master casing points and look for ones to add */
		List<CasingPoint> toAdd = new LinkedList<CasingPoint>();
		boolean conflict = false;
		for(CasingPoint viewC : viewCasing.casing)
		{
			boolean found = false;
			for(CasingPoint dbC : casing)
			{
				// The first point with the same diameter, ignoring case, decides. A depth within
				// 0.0029 is a match, anything else is a conflict, and on a conflict nothing is
				// added.
				if (dbC.getDiameter().equalsIgnoreCase(viewC.getDiameter()))
				{
					if (Math.abs(dbC.getDepth() - viewC.getDepth()) < 0.0029f)
						found = true;
					else
						conflict = true;
					break;
				}
			}
			if (conflict)
				break;
			if ( ! found)
				toAdd.add(viewC);
		}
		if (! conflict)
		{
			Well well = sbdb.getWell(wellID);
			for (CasingPoint casingPoint : toAdd)
				well.addCasingPoint(casingPoint.getDepth(), casingPoint.getDiameter());
		}
		return ! conflict;
	}


   /** Loads the casing from a casing view
	*
	* @param db
	* @param wellCode
	* @throws SQLException
	*/
	public void loadFromView(SBdb db, String wellCode) throws SQLException
	{
		synchronized(casing)
		{
			casing.clear();
		}
		String sql = "SELECT depth, diam FROM " + db.DBTableName("CASING_MASTER")
			+ " WHERE well_code=" + SB.DBString(wellCode);
		Statement stmt = db.getDatabase().createStatement();
		try
		{
			ResultSet rs = stmt.executeQuery(db.modQuery(sql));
			while (rs.next())
			{
				double depth = rs.getDouble("depth");
				String diam = rs.getString("diam");
				CasingPoint casingPoint = new CasingPoint(depth, diam);
				try
				{
					add(casingPoint);
				}
				catch(SBException e)
				{
					System.out.println("Error adding casing point: " + e.getMessage());
				}
			}
		} finally
		{
			stmt.close();
		}
		setChanged();
	}

	public void deleteAll(int wellID) throws SQLException
	{
		String sql = "DELETE FROM " + sbdb.DBTableName("casing")
			+ " WHERE well_id=" + wellID;
		Statement stmt = sbdb.getDatabase().createStatement();
		try
		{
			stmt.executeUpdate(sbdb.modQuery(sql));
		} finally
		{
			stmt.close();
		}
	}

	public void delete(int wellID, Collection<CasingPoint> points) throws SQLException, SBException
	{
		synchronized(casing)
		{
			if (sbdb != null && sbdb.isConnected())
			{
				String sql = "DELETE FROM " + sbdb.DBTableName("casing")
					+ " WHERE well_id=" + wellID;
				try (Statement stmt = sbdb.getDatabase().createStatement())
				{
					for (CasingPoint p : points)
					{
						// Points from another casing are rejected before their rows are deleted.
						if (! casing.contains(p))
							throw new IllegalArgumentException("Attempt to delete casing point from wrong well");
						// A ±0.01 depth window absorbs float round-off, so a single statement can
						// remove several rows within 0.01 of the depth.
						int nRows = stmt.executeUpdate(sbdb.modQuery(sql
								+ " AND depth > " + (p.getDepth() - 0.01)
								+ " AND depth < " + (p.getDepth() + 0.01)));
						// Rows already deleted for earlier points stay deleted, and the in-memory
						// list is left unchanged.
						if (nRows < 1)
							throw new SBException("Failed to delete casing point at depth: " + p.getDepth());
					}
				}
			}
			// Without a connection, only the list is changed.
			casing.removeAll(points);
		}
		setChanged();
	}

	void setIntervalStatus(Color status)
	{
		synchronized(casing)
		{
			Iterator it = casing.iterator();
			while(it.hasNext())
			{
				((CasingPoint)it.next()).status = status;
			}
		}
	}
	public void store(int wellID) throws SQLException
	{
		synchronized(casing)
		{
			Iterator it = casing.iterator();
			boolean refresh = false;
			while(it.hasNext())
			{
				if (((CasingPoint)it.next()).status == CasingPoint.NOTSTORED)
				{
					refresh = true;
					break;
				}
			}
			// Writes nothing unless at least one point is NOTSTORED.
			if (!refresh)
				return;
			// All rows for the well are replaced, so every point is reset to NOTSTORED and stored
			// again.
			deleteAll(wellID);
			/* Now store the intervals as new ones */
			it = casing.iterator();
			while(it.hasNext())
			{
				CasingPoint point = (CasingPoint) it.next();
				point.status = CasingPoint.NOTSTORED;
				point.store(sbdb, wellID);
			}
		}
	}

	void writeDEX(FileWriter out, String eol, char units) throws IOException
	{
		synchronized(casing)
		{
			Iterator it = casing.iterator();
			while(it.hasNext())
			{
				((CasingPoint)it.next()).writeDEX(out, eol, units);
			}
		}
	}

	void writeXML(BufferedWriter out, int ind, char units) throws IOException
	{
		synchronized(casing)
		{
			Iterator it = casing.iterator();
			while(it.hasNext())
			{
				((CasingPoint)it.next()).writeXML(out, ind, units);
			}
		}
	}
}
