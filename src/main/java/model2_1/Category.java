package model2_1;

import java.awt.Color;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import model2_1.api.Discipline;

import util.SB;

/**
 * An object class that represents a taxon category; usually a subdivision of a broader discipline
 *
 */
public class Category implements Comparable
{
	/**
	 * Access category disc ID; this is the programmatically defined discipline, such as insect or plant; they are a defined list
	 * @return ID of parent dicipline, e.g. INSECT
	 */
	public Discipline getDisc() { return discID; }
	/**
	 * Access discipline ID in readable form; normally a single character
	 * @return readable character ID of parent discipline, e.g. 'I'
	 */
	public char getDiscID() { return Discipline.getChar(discID); }
	/**
	 * Get category mnemonic; this is the unique identifier used database wide
	 * @return mnemonic representing category
	 */
	public String getMnem() { return mnem; }
	/**
	 * Access category name; occassionally used for readability
	 * @return category name, e.g. Flies or Wasps
	 */
	public String getName() { return name; }

	/**
	 * Create a new category object
	 * @param d Parent discipline
	 * @param m Category mnemonic
	 * @param n Category name
	 */
	public Category(Discipline d, String m, String n)
		{
		discID = d; mnem = m; name =n;
		colour = Color.BLACK;
		}

	/**
	 * The disc ID (INSECT, PLANT etc)
	 */
	private Discipline discID;
	/**
	 * Category mnemonic; unique, how the category is identified within the database
	 */
	private String mnem;
	/**
	 * Category name; used purely for readibility
	 */
	private String name;
	/**
	 * Number of genera belonging to this category
	 */
	int nGenera;
	
	/**
	 * Sets only the in-memory colour; storeColour writes it to the database.
	 */
	void setColour(Color c) { colour = c; }

	@Override
    public String toString() { return mnem; }

	/**
	 * The colour used to signify the category
	 */
	private Color colour = Color.BLACK;
	/**
	 * Does nothing when the database is not connected.
	 */
	void storeColour(SBdb db) throws SQLException
		{
		if (db.isConnected())
			storeColour(db, colour, mnem);
		}
	
	/**
	 * @return Category signification colour
	 */
	public Color getColour() { return colour; }

	/**
	 * Returns defaultCol when db is null, is not connected, or has no catcol row for catMnem.
	 */
	static Color getColour(SBdb db, String catMnem, Color defaultCol) throws SQLException
	{
		Color col = defaultCol;
		if (db!=null)
			if (db.isConnected())
				{
				String sql = "SELECT red,green,blue FROM " + db.DBTableName("catcol")
		        		+ " WHERE UCASE(ABR)=UCASE("+SB.DBString(catMnem)+")" ;
		        try (Statement stmt = db.getDatabase().createStatement()) {
				   ResultSet rs = stmt.executeQuery(db.modQuery(sql));
				   if (rs.next())
					col = new Color(rs.getInt("red"), rs.getInt("green"),rs.getInt("blue"));
		        }
				}
		return col;
	}
	
	/**
	 * Writes only when needed: an existing row is updated only if an RGB component differs, and a
	 * missing row is inserted.
	 */
	public static void storeColour(SBdb db, Color col, String catMnem) throws SQLException
	{
        try (Statement stmt = db.getDatabase().createStatement()) {
			 String sql = "SELECT red,green,blue FROM " + db.DBTableName("catcol")
			 	+ " WHERE abr="+SB.DBString(catMnem);
			 ResultSet rs = stmt.executeQuery(db.modQuery(sql));
			 if (rs.next())
				{
				int r = rs.getInt("red");
				int g = rs.getInt("green");
				int b = rs.getInt("blue");
				if (col.getRed()!=r || col.getGreen()!=g || col.getBlue()!=b)
					{ 
					sql = "UPDATE " + db.DBTableName("catcol")
							+ " SET red="+col.getRed() + ",green=" + col.getGreen() + ",blue=" + col.getBlue()
							+ " WHERE ABR="+SB.DBString(catMnem);
					stmt.executeUpdate(db.modQuery(sql));
					}
				}
			 else 
				{ 
				sql = "INSERT INTO " + db.DBTableName("catcol")
				 		+ " (abr,red,green,blue) VALUES ("+SB.DBString(catMnem)
				 		+"," + col.getRed() +"," + col.getGreen() + "," + col.getBlue() + ")";
				stmt.executeUpdate(db.modQuery(sql));
				}
        }
	}

	
	/**
	 * Count how many occurrences are held on the database for this category
	 * @param db Database to read from
	 * @return The number of occurrences in the category
	 * @throws SQLException 
	 */
	public int checkOcc(SBdb db) throws SQLException
	{
		// Counts occurrence rows across every species of every genus in this category; returns 0
		// when the query gives no row.
		String sql = "SELECT count(f.spec_id) AS spec_id FROM "
							+ db.DBTableName("genus")+" g, "
							+ db.DBTableName("species")+" s,"
							+ db.DBTableName("TAXONOCC")+" f "
							+ " WHERE g.cat_mnem="+SB.DBString(mnem)
							+ " AND g.gen_id=s.gen_id"
							+" AND s.spec_id=f.spec_id";
		int count = 0;
	    try (Statement stmt = db.getDatabase().createStatement()) {
		    ResultSet rs = stmt.executeQuery(db.modQuery(sql));
	    	if (rs.next())
	    		count = rs.getInt("spec_id");
	    }
	    return count;
	}
	
	public void update(SBdb db, String mnem, Discipline disc, String nName) throws SQLException
	{
		if (db.isConnected())
	    try (Statement stmt = db.getDatabase().createStatement()) 
	    	{
	    	if (!mnem.equals(this.mnem))
		    	{
				// Inserting the new category row before repointing genera and deleting the old row
				// keeps every genus row pointing at a category that exists at each step. The old
				// mnemonic stays in this.mnem until the end, so these statements can still find
				// the old rows.
				String sql = "INSERT INTO " + db.DBTableName("category") 
		       			+ " (disc_id, cat_mnem, cat_name) VALUES (";
				sql += SB.DBChar(Discipline.getChar(disc)) + "," + SB.DBString(mnem) + "," + SB.DBString(nName) + ")";
				stmt.executeUpdate(db.modQuery(sql));
				//need to update genera and catcol
				sql = "UPDATE " + db.DBTableName("genus")
						+ " SET cat_mnem="+SB.DBString(mnem)
						+ " WHERE cat_mnem="+SB.DBString(this.mnem);
				stmt.executeUpdate(db.modQuery(sql));

				sql = "UPDATE " + db.DBTableName("catcol")
						+ " SET abr="+SB.DBString(mnem)
						+ " WHERE abr="+SB.DBString(this.mnem);
				stmt.executeUpdate(db.modQuery(sql));

				sql = "DELETE FROM " + db.DBTableName("category") + " WHERE cat_mnem="+SB.DBString(this.mnem);
				stmt.executeUpdate(db.modQuery(sql));
		    	}
		    else
	    		{
		    	String sql = "UPDATE " + db.DBTableName("category")
						+ " SET disc_id="+SB.DBChar(Discipline.getChar(disc))+ ", cat_name="+SB.DBString(nName)
						+ " WHERE cat_mnem="+SB.DBString(this.mnem);
				stmt.executeUpdate(db.modQuery(sql));
	    		}
			}
		// The in-memory fields change even when the database is not connected, so the object and
		// the stored row can then differ.
		discID = disc;
		this.mnem = mnem;
		name = nName;
	}

	/**
	 * Check how many event records there are where this category is directly linked
	 * @param db Database to search
	 * @return Number of linked records
	 * @throws SQLException
	 */
	public int checkEvents(SBdb db) throws SQLException
	{
		// Counts eventdic rows linked through species to this category's genera; returns 0 when
		// the query gives no row.
		String sql = "SELECT count(e.spec_id) AS spec_id FROM "
							+ db.DBTableName("genus")+" g, "
							+ db.DBTableName("species")+" s,"
							+ db.DBTableName("eventdic")+" e "
							+ " WHERE g.cat_mnem="+SB.DBString(mnem)
							+ " AND g.gen_id=s.gen_id"
							+" AND s.spec_id=e.spec_id";
		int count = 0;
	    try (Statement stmt = db.getDatabase().createStatement()) {
		    ResultSet rs = stmt.executeQuery(db.modQuery(sql));
	    	if (rs.next())
	    		count = rs.getInt("spec_id");
	    }
	    return count;
	}
	
	/**
	 * Delete the current category together with its species, occurrences, genera and colour;
	 * linked event records are detached from their species.
	 * 
	 * @param db The database to delete from
	 * @throws SQLException
	 */
	public void delete(SBdb db) throws SQLException
	{
	    try (Statement stmt = db.getDatabase().createStatement()) {
	    	// Species ids are collected before the genus rows are deleted, because this join needs
	    	// those genus rows to find them.
	    	String sql = "SELECT spec_id FROM " 
	        		+ db.DBTableName("genus")+" g, "
	    			+ db.DBTableName("species")+" s" 
	        		+ " WHERE g.cat_mnem="+SB.DBString(mnem)
	        		+ " AND g.gen_id=s.gen_id";
	    	ResultSet rs = stmt.executeQuery(db.modQuery(sql));
	    	List<Integer> specIDs = new LinkedList<Integer>();
	    	  while (rs.next()) 
	        	{
	        	int specID = rs.getInt("spec_id");
	        	specIDs.add(Integer.valueOf(specID));
	        	}
    	  // With no species, only the genus, colour and category rows are removed below.
    	  if (specIDs.size()>0)
    		 {//Remove everything connected to species
    		  Taxon.deleteSpecies(db, specIDs, true, null);
			  sql = "DELETE FROM "
					+ db.DBTableName("TAXONOCC")
					+ " WHERE spec_id=?";
			  try (PreparedStatement pStmt = db.getDatabase().prepareStatement(db.modQuery(sql)))
			  	{
				for (Iterator<Integer> it = specIDs.iterator(); it.hasNext();)
				  	{
					pStmt.setInt(1, it.next().intValue());
					pStmt.executeUpdate();
				  	}
			  	}
			  // Event records are kept and detached: spec_id 0 and generate 'N' unlink them from
			  // the deleted species.
			  sql = "UPDATE "
					+ db.DBTableName("eventdic")
					+ " SET spec_id=0, generate='N' WHERE spec_id=?";
			  try (PreparedStatement pStmt = db.getDatabase().prepareStatement(db.modQuery(sql)))
			  	{
				for (Iterator<Integer> it = specIDs.iterator(); it.hasNext();)
				  	{
					pStmt.setInt(1, it.next().intValue());
					pStmt.executeUpdate();
				  	}
			  	}
    		 }
    	  // Genus, colour and category rows are removed whether or not any species were found.
    	  sql = "DELETE FROM "
			+ db.DBTableName("genus")
			+ " WHERE cat_mnem="+SB.DBString(mnem);
    	  stmt.executeUpdate(db.modQuery(sql));

    	  sql = "DELETE FROM "
			+ db.DBTableName("catcol")
			+ " WHERE abr="+SB.DBString(mnem);
    	  stmt.executeUpdate(db.modQuery(sql));
    	  
    	  sql = "DELETE FROM "
	        			+ db.DBTableName("category")
	        			+ " WHERE cat_mnem="+SB.DBString(mnem);
    	  stmt.executeUpdate(db.modQuery(sql));
	    	}
	}

	/**
	 * 
	 * @return How many genera belong to this Category
	 */
	public int getNGenera()
		{
		return nGenera;
		}
	
    /**
     * Orders categories by mnemonic only. A non-Category argument throws ClassCastException.
     */
    public int compareTo(Object obj)
		{
		Category c = (Category)obj;
		return mnem.compareTo(c.getMnem());
		}

	static Category load(SBdb db, String cat, Statement stmt, Category taxCat) throws SQLException 
	{
		// An existing object is refreshed only when its mnemonic matches cat; otherwise an
		// IllegalArgumentException is thrown.
		if (taxCat!=null)
			if (!taxCat.getMnem().equals(cat))
				throw new IllegalArgumentException("Attempt to update a category with incorrect mnemonic");
		// This is an inner join, so a category with no catcol row loads as null, the same as an
		// unknown mnemonic.
		String sql = "SELECT a.disc_id,a.cat_name,b.red,b.green,b.blue from " 
				+ db.DBTableName("CATEGORY") +" AS a,"
				+ db.DBTableName("CATCOL") +" AS b WHERE a.cat_mnem="+SB.DBString(cat) 
				+" AND b.abr="+SB.DBString(cat);
		// The caller owns stmt; this method neither creates nor closes it.
		ResultSet rs = stmt.executeQuery(db.modQuery(sql));
		if (rs.next())
			{
			Discipline disc = Discipline.getDisc(rs.getString("disc_id"));
			String name = rs.getString("cat_name");
			int red = rs.getInt("red");
			int green = rs.getInt("green");
			int blue = rs.getInt("blue");
			Color colour = new Color(red,green,blue);
			if (taxCat!=null)
				{
				taxCat.discID=disc; taxCat.name = name; 
				}
			else
				taxCat = new Category(disc, cat, name);
			taxCat.colour = colour;
			}
		else
			taxCat = null;
		return taxCat;
	}
	
}
