package model2_1;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import util.SBException;

/**
 * An image of the SBIMAGE table: the path of its file and, where the database stores images
 * (SBdb.storeImage), the image data.
 */
public class SBImage
{
	private final SBdb sbdb;
	private final int imageID;
	private String path = null;

	/**
	 * Reads the path of the image from a connected database.
	 */
	SBImage(SBdb sbdb, int imageID) throws SQLException
	{
		this.sbdb = sbdb;
		this.imageID = imageID;
		if (sbdb.isConnected()) {
			try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(
					sbdb.modQuery("SELECT path FROM " + sbdb.DBTableName("SBIMAGE") + " WHERE image_id=?"))) {
				stmt.setInt(1, imageID);
				ResultSet rs = stmt.executeQuery();
				if (rs.next())
					path = rs.getString("path");
			}
		}
	}

	public int getImageID() { return imageID; }

	public String getPath() { return path; }

	/**
	 * The name of the image file: that of its path, or "image" and the ID without a path.
	 */
	private String getFileName()
	{
		return path != null && !path.isEmpty() ? new File(path).getName() : "image" + imageID;
	}

	/**
	 * Writes the stored image data to a file of the same name in the folder.
	 * @param updatePath true to make the written file the path of the image
	 */
	public void export(File folder, boolean updatePath) throws SQLException, SBException, FileNotFoundException, IOException
	{
		byte[] data = null;
		try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(
				sbdb.modQuery("SELECT image_data FROM " + sbdb.DBTableName("SBIMAGE") + " WHERE image_id=?"))) {
			stmt.setInt(1, imageID);
			ResultSet rs = stmt.executeQuery();
			if (rs.next())
				data = rs.getBytes("image_data");
		}
		if (data == null)
			throw new SBException("No image data stored for image " + imageID);
		File file = new File(folder, getFileName());
		Files.write(file.toPath(), data);
		if (updatePath)
			setPath(file.getPath());
	}

	/**
	 * Stores the data of the file at the path of the image in the database.
	 */
	public void importImage() throws SQLException, SBException, FileNotFoundException, IOException
	{
		if (path == null || path.isEmpty())
			throw new SBException("No path for image " + imageID);
		File file = new File(path);
		if (!file.isFile())
			throw new FileNotFoundException("Image file not found: " + path);
		storeData(file);
	}

	/**
	 * Stores the data of the file of the same name in the folder (written by export) in the
	 * database; an image without such a file is left as it is.
	 */
	public void importImageFromExportFolder(File folder) throws SQLException, IOException
	{
		File file = new File(folder, getFileName());
		if (file.isFile())
			storeData(file);
	}

	private void storeData(File file) throws SQLException, IOException
	{
		try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(
				sbdb.modQuery("UPDATE " + sbdb.DBTableName("SBIMAGE") + " SET image_data=? WHERE image_id=?"))) {
			stmt.setBytes(1, Files.readAllBytes(file.toPath()));
			stmt.setInt(2, imageID);
			stmt.executeUpdate();
		}
	}

	private void setPath(String path) throws SQLException
	{
		try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(
				sbdb.modQuery("UPDATE " + sbdb.DBTableName("SBIMAGE") + " SET path=? WHERE image_id=?"))) {
			stmt.setString(1, path);
			stmt.setInt(2, imageID);
			stmt.executeUpdate();
		}
		this.path = path;
	}

	/**
	 * Deletes the image from a connected database.
	 */
	void delete() throws SQLException
	{
		if (!sbdb.isConnected())
			return;
		try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(
				sbdb.modQuery("DELETE FROM " + sbdb.DBTableName("SBIMAGE") + " WHERE image_id=?"))) {
			stmt.setInt(1, imageID);
			stmt.executeUpdate();
		}
	}
}
