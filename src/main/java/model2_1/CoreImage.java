package model2_1;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import util.SBException;

/**
 * An image of a core over a depth interval of a well (COREIMAGE); the image itself is an SBImage.
 */
public class CoreImage
{
	private final SBdb db;
	private final int imageID;
	private final double topDepth;

	private CoreImage(SBdb db, int imageID, double topDepth)
	{
		this.db = db;
		this.imageID = imageID;
		this.topDepth = topDepth;
	}

	/**
	 * A new core image of a well, stored at once.
	 */
	CoreImage(SBdb db, int wellID, double topDepth, double baseDepth, SBImage image) throws SQLException, SBException
	{
		this(db, image.getImageID(), topDepth);
		try (PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery("INSERT INTO "
				+ db.DBTableName("COREIMAGE") + " (well_id,image_id,top_depth,base_depth) VALUES (?,?,?,?)")))
		{
			stmt.setInt(1, wellID);
			stmt.setInt(2, imageID);
			stmt.setDouble(3, topDepth);
			stmt.setDouble(4, baseDepth);
			stmt.executeUpdate();
		}
		db.putImage(image);
	}

	/**
	 * Adds the core images of a well to list, in order of top depth.
	 */
	static void load(int wellID, SBdb db, List<CoreImage> list) throws SQLException
	{
		try (PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(
				"SELECT image_id,top_depth FROM " + db.DBTableName("COREIMAGE")
				+ " WHERE well_id=? ORDER BY top_depth")))
		{
			stmt.setInt(1, wellID);
			ResultSet rs = stmt.executeQuery();
			while (rs.next())
				list.add(new CoreImage(db, rs.getInt("image_id"), rs.getDouble("top_depth")));
		}
	}

	/**
	 * Deletes the core image row and the image.
	 */
	void delete(int wellID) throws SQLException, SBException
	{
		try (PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery("DELETE FROM "
				+ db.DBTableName("COREIMAGE") + " WHERE well_id=? AND image_id=?")))
		{
			stmt.setInt(1, wellID);
			stmt.setInt(2, imageID);
			stmt.executeUpdate();
		}
		db.deleteImage(imageID);
	}

	public double getTopDepth()
	{
		return topDepth;
	}
}
