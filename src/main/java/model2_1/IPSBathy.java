package model2_1;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents the bathymetric curve data for a well.
 * <p>
 * The work space is the 'native' state, with store/get to and from a connected <code>SBdb</code>.
 */
public class IPSBathy {

	/**
	 * A small class to contain a single depth-point in the bathymetric curve
	 *  
	 */
	public class IPSBathyDepth {
		private double depth;
		private double divrs;
		private double bath;
		private double bavg;
		private int blw;
		private int bno;
		private int ots;
		private int cos;
		private int total;
		
		
		public IPSBathyDepth(double depth, double divrs, double bath, double bavg, int blw, int bno, int ots, int cos, int total) {
			this.depth = depth;
			this.divrs = divrs;
			this.bath = bath;
			this.bavg = bavg;
			this.blw = blw;
			this.bno = bno;
			this.cos = cos;
			this.ots = ots;
			this.total = total;
		}
		
		IPSBathyDepth() {
		}

		/**
		 * @return the depth
		 */
		public double getDepth() {
			return depth;
		}

		/**
		 * @return the divrs
		 */
		public double getDivrs() {
			return divrs;
		}

		/**
		 * @return the bath
		 */
		public double getBath() {
			return bath;
		}

		/**
		 * @return the bavg
		 */
		public double getBavg() {
			return bavg;
		}

		/**
		 * @return the blw
		 */
		public int getBlw() {
			return blw;
		}

		/**
		 * @return the bno
		 */
		public int getBno() {
			return bno;
		}

		/**
		 * @return the ots
		 */
		public int getOts() {
			return ots;
		}

		/**
		 * @return the cos
		 */
		public int getCos() {
			return cos;
		}

		/**
		 * @return the total
		 */
		public int getTotal() {
			return total;
		}

		
		
		
	}

	/**
	 * This is only set by the SBdb constructor or by store. An instance from the no-arg
	 * constructor has no list until store is called.
	 */
	List<IPSBathyDepth> list;
	
	/**
	 * Creates a new <code>IPSBathy</code> instance with no curve loaded.
	 */
	public IPSBathy() {
	}
	
	/**
	 * Creates a new <code>IPSBathy</code> instance from the bathy curve in the specified <code>SBdb</code>.
	 * 
	 * @param db the database to read from
	 * @param wellID the well ID
	 * @throws SQLException 
	 */
	public IPSBathy(SBdb db, int wellID) throws SQLException {
		if (list == null) {
			list = new LinkedList<IPSBathyDepth>();
			// A null or disconnected database gives an empty curve, not a null one.
			if (db != null && db.isConnected()) {
				try (Statement stmt = db.getDatabase().createStatement()) { // java 7
					String sql = "SELECT depth, divers, bath, bavg, blw, bno, ots, cos, total FROM " +
									db.DBTableName("IPS_BATHY") +
									" WHERE well_id=" + wellID +
									" ORDER BY DEPTH";		
					// Rows are read by ascending depth, so the list is depth-ordered.
					final ResultSet rs = stmt.executeQuery(db.modQuery(sql));
					while (rs.next()) {
						IPSBathyDepth d = new IPSBathyDepth();
						d.depth = rs.getDouble("depth");
						// The database column "divers" maps to the field divrs.
						d.divrs = rs.getDouble("divers");
						d.bath = rs.getDouble("bath");
						d.bavg = rs.getDouble("bavg");
						d.blw = rs.getInt("blw");
						d.bno = rs.getInt("bno");
						d.ots = rs.getInt("ots");
						d.cos = rs.getInt("cos");
						d.total = rs.getInt("total");
						list.add(d);
					}
				} 
			}
		} 
	}

	public List<IPSBathyDepth> get() {
		// Callers get a copy, so editing it does not change this curve.
		return list == null ? new LinkedList<IPSBathyDepth>() : new LinkedList<IPSBathyDepth>(list);
	}
	
	/**
	 * Writes the specified depth points as the bathymetric curve of the 
	 * specified well to the <code>SBdb</code> instance, replacing any existing curve.
	 * 
	 * @param db the database to write to
	 * @param wellID the well ID
	 * @param putList the depth points to store
	 * @throws SQLException 
	 */
	public void store(SBdb db, int wellID, List<IPSBathyDepth> putList) throws SQLException{
		try (Statement stmt = db.getDatabase().createStatement()) { // java 7
			String sql;
			// All rows for the well are deleted first, so an empty putList clears the curve.
			sql = "DELETE FROM " + db.DBTableName("IPS_BATHY") + " WHERE well_id="+wellID;
			stmt.executeUpdate(db.modQuery(sql));
			for (IPSBathyDepth d: putList) {
				sql = "INSERT INTO " + db.DBTableName("IPS_BATHY") + " (well_id,depth, divers, bath, bavg, blw, bno, ots, cos, total)"+
						" VALUES (";
				sql = sql + wellID    + ",";
				sql = sql + d.getDepth() + ",";
				sql = sql + d.getDivrs() + ",";
				sql = sql + d.getBath() + ",";
				sql = sql + d.getBavg() + ",";
				sql = sql + d.getBlw() + ",";
				sql = sql + d.getBno() + ",";
				sql = sql + d.getOts() + ",";
				sql = sql + d.getCos() + ",";
				sql = sql + d.getTotal() + ")";
				stmt.executeUpdate(db.modQuery(sql));
			}
			// The in-memory copy is replaced only after every insert has succeeded. If an insert
			// throws, the previous list is kept.
			list = new LinkedList<IPSBathyDepth>(putList);
		} 
	}
}
