package model2_1;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import util.SBException;

/**
 * add and delete only call setChanged(). Observers hear of changes only when a caller invokes
 * notifyObservers().
 */
public class Curves extends Observable
{
	private final List<Curve> list = new LinkedList<Curve>();

	/** Build from database
	 * 
	 * @param db
	 * @param well
	 * @throws SQLException
	 */
	public Curves(final SBdb db, final Well well) throws SQLException
	{
		// With no connection the list starts empty and is filled through add().
		if (! db.isConnected())
			return;
		final String sql = "SELECT curve_id, abr, curve_mnem, filename, comments, "+Audit.sqlFieldString()+" FROM "+db.DBTableName("LOG_CURVE")+" WHERE well_id="+well.getWellID();
		try (Statement stmt = db.getDatabase().createStatement())
		{
			final ResultSet rs = stmt.executeQuery(db.modQuery(sql));
			while (rs.next())
			{
				int curveID = rs.getInt("curve_id");
				String abr = rs.getString("abr");
				String curve_mnem = rs.getString("curve_mnem");
				String fileName = rs.getString("filename");
				String comments = rs.getString("comments");
				Audit curveAudit = new Audit(rs);
				list.add(new Curve(db, curveID, abr, curve_mnem, fileName, comments, curveAudit));
			}
		}
	}


	public List<Curve> getCurves() { return list; }
	
	public int getSize() { return list.size(); }
	
	
	void add(SBdb db, int wellID, Curve curve) throws SQLException, SBException
	{
		// When connected, store() writes the curve and gives it an ID, and a failure keeps it out
		// of the list. When disconnected, the curve must already carry a positive ID.
		if (db.isConnected())
			// saves curve to database
			curve.store(db, wellID);
		else
		{
			assert(curve.getID() > 0);
		}
		list.add(curve);
		setChanged();
	}

	void delete(SBdb db, Collection<Curve> curves) throws SQLException
	{
		// Every curve deleted must belong to this list, checked before anything is deleted.
		if (! list.containsAll(curves))
			throw new IllegalArgumentException("Attempt to delete curve from wrong well");
		for (Curve curve : curves)
		{
			if (db.isConnected())
				curve.delete(db);
		}
		list.removeAll(curves);
		setChanged();
	}
	
	/* check curve for overlap with curves in list
	 * we only care about logs of the same type
	 * @param curve
	 * @return true if the tested curve overlaps a curve of the same type in the list
	 */
	
	public boolean checkOverlap(Curve curve){
		boolean overlap = false;
		// Both curves need a non-empty trace, since null depths fail on unboxing.
		double topDepth = curve.getTopDepth().doubleValue();
		double baseDepth = curve.getBaseDepth().doubleValue();	
		for(Curve c : list){
			// Only the plain abr is compared here, not the linked abr.
			if(c.getAbr().equals(curve.getAbr()))
				if(c.getTopDepth() >= topDepth && c.getTopDepth() <= baseDepth || c.getBaseDepth() >= topDepth && c.getBaseDepth() <= baseDepth
						|| c.getTopDepth() <= topDepth && c.getBaseDepth() >= baseDepth){
					overlap = true;
					break;
				}				
		}
		return overlap;
	}
	
	
	
}
