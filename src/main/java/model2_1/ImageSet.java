package model2_1;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import util.SBException;

/**
 * A set of images (IMAGE_SET, its members in IMAGE_SETMBR), attached to a taxon occurrence
 * (TAXONOCC.image_set_id) or to a taxon (TXIMAGE, type 'Y' for a type image of the taxon).
 */
public class ImageSet
{
	private final SBdb sbdb;
	private final int ID;
	private final List<SBImage> images = new ArrayList<>();

	/**
	 * Loads the images of the set from a connected database.
	 */
	public ImageSet(SBdb sbdb, int ID) throws SQLException
	{
		this.sbdb = sbdb;
		this.ID = ID;
		load();
	}

	private void load() throws SQLException
	{
		images.clear();
		if (!sbdb.isConnected())
			return;
		List<Integer> imageIDs = new ArrayList<>();
		try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(
				"SELECT image_id FROM " + sbdb.DBTableName("IMAGE_SETMBR") + " WHERE image_set_id=? ORDER BY image_id"))) {
			stmt.setInt(1, ID);
			ResultSet rs = stmt.executeQuery();
			while (rs.next())
				imageIDs.add(rs.getInt("image_id"));
		}
		for (int imageID : imageIDs)
			images.add(sbdb.getImage(imageID));
	}

	public int getID() { return ID; }

	/**
	 * @return the number of images in the set
	 */
	public int getSize() { return images.size(); }

	/**
	 * @param reload true to read the images of the set from the database again first
	 * @return the number of images in the set
	 */
	public int getSize(boolean reload) throws SQLException
	{
		if (reload)
			load();
		return images.size();
	}

	/**
	 * Deletes an image set whose occurrences in the given well have been deleted, with its
	 * images, unless it is a type image of a taxon (TXIMAGE type 'Y') or other occurrences
	 * still refer to it.
	 */
	static void deleteWithTypeCheck(SBdb sbdb, int setID, int wellID) throws SQLException, SBException
	{
		Connection conn = sbdb.getDatabase();
		try (PreparedStatement stmt = conn.prepareStatement(sbdb.modQuery(
				"SELECT count(*) AS n FROM " + sbdb.DBTableName("TXIMAGE") + " WHERE image_set_id=? AND type='Y'"))) {
			stmt.setInt(1, setID);
			ResultSet rs = stmt.executeQuery();
			if (rs.next() && rs.getInt("n") > 0)
				return;
		}
		try (PreparedStatement stmt = conn.prepareStatement(sbdb.modQuery(
				"SELECT count(*) AS n FROM " + sbdb.DBTableName("TAXONOCC") + " WHERE image_set_id=?"))) {
			stmt.setInt(1, setID);
			ResultSet rs = stmt.executeQuery();
			if (rs.next() && rs.getInt("n") > 0)
				return;
		}
		List<Integer> imageIDs = new ArrayList<>();
		try (PreparedStatement stmt = conn.prepareStatement(sbdb.modQuery(
				"SELECT image_id FROM " + sbdb.DBTableName("IMAGE_SETMBR") + " WHERE image_set_id=?"))) {
			stmt.setInt(1, setID);
			ResultSet rs = stmt.executeQuery();
			while (rs.next())
				imageIDs.add(rs.getInt("image_id"));
		}
		for (String table : new String[] { "IMAGE_SETMBR", "TXIMAGE", "IMAGE_SET" }) {
			try (PreparedStatement stmt = conn.prepareStatement(sbdb.modQuery(
					"DELETE FROM " + sbdb.DBTableName(table) + " WHERE image_set_id=?"))) {
				stmt.setInt(1, setID);
				stmt.executeUpdate();
			}
		}
		for (int imageID : imageIDs)
			sbdb.deleteImage(imageID);
		sbdb.removeImageSetTxRefs(setID);
	}
}
