package model2_1;

import java.awt.Color;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;

import util.SBException;

/**
 * The seismic markers of a well, kept in ascending depth order.
 */
public class Markers extends Observable
{
	private final SBdb sbdb;
	private final List<SeismicMarker> markers = new ArrayList<>();

	public Markers(SBdb sbdb)
	{
		this.sbdb = sbdb;
	}

	/**
	 * Returns the live list.
	 */
	public List<SeismicMarker> getList()
	{
		return markers;
	}

	public int getSize()
	{
		return markers.size();
	}

	public SeismicMarker get(int row)
	{
		return markers.get(row);
	}

	public boolean add(SeismicMarker marker) throws SBException
	{
		synchronized(markers)
		{
			markers.add(checkOverlap(marker), marker);
		}
		setChanged();
		return true;
	}

	/** Checks that no marker exists at the depth of marker
	 *
	 * @return Position to add the marker
	 * @throws SBException if a marker is already at that depth
	 */
	public int checkOverlap(SeismicMarker marker) throws SBException
	{
		int insertPoint = 0;
		synchronized(markers)
		{
			// Truncate the depth to hundredths to avoid round off errors
			int nzD = (int) (marker.getDepth() * 100.);
			for (SeismicMarker compareWith : markers)
			{
				int cD = (int) (compareWith.getDepth() * 100.);
				if (nzD == cD)
					throw new SBException("Marker depth already exists: " + marker);
				if (nzD < cD)
					break;
				insertPoint++;
			}
		}
		return insertPoint;
	}

	/** Loads the markers from the database
	 */
	public void load(int wellID) throws SQLException
	{
		synchronized(markers)
		{
			markers.clear();
			try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(
					"SELECT depth,name,red,green,blue," + Audit.sqlFieldString() + " FROM "
					+ sbdb.DBTableName("WELLSMARK") + " WHERE well_id=? ORDER BY depth")))
			{
				stmt.setInt(1, wellID);
				ResultSet rs = stmt.executeQuery();
				while (rs.next())
				{
					Color colour = new Color(rs.getInt("red"), rs.getInt("green"), rs.getInt("blue"));
					if (rs.wasNull())
						colour = null;
					markers.add(new SeismicMarker(rs.getDouble("depth"), rs.getString("name"), colour,
							new Audit(rs)));
				}
			}
		}
		setChanged();
	}

	/**
	 * Reloads the markers from the database.
	 */
	void refresh(Statement stmt, int wellID) throws SQLException, SBException
	{
		load(wellID);
		notifyObservers();
	}

	public void delete(int wellID, Collection<SeismicMarker> toDelete) throws SQLException
	{
		synchronized(markers)
		{
			for (SeismicMarker marker : toDelete)
			{
				if (!markers.contains(marker))
					throw new IllegalArgumentException("Attempt to delete marker from wrong well");
				if (sbdb != null && sbdb.isConnected())
					marker.delete(sbdb, wellID);
			}
			markers.removeAll(toDelete);
		}
		setChanged();
	}

	void setAnalyst(Userdef analyst)
	{
		synchronized(markers)
		{
			for (SeismicMarker marker : markers)
				marker.setAnalyst(analyst);
		}
	}

	void writeDEX(FileWriter out, String eol, char units) throws IOException
	{
		synchronized(markers)
		{
			for (SeismicMarker marker : markers)
				marker.writeDEX(out, eol, units);
		}
	}
}
