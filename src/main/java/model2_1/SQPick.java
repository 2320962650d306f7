/*
 * Represents one pick of a sequence surface at a well sample, with an audit record. load joins
 * SQPICK with SURFACE to get each pick's scheme ID, then looks up the scheme and the surface
 * through sbdb. It drops any row whose scheme or surface is not found. mergeSamples moves a pick
 * from a merged donor sample to the sample that replaces it.
 */
package model2_1;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import util.SBException;

/**
 * A pick of a sequence surface at a sample of a well interpretation (an SQPICK row).
 */
public class SQPick {

	private final SBdb sbdb;
	private Sample sample;
	private final Surface surface;
	private Audit audit = new Audit();

	SQPick(SBdb sbdb, Sample sample, Surface surface, Audit audit) {
		this.sbdb = sbdb;
		this.sample = sample;
		this.surface = surface;
		// A null audit leaves the fresh default Audit in place.
		if (audit != null) {
			this.audit = audit;
		}
	}

	/**
	 * Loads the picks of an interpretation of a well; picks of surfaces no longer in their scheme
	 * are skipped.
	 */
	static List<SQPick> load(SBdb sbdb, Well well, int interpID) throws SQLException {
		List<SQPick> picks = new LinkedList<>();
		String sql = "SELECT p.samp_id,p.surface_id,s.sch_id," + Audit.sqlFieldString("p")
				+ " FROM " + sbdb.DBTableName("SQPICK") + " p, " + sbdb.DBTableName("SURFACE") + " s"
				+ " WHERE p.well_id=? AND p.interp_id=? AND p.surface_id=s.surface_id";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			pStmt.setInt(1, well.getWellID());
			pStmt.setInt(2, interpID);
			ResultSet rs = pStmt.executeQuery();
			while (rs.next()) {
				IGDScheme scheme = sbdb.getIGDScheme(rs.getInt("sch_id"));
				// A missing scheme gives a null surface, so both cases skip the row below.
				Surface surface = scheme == null ? null : scheme.getSurface(rs.getInt("surface_id"));
				if (surface != null) {
					picks.add(new SQPick(sbdb, well.getSample(rs.getInt("samp_id")), surface, new Audit(rs, "p")));
				}
			}
		}
		return picks;
	}

	public Sample getSample() {
		return sample;
	}

	boolean mergeSamples(Sample donor, Sample target) {
		// Compares by identity, so only the exact donor object is replaced; the boolean return
		// says whether this pick changed.
		if (sample != donor) {
			return false;
		}
		sample = target;
		return true;
	}

	Surface getSurface() {
		return surface;
	}

	public Surface.SurfaceType getSurfaceType() {
		return surface.getType();
	}

	void setAnalyst(Userdef analyst) throws SBException {
		// The analyst may only be set while the database is not connected; a connected one throws.
		if (sbdb.isConnected()) {
			throw new SBException("Attempt to set analyst on connected database for pick: " + this);
		}
		audit.setAnalyst(analyst.getUsrID());
	}

	@Override
	public String toString() {
		return surface.toString();
	}
}
