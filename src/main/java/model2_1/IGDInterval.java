package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import model2_1.wellinterp.InterpItem;
import util.SBException;
import util.SortEntry;
import util.status.SbugsStatus;

/**
 * Common base of the interpreted intervals of a well between a top and a base sample: zones of a
 * stratigraphic scheme (IGDIntervalZone) and palaeoenvironment intervals (IGDIntervalEnv).
 * <p>
 * The IGD type codes are 2 lithostratigraphy, 3 chronostratigraphy, 4 biozones,
 * 5 palaeoenvironment, 10 sequence stratigraphy and 26 magnetostratigraphy.
 */
public abstract class IGDInterval implements SbugsStatus, SortEntry, InterpItem {

	/** IGD type codes, with the names of {@link #getIGDName(int)} at the same index. */
	private static final int[] IGD_TYPES = {2, 3, 4, 5, 10, 26};
	/** Also used as XML element names, so they hold no blanks. */
	private static final String[] IGD_NAMES = {"Lithostratigraphy", "Chronostratigraphy", "Biozone",
		"Palaeoenvironment", "SequenceStratigraphy", "Magnetostratigraphy"};

	final SBdb sbdb;
	int igdType;
	Sample topSample;
	Sample baseSample;
	Audit audit = new Audit();
	Color status = UNKNOWN;
	String conflictReason = "";

	IGDInterval(Builder b) {
		sbdb = b.sbdb;
		igdType = b.igdType;
		topSample = b.topSample;
		baseSample = b.baseSample;
		if (b.audit != null) {
			audit = b.audit;
		}
		status = b.status;
	}

	/**
	 * Workspace copy of a database interval: the samples are those of the workspace well with
	 * the same IDs, and the audit users are filled into the workspace.
	 */
	IGDInterval(SBdb ws, IGDInterval dbInterval, Well wsWell) throws SQLException, SBException {
		if (ws.isConnected()) {
			throw new IllegalArgumentException("Attempt to copy interval to connected workspace");
		}
		sbdb = ws;
		igdType = dbInterval.igdType;
		topSample = wsWell.getSample(dbInterval.topSample.getSampID());
		baseSample = wsWell.getSample(dbInterval.baseSample.getSampID());
		if (topSample == null || baseSample == null) {
			throw new SBException("Interval samples not found in workspace well: " + wsWell);
		}
		audit = new Audit(dbInterval.audit);
		dbInterval.audit.fillWorkspace(dbInterval.sbdb, ws);
	}

	/**
	 * Database copy of a workspace interval: the samples are the linked database samples, and
	 * the audit users are those of the database.
	 */
	IGDInterval(SBdb db, IGDInterval wsInterval) throws SBException, SQLException {
		if (!db.isConnected()) {
			throw new IllegalArgumentException("Attempt to copy interval to unconnected database");
		}
		sbdb = db;
		igdType = wsInterval.igdType;
		topSample = wsInterval.topSample.link;
		if (topSample == null) {
			throw new SBException("Interval top sample not linked: " + wsInterval.topSample);
		}
		baseSample = wsInterval.baseSample.link;
		if (baseSample == null) {
			throw new SBException("Interval base sample not linked: " + wsInterval.baseSample);
		}
		audit = new Audit(db, wsInterval.sbdb, wsInterval.audit);
	}

	public Sample getTopSample() {
		return topSample;
	}

	public Sample getBaseSample() {
		return baseSample;
	}

	public Sample getSample() {
		return topSample;
	}

	int getTopID() {
		return topSample.getSampID();
	}

	public int getIGDType() {
		return igdType;
	}

	public abstract int getSchID();

	@Override
	public Color getStatus() {
		return status;
	}

	public Date getUpdated() {
		return audit.updated;
	}

	/**
	 * The intervals of a list are in depth order, so a scan for an equivalent interval goes on
	 * only while the compared interval (top cTD, base cBD) does not start below the base of this
	 * one (top nzTD, base nzBD). Depths are in centimetres.
	 */
	boolean checkDepthBracketing(int cTD, int cBD, int nzTD, int nzBD) {
		return cTD <= nzBD;
	}

	void setAnalyst(Userdef analyst) throws SBException {
		if (sbdb != null && sbdb.isConnected()) {
			throw new SBException("Attempt to set analyst on connected database for interval: " + this);
		}
		audit.setAnalyst(analyst.getUsrID());
	}

	public abstract void delete(int wellID, int interpID, Statement stmt) throws SQLException, SBException;

	public abstract void move(int wellID, int interpID, int newInterpID) throws SQLException;

	public abstract boolean mergeSamples(Sample donor, Sample target);

	public abstract LinkedList<Integer> writeXML(BufferedWriter out, int indent, char units)
			throws IOException, SBException, SQLException;

	public abstract void writeDEX(FileWriter out, String eol, char units, SimpleDateFormat df)
			throws IOException, SBException, SQLException;

	public abstract String getItemDesc();

	public abstract String getItemDescPlural();

	/**
	 * Name of an IGD type, "" for an unknown type.
	 */
	public static String getIGDName(int igdType) {
		for (int i = 0; i < IGD_TYPES.length; i++) {
			if (IGD_TYPES[i] == igdType) {
				return IGD_NAMES[i];
			}
		}
		return "";
	}

	/**
	 * IGD type of a name given by {@link #getIGDName(int)}, ignoring case; 0 if unknown.
	 */
	public static int getIGDType(String name) {
		for (int i = 0; i < IGD_NAMES.length; i++) {
			if (IGD_NAMES[i].equalsIgnoreCase(name)) {
				return IGD_TYPES[i];
			}
		}
		return 0;
	}

	/**
	 * IGD type of a data type of SBdb (DTCHRONO, DTBIOZONE, DTLITHOSTRAT, DTSEQUENCE, DTENV); 0
	 * for any other data type.
	 */
	public static int dType2IGDtype(int dType) {
		switch (dType) {
			case SBdb.DTCHRONO:
				return 3;
			case SBdb.DTBIOZONE:
				return 4;
			case SBdb.DTLITHOSTRAT:
				return 2;
			case SBdb.DTSEQUENCE:
				return 10;
			case SBdb.DTENV:
				return 5;
			default:
				return 0;
		}
	}

	/**
	 * Zone data type of SBdb (DTCHRONO to DTSEQUENCE) of an IGD type; 0 for a type without one.
	 */
	static int igdType2dType(int igdType) {
		for (int dType = SBdb.DTCHRONO; dType <= SBdb.DTSEQUENCE; dType++) {
			if (dType2IGDtype(dType) == igdType) {
				return dType;
			}
		}
		return 0;
	}

	/**
	 * Values common to the builders of the interval subclasses.
	 */
	public abstract static class Builder {
		final SBdb sbdb;
		final int igdType;
		Sample topSample;
		Sample baseSample;
		Audit audit = new Audit();
		Color status = SbugsStatus.UNKNOWN;

		Builder(SBdb sbdb, int igdType, Sample topSample, Sample baseSample) {
			this.sbdb = sbdb;
			this.igdType = igdType;
			this.topSample = topSample;
			this.baseSample = baseSample;
		}

		public Sample getTopSample() {
			return topSample;
		}

		/**
		 * A model and both samples are needed, and the top must not be below the base.
		 */
		void validate() {
			if (sbdb == null) {
				throw new IllegalStateException("Attempt to build interval with no data model");
			}
			if (topSample == null || baseSample == null) {
				throw new IllegalStateException("Attempt to build interval with missing top or base sample");
			}
			if (topSample.getDepth('M') > baseSample.getDepth('M')) {
				throw new IllegalStateException("Attempt to build interval with top below base: "
						+ topSample + " - " + baseSample);
			}
		}

		@Override
		public String toString() {
			return topSample + " - " + baseSample;
		}
	}
}
