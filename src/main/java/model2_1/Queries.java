package model2_1;

/**
 * Predefined database queries. This is not 
 * necessarily a comprehensive library.
 */
public class Queries {
	/**
	 * Abstract class predefining query names and SQL strings
	 */
	public static abstract class DBQuery {
		public abstract String getName();
		public abstract String getQuery(SBdb sbdb);
		@Override
		public String toString () {return this.getName();}
	}
	
	/**
	 * Shared table with one slot per index constant below. It is created on first use by whichever
	 * accessor runs first.
	 */
	private static DBQuery[] queries;
	/**
	 * Must stay one more than the highest index constant, because it sizes the table and bounds
	 * the copy.
	 */
	private static final int nQueries = 2;
	private static final int AGE_AT_FORMATION = 0;
	private static final int TD = 1;
	
	private Queries() {}
	
	/**
	 * Doubles single quotes so the value can sit inside an SQL string literal.
	 */
	private static String escape(String s) {
		// For example, it's becomes it''s. A null input returns null.
		return s == null ? null : s.replace("'", "''");
	}
	
	/**
	 * To get the "age at formation" query. This returns the oldest
	 * interpretation containing the level, along with the youngest
	 * which is both within its original boundaries and RE: the
	 * passed data set.
	 * @param p If non-null, restricts the query to the given set of wells
	 * @param unit The formation the wells intersect
	 * @return Populated DBQuery object
	 */
	public static DBQuery getAgeAtFormationQuery(Project p, String unit) {
		if (unit == null || unit.isEmpty()) throw new IllegalArgumentException("Illegal unit name to Age at Formation query: "+unit);
		final String unitName = unit;
		final Project project = p;
		
		if (queries == null) queries = new DBQuery[nQueries];
		// Rebuilt on each call so the query reflects the given project and unit
		queries[AGE_AT_FORMATION] = new DBQuery() {
			@Override
			public String getName() {return "Chronostrat/age at formation";}
			@Override
			public String getQuery(SBdb sbdb) {
				// A sample's depth is its base_depth, falling back to top_depth when base_depth is
				// null.
				String sql = "SELECT ip.DESCRIP as Version,w.well_name,nvl(s1.base_depth,s1.top_depth) as top,nvl(s2.base_depth,s2.top_depth)"
						+" as base,ic.upp_inf as InformalUpper, ic.low_inf as InformalLower,dc.u_age, dc.L_AGE, dc.NAME"
						+" \nFROM "+sbdb.DBTableName("samples")+" s1, "+sbdb.DBTableName("samples")+" s2, "
						+sbdb.DBTableName("igd")+" ic, "+sbdb.DBTableName("wells")+" w, "+sbdb.DBTableName("well_ident")+" v, "
						+sbdb.DBTableName("igd_dict")+" dc, "+sbdb.DBTableName("interp")+" ip ";
				// The well-list tables are joined only when a project is given. Without one, every
				// well is included.
				if (project != null) {sql += ", "+sbdb.DBTableName("sbwllst")+" wl, "+sbdb.DBTableName("sbwlmb")+" wb ";}
				sql += "\nWHERE ic.igd_type=3 and ip.INTERP_ID=ic.INTERP_ID \n"
					+"AND ic.TOP_ID=s1.SAMP_ID and ic.BASE_ID=s2.SAMP_ID ";
				// Wells are matched by list name, not ID, so every list with this name contributes
				// its wells.
				if (project != null) {sql += "\nAND wl.ID=wb.ID and wl.NAME='"+escape(project.getName())+"'"
						+" AND v.WELL_ID=wb.WELL_ID ";}
				// Keeps intervals whose top lies at or above the unit's top and whose base lies at
				// or below it. Each subquery must return at most one row per well, or the query
				// fails.
				sql += "\nAND  s1.well_id=ic.well_id and s2.well_id=ic.well_id and ic.well_id=v.well_id  \nAND v.well_code=w.well_code"
								+" and ic.UPP_ZONE(+)=dc.IGD_ID \n"
								+"AND nvl(s1.base_depth,s1.top_depth)<= (SELECT nvl(s3.base_depth,s3.top_depth) FROM "+sbdb.DBTableName("samples")+" s3, "+sbdb.DBTableName("igd")+" il, "
								+sbdb.DBTableName("igd_dict")+" d where il.upp_zone=d.IGD_ID "
								+"\nAND d.name='"+escape(unitName)+"'"
								+" AND il.well_id=v.WELL_ID and s3.WELL_ID=il.WELL_ID and s3.SAMP_ID=il.TOP_ID) and nvl(s2.base_depth,s2.top_depth)>="
								+"(SELECT nvl(s3.base_depth,s3.top_depth) from "+sbdb.DBTableName("samples")+" s3, "+sbdb.DBTableName("igd")+" il, "
								+sbdb.DBTableName("igd_dict")+" d where il.upp_zone=d.IGD_ID "
								+"\nAND d.name='"+escape(unitName)+"'"
								+" and il.well_id=v.WELL_ID"
								+" and s3.WELL_ID=il.WELL_ID and s3.SAMP_ID=il.TOP_ID ) "+"\nORDER BY well_name, top, base";
				return sql;
			}
		};
		return queries[AGE_AT_FORMATION];
	}
	public static DBQuery getTDQuery() {
		if (queries == null) queries = new DBQuery[nQueries];
		// Built once and reused, because this query takes no parameters.
		if (queries[TD] == null) {
			queries[TD] = new DBQuery() {
				@Override
				public String getName() {throw new UnsupportedOperationException("Not supported yet.");}
				@Override
				public String getQuery(SBdb sbdb) {
					return "select w.well_name as Well_Name, w.td as TD, i.upp_inf AS Interval_Upper, i.low_inf AS Interval_Lower, s1.base_depth as Top_Depth, s2.base_depth as Base_Depth "
					+"\nFROM "+sbdb.DBTableName("wells")+" w, "+sbdb.DBTableName("igd")+" i, "+sbdb.DBTableName("well_ident")+" v, "
					+sbdb.DBTableName("samples")+" s1, "+sbdb.DBTableName("samples")+" s2 "
					+"\nWHERE v.well_id=i.well_id and v.well_code=w.well_code and s1.well_id=v.well_id and "
					+"\ns2.well_id=v.well_id and i.top_id=s1.samp_id and i.base_id=s2.samp_id and (s1.base_depth >= w.td-30 or s2.base_depth >= w.td-30)";
				}
			};
		}
		return queries[TD];
	}	
	/**
	 * Creates a list of available queries.
	 * @return Copy of the query table; entries not yet built are null
	 */
	public static DBQuery[] getQueries() {
		if (queries == null) queries = new DBQuery[nQueries];
		for (int i=0; i < nQueries; i++) {
			if (queries[i] == null) {
				switch(i) {
					case AGE_AT_FORMATION: 
					case TD: break;
				}
			}
		}
		// Callers get a copy, so they cannot replace entries in the shared table. A slot is null
		// until its accessor has run.
		DBQuery[] retval = new DBQuery[nQueries];
		System.arraycopy(queries, 0, retval, 0, nQueries);
		return retval;
	}
}
