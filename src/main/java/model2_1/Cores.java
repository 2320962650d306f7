/*
 * Keeps a well's cored intervals in one list ordered by top depth, which callers reach through
 * getList and which every method here locks on. load replaces the contents with the well's CORES
 * rows, add inserts one interval at its depth, and delete removes rows in the database (when
 * connected) and then from the list. add, load and delete only mark the object as changed; of
 * these methods only refresh also notifies observers.
 */
package model2_1;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

import util.SBException;

/**
 * The cored intervals of a well, kept in ascending depth order.
 */
public class Cores extends Observable
{
	private final SBdb sbdb;
	private final List<CoredInterval> cores = new ArrayList<>();

	public Cores(SBdb sbdb)
	{
		this.sbdb = sbdb;
	}

	/**
	 * Returns the live list.
	 */
	public List<CoredInterval> getList()
	{
		return cores;
	}

	/**
	 * Adds the interval after every interval whose top is not below its top.
	 */
	void add(CoredInterval core)
	{
		synchronized(cores)
		{
			int insertPoint = 0;
			for (CoredInterval ci : cores)
			{
				// The test is strictly greater, so a new interval goes after any with an equal
				// top: with tops 10, 20, 20, 30, a new top of 20 gets insertPoint 3.
				if (ci.getTopDepth() > core.getTopDepth())
					break;
				insertPoint++;
			}
			cores.add(insertPoint, core);
		}
		setChanged();
	}

	/** Loads the cored intervals from the database
	 */
	public void load(int wellID) throws SQLException, SBException
	{
		synchronized(cores)
		{
			// Clearing first makes load a full replace rather than an append; the ORDER BY keeps
			// the list in depth order without sorting.
			cores.clear();
			try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(
					"SELECT top_depth,base_depth,corenum," + Audit.sqlFieldString() + " FROM "
					+ sbdb.DBTableName("CORES") + " WHERE well_id=? ORDER BY top_depth")))
			{
				stmt.setInt(1, wellID);
				ResultSet rs = stmt.executeQuery();
				while (rs.next())
					cores.add(new CoredInterval(rs.getDouble("top_depth"), rs.getDouble("base_depth"),
							rs.getString("corenum"), new Audit(rs)));
			}
		}
		setChanged();
	}

	/**
	 * Reloads the cored intervals from the database.
	 */
	void refresh(Statement stmt, int wellID) throws SQLException, SBException
	{
		load(wellID);
		// This notification reaches observers because load has already called setChanged.
		notifyObservers();
	}

	public void delete(int wellID, Collection<CoredInterval> toDelete) throws SQLException
	{
		synchronized(cores)
		{
			for (CoredInterval core : toDelete)
			{
				if (!cores.contains(core))
					throw new IllegalArgumentException("Attempt to delete core from wrong well");
				// Without a connected database, only the list entries are removed.
				if (sbdb != null && sbdb.isConnected())
					core.delete(sbdb, wellID);
			}
			cores.removeAll(toDelete);
		}
		setChanged();
	}

	public void delete(int wellID, CoredInterval core) throws SQLException
	{
		delete(wellID, Collections.singletonList(core));
	}

	void writeDEX(FileWriter out, String eol, char units, Well well) throws IOException, SQLException
	{
		synchronized(cores)
		{
			for (CoredInterval core : cores)
				core.writeDEX(out, eol, units, well);
		}
	}
}
