package ixtenix.core;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import ixtenix.correlation.CorrStdOcc;
import ixtenix.correlation.CorrTemplateOcc;
import ixtenix.correlation.CorrelationScope;
import ixtenix.correlation.CorrelationStandard;
import ixtenix.correlation.CorrelationTemplate;
import ixtenix.correlation.CorrelationType;

import model2_1.Audit;
import model2_1.InterpHdr;
import model2_1.SBdb;

import org.jdom2.Element;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;

/**
 * A chart template, stored in CHART: its blocks in order (CHTMBR), the custom correlation
 * templates drawn between them (CHTCORROCC), the standard correlations (CHTCORROCC_STD, and
 * CHTCORROCC_STD_UNIT for those that name a scheme), and the chart's properties, header, key and
 * background colour scheme.
 */
public class ChartTemplate extends ChartTemplateBase {

	//DB table containing the chart definitions.
	private static final String TABLE_NAME = "CHART";
	//DB table containing the block occurrences of each chart.
	private static final String TABLE_NAME_MBR = "CHTMBR";
	//The primary key field of the top-level table.
	private static final String TABLE_ID_FIELD = "chart_id";

	private String props, header, key;
	//The background colour scheme, 0 for none.
	private int schID;

	//The members. A stored template leaves them null until loadMbrs runs.
	private List<BlockOcc> blocks;
	private Set<CorrTemplateOcc> corrOccs;
	private Set<CorrStdOcc> corrStdOccs;

	//Points to the database template made from this workspace template.
	private ChartTemplate link;

	public ChartTemplate(ChartManager manager, int ID, String descr, String comments, int projID, String props,
			int schID, String header, String key, Audit audit, int acm) {
		super(manager, ID, descr, comments, projID, audit, TABLE_NAME, TABLE_ID_FIELD, acm);
		this.props = props;
		this.schID = schID;
		this.header = header;
		this.key = key;

		// A new template, or one outside the database, gets its members through addOcc.
		if (ID == 0 || !isConnected()) {
			blocks = new ArrayList<BlockOcc>();
			corrOccs = new LinkedHashSet<CorrTemplateOcc>();
			corrStdOccs = new LinkedHashSet<CorrStdOcc>();
		}
	}


	//----------
	// Getters
	//----------

	public String getProperties() { return props; }

	public String getHeaderProperties() { return header; }

	public String getKeyProperties() { return key; }

	/**
	 * The background colour scheme
	 * @return a scheme ID, or 0 for none
	 */
	public int getSchID() { return schID; }

	/**
	 * The blocks in chart order. The list is a copy; loadMbrs must have run for a stored template.
	 */
	public synchronized List<BlockOcc> getBlocks() { return new ArrayList<BlockOcc>(blocks); }

	public synchronized Set<CorrTemplateOcc> getCorrOccs() { return new LinkedHashSet<CorrTemplateOcc>(corrOccs); }

	public synchronized Set<CorrStdOcc> getCorrStdOccs() { return new LinkedHashSet<CorrStdOcc>(corrStdOccs); }

	/**
	 * Chart templates have no type; null stands for them, as in ChartManager.checkNewTemplateName.
	 */
	@Override
	public TemplateType getType() { return null; }

	@Override
	public String getTypeDescr() { return "chart"; }

	@Override
	public String getTypeString() { return "Chart"; }

	@Override
	public synchronized int getnMbrs() { return blocks.size(); }

	@Override
	String getTableName() { return TABLE_NAME; }

	@Override
	String getTableNameMbr() { return TABLE_NAME_MBR; }

	@Override
	String getTableIDField() { return TABLE_ID_FIELD; }

	/**
	 * The column list is left open; store() appends the audit fields and the closing parenthesis.
	 * The property strings are written by store() after the insert, as parameters.
	 */
	@Override
	String getInsertFields(SBdb sbdb, int ID) {
		return "INSERT INTO "+sbdb.DBTableName(TABLE_NAME)+"("+TABLE_ID_FIELD+",descr,comments,proj_id,sch_id";
	}

	@Override
	String getInsertValues(SBdb sbdb, int ID) {
		return ID+",?,?,"+ChartManager.getIDString(getProjID())+","+ChartManager.getIDString(schID);
	}

	ChartTemplate getLink() { return link; }

	void setLink(ChartTemplate link) { this.link = link; }


	//-----------
	// Functions
	//-----------

	/**
	 * Load the members from the database, once.
	 * @param stmt - a statement on the connection to read through
	 */
	synchronized void loadMbrs(SBdb sbdb, Statement stmt) throws SQLException {
		if (blocks != null) return;

		Connection con = stmt.getConnection();
		List<BlockOcc> newBlocks = new ArrayList<BlockOcc>();
		String sql = "SELECT block_id,well_id,proj_id,interp_id,props,caption FROM "+sbdb.DBTableName(TABLE_NAME_MBR)
				+" WHERE "+TABLE_ID_FIELD+"=? ORDER BY block_no";
		try (PreparedStatement pStmt = con.prepareStatement(sbdb.modQuery(sql))) {
			pStmt.setInt(1, getID());
			ResultSet rs = pStmt.executeQuery();
			while (rs.next()) {
				newBlocks.add(new BlockOcc(rs.getInt("block_id"), rs.getInt("well_id"), rs.getInt("proj_id"),
						rs.getInt("interp_id"), rs.getString("props"),
						CaptionTemplate.getDisplayString(rs.getString("caption"))));
			}
		}

		Set<CorrTemplateOcc> newCorrOccs = new LinkedHashSet<CorrTemplateOcc>();
		sql = "SELECT corrsch_id,interp_id FROM "+sbdb.DBTableName("CHTCORROCC")+" WHERE "+TABLE_ID_FIELD+"=?";
		try (PreparedStatement pStmt = con.prepareStatement(sbdb.modQuery(sql))) {
			pStmt.setInt(1, getID());
			ResultSet rs = pStmt.executeQuery();
			while (rs.next()) {
				newCorrOccs.add(new CorrTemplateOcc(rs.getInt("corrsch_id"), rs.getInt("interp_id")));
			}
		}

		// Standards without a scheme are in CHTCORROCC_STD, those with one in CHTCORROCC_STD_UNIT.
		Set<CorrStdOcc> newCorrStdOccs = new LinkedHashSet<CorrStdOcc>();
		String[] tables = {"CHTCORROCC_STD", "CHTCORROCC_STD_UNIT"};
		for (int i = 0; i < tables.length; i++) {
			sql = "SELECT interp_id,corr_type,scope"+(i == 1 ? ",sch_id" : "")+" FROM "+sbdb.DBTableName(tables[i])
					+" WHERE "+TABLE_ID_FIELD+"=?";
			try (PreparedStatement pStmt = con.prepareStatement(sbdb.modQuery(sql))) {
				pStmt.setInt(1, getID());
				ResultSet rs = pStmt.executeQuery();
				while (rs.next()) {
					CorrelationStandard std = ChartManager.getCorrStd(CorrelationType.valueOf(rs.getString("corr_type")),
							CorrelationScope.valueOf(rs.getString("scope")));
					newCorrStdOccs.add(new CorrStdOcc(std, rs.getInt("interp_id"), i == 1 ? rs.getInt("sch_id") : 0));
				}
			}
		}

		blocks = newBlocks;
		corrOccs = newCorrOccs;
		corrStdOccs = newCorrStdOccs;
	}


	/**
	 * Add a member to a template that is not stored, or not in the database
	 */
	public synchronized void addOcc(BlockOcc occ) {
		checkAddOcc();
		blocks.add(occ);
	}

	public synchronized void addOcc(CorrTemplateOcc occ) {
		checkAddOcc();
		corrOccs.add(occ);
	}

	public synchronized void addOcc(CorrStdOcc occ) {
		checkAddOcc();
		corrStdOccs.add(occ);
	}

	private void checkAddOcc() {
		// A stored, connected template must change its members through update.
		if (getID() > 0 && isConnected())
			throw new IllegalStateException("Attempt to add occurrence to stored ChartTemplate");
	}


	/**
	 * Add the template to the database, with its property strings and members
	 */
	@Override
	public void store(SBdb sbdb) throws SQLException, SBException, InvalidFieldException {
		super.store(sbdb);
		writeProperties(sbdb, props, header, key, schID);
	}


	@Override
	synchronized void storeMembers(SBdb sbdb) throws SQLException, SBPermissionException, SBException {
		writeMembers(sbdb, blocks, corrOccs, corrStdOccs);
	}


	/**
	 * Replace the members and properties of this template. A stored template writes them to the
	 * database and updates its audit; observers are told in either case.
	 */
	public synchronized void update(SBdb sbdb, List<BlockOcc> blocks, Set<CorrTemplateOcc> corrOccs,
			Set<CorrStdOcc> corrStdOccs, String props, String header, String key, int schID)
			throws SQLException, SBException, IOException, SBPermissionException {
		if (getID() > 0 && isConnected()) {
			try (Statement stmt = sbdb.getDatabase().createStatement()) {
				if (!canWrite(sbdb, stmt))
					throw new SBPermissionException(getDeniedReason(sbdb, "template", true));

				writeProperties(sbdb, props, header, key, schID);
				writeMembers(sbdb, blocks, corrOccs, corrStdOccs);
				updateAudit(sbdb, stmt);
			}
		}

		this.props = props;
		this.header = header;
		this.key = key;
		this.schID = schID;
		this.blocks = new ArrayList<BlockOcc>(blocks);
		this.corrOccs = new LinkedHashSet<CorrTemplateOcc>(corrOccs);
		this.corrStdOccs = new LinkedHashSet<CorrStdOcc>(corrStdOccs);

		setChanged();
		notifyObservers();
	}


	private void writeProperties(SBdb sbdb, String props, String header, String key, int schID) throws SQLException {
		String sql = "UPDATE "+sbdb.DBTableName(TABLE_NAME)+" SET props=?,header=?,cht_key=?,sch_id=? WHERE "
				+TABLE_ID_FIELD+"=?";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			pStmt.setString(1, props);
			pStmt.setString(2, header);
			pStmt.setString(3, key);
			setID(pStmt, 4, schID);
			pStmt.setInt(5, getID());
			pStmt.executeUpdate();
		}
	}


	/**
	 * Replace the member rows of this template with the given members
	 */
	private void writeMembers(SBdb sbdb, List<BlockOcc> blocks, Set<CorrTemplateOcc> corrOccs,
			Set<CorrStdOcc> corrStdOccs) throws SQLException {
		deleteMembers(sbdb);

		String sql = "INSERT INTO "+sbdb.DBTableName(TABLE_NAME_MBR)
				+" ("+TABLE_ID_FIELD+",block_no,block_id,well_id,proj_id,interp_id,props,caption) VALUES (?,?,?,?,?,?,?,?)";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			int n = 0;
			for (BlockOcc occ : blocks) {
				pStmt.setInt(1, getID());
				pStmt.setInt(2, n++);
				pStmt.setInt(3, occ.blockID);
				// No well or no project is stored as NULL.
				setID(pStmt, 4, occ.wellID);
				setID(pStmt, 5, occ.projID);
				pStmt.setInt(6, occ.interpID);
				pStmt.setString(7, occ.props);
				pStmt.setString(8, CaptionTemplate.getDbString(occ.caption));
				pStmt.executeUpdate();
			}
		}

		sql = "INSERT INTO "+sbdb.DBTableName("CHTCORROCC")+" ("+TABLE_ID_FIELD+",corrsch_id,interp_id) VALUES (?,?,?)";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			for (CorrTemplateOcc occ : corrOccs) {
				pStmt.setInt(1, getID());
				pStmt.setInt(2, occ.getCorrschID());
				pStmt.setInt(3, occ.getInterpID());
				pStmt.executeUpdate();
			}
		}

		String sqlStd = "INSERT INTO "+sbdb.DBTableName("CHTCORROCC_STD")
				+" ("+TABLE_ID_FIELD+",interp_id,corr_type,scope) VALUES (?,?,?,?)";
		String sqlUnit = "INSERT INTO "+sbdb.DBTableName("CHTCORROCC_STD_UNIT")
				+" ("+TABLE_ID_FIELD+",interp_id,corr_type,scope,sch_id) VALUES (?,?,?,?,?)";
		try (PreparedStatement pStd = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sqlStd));
				PreparedStatement pUnit = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sqlUnit))) {
			for (CorrStdOcc occ : corrStdOccs) {
				PreparedStatement pStmt = occ.getSchID() > 0 ? pUnit : pStd;
				pStmt.setInt(1, getID());
				pStmt.setInt(2, occ.getInterpID());
				pStmt.setString(3, occ.getStandard().type.name());
				pStmt.setString(4, occ.getStandard().scope.name());
				if (occ.getSchID() > 0)
					pStmt.setInt(5, occ.getSchID());
				pStmt.executeUpdate();
			}
		}
	}


	private void deleteMembers(SBdb sbdb) throws SQLException {
		for (String table : new String[] {TABLE_NAME_MBR, "CHTCORROCC", "CHTCORROCC_STD", "CHTCORROCC_STD_UNIT"}) {
			try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(
					"DELETE FROM "+sbdb.DBTableName(table)+" WHERE "+TABLE_ID_FIELD+"=?"))) {
				pStmt.setInt(1, getID());
				pStmt.executeUpdate();
			}
		}
	}


	private static void setID(PreparedStatement pStmt, int index, int ID) throws SQLException {
		if (ID > 0)
			pStmt.setInt(index, ID);
		else
			pStmt.setNull(index, Types.INTEGER);
	}


	/**
	 * The correlation members and the users' chart tabs go before the template; delete() removes
	 * the block members, the access list and the template row.
	 */
	@Override
	void preDelete(SBdb sbdb, Statement stmt) throws SQLException {
		for (String table : new String[] {"CHTCORROCC", "CHTCORROCC_STD", "CHTCORROCC_STD_UNIT", "CHTPREF_CHT"}) {
			try (PreparedStatement pStmt = stmt.getConnection().prepareStatement(sbdb.modQuery(
					"DELETE FROM "+sbdb.DBTableName(table)+" WHERE "+TABLE_ID_FIELD+"=?"))) {
				pStmt.setInt(1, getID());
				pStmt.executeUpdate();
			}
		}
	}


	/**
	 * A chart in a project may only hold blocks, project blocks and correlation templates that are
	 * global or of that project. A global chart may hold any.
	 */
	@Override
	void checkProjectChange(SBdb sbdb, Statement stmt, int projID, boolean forceCheck)
			throws SQLException, InvalidFieldException {
		if (projID <= 0) return;
		loadMbrs(sbdb, stmt);

		for (BlockOcc occ : getBlocks()) {
			BlockTemplate block = getBlockTemplate(occ.blockID);
			if (block.getProjID() > 0 && block.getProjID() != projID)
				throw new InvalidFieldException("Cannot update project: this chart uses block template '"
						+block.getName()+"' of another project");
			if (occ.projID > 0 && occ.projID != projID)
				throw new InvalidFieldException("Cannot update project: this chart shows the wells of another project");
		}
		for (CorrTemplateOcc occ : getCorrOccs()) {
			CorrelationTemplate corr = getCorrelationTemplate(occ.getCorrschID());
			if (corr.getProjID() > 0 && corr.getProjID() != projID)
				throw new InvalidFieldException("Cannot update project: this chart uses correlation template '"
						+corr.getName()+"' of another project");
		}
	}


	/**
	 * Take a well out of this template. Blocks of the well leave the chart; a scheme block that
	 * names the well stays, without it.
	 * @param stmt - a statement on the database, or null when not connected (then only the
	 * template in memory changes)
	 * @return {block occurrences deleted, scheme block occurrences updated, 1 if the chart now has
	 * no blocks and 0 otherwise}
	 */
	synchronized int[] deleteWell(SBdb sbdb, int wellID, Statement stmt)
			throws SQLException, SBException, SBPermissionException {
		int[] result = new int[3];
		if (stmt != null) {
			loadMbrs(sbdb, stmt);
			if (!canWrite(sbdb, stmt))
				throw new SBPermissionException(getDeniedReason(sbdb, "template", true));
		}

		List<BlockOcc> newBlocks = new ArrayList<BlockOcc>();
		for (BlockOcc occ : blocks) {
			if (occ.wellID != wellID) {
				newBlocks.add(occ);
			} else if (getBlockTemplate(occ.blockID).getType() == BlockType.SCHEME) {
				newBlocks.add(new BlockOcc(occ.blockID, 0, occ.projID, occ.interpID, occ.props, occ.caption));
				result[1]++;
			} else {
				result[0]++;
			}
		}

		if (result[0] > 0 || result[1] > 0) {
			if (stmt != null) {
				writeMembers(sbdb, newBlocks, corrOccs, corrStdOccs);
				updateAudit(sbdb, stmt);
			}
			blocks = newBlocks;
			setChanged();
			notifyObservers();
		}
		if (blocks.isEmpty()) result[2] = 1;
		return result;
	}


	/**
	 * Update this chart from another chart with the same template ID. Observers are told if the
	 * members or properties have changed.
	 */
	synchronized void refresh(ChartTemplate updated, SBdb sbdb) {
		if (updated.getID() != getID())
			throw new IllegalArgumentException("Attempt to update chart template "+this+" from different template");

		refreshDescr(updated);

		boolean changed = !Objects.equals(props, updated.props) || !Objects.equals(header, updated.header)
				|| !Objects.equals(key, updated.key) || schID != updated.schID
				|| !Objects.equals(blocks, updated.blocks) || !Objects.equals(corrOccs, updated.corrOccs)
				|| !Objects.equals(corrStdOccs, updated.corrStdOccs);

		props = updated.props;
		header = updated.header;
		key = updated.key;
		schID = updated.schID;
		blocks = updated.blocks;
		corrOccs = updated.corrOccs;
		corrStdOccs = updated.corrStdOccs;

		if (changed) {
			setChanged();
			TemplateNotifierService.submitNotify(this, null);
		}
	}


	/**
	 * A new template of the same blocks, correlations and properties, not yet stored
	 */
	@Override
	synchronized ChartTemplate copy(ChartManager manager, String descr, String comments, int projID) {
		ChartTemplate copy = new ChartTemplate(manager, 0, descr, comments, projID, props, schID, header, key, null, 0);
		copy.blocks.addAll(blocks);
		for (CorrTemplateOcc occ : corrOccs)
			copy.corrOccs.add(occ.copy());
		for (CorrStdOcc occ : corrStdOccs)
			copy.corrStdOccs.add(occ.copy());
		return copy;
	}


	/*
	 * XML typedef:
	 *
	 * <Description>(desc)</Description>
	 * <Comments>(comments)</Comments> -- optional
	 * <Audit>(audit)</Audit>
	 * <Properties>(props)</Properties> -- optional
	 * <HeaderProperties>(header)</HeaderProperties> -- optional
	 * <KeyProperties>(key)</KeyProperties> -- optional
	 * <StratigraphicSchemeID>1234</StratigraphicSchemeID> -- optional
	 * <Block BlockTemplateID="" WellID="" ProjectID="">
	 *   <WellInterpretationID ID="123" Description="My well Int" /> -- optional
	 *   <Properties>(props)</Properties> -- optional
	 *   <Caption>(caption)</Caption> -- optional
	 * </Block> -- 0...n, in chart order
	 * <CorrelationOcc CorrelationID="">
	 *   <WellInterpretationID ID="123" Description="My well Int" /> -- optional
	 * </CorrelationOcc> -- 0...n
	 * <CorrelationStandardOcc Type="" Scope="">
	 *   <WellInterpretationID ID="123" Description="My well Int" /> -- optional
	 *   <StratigraphicSchemeID>1234</StratigraphicSchemeID> -- optional
	 * </CorrelationStandardOcc> -- 0...n
	 */
	synchronized void writeXML(BufferedWriter out, int indent, SBdb ws, int singleUserID) throws IOException {
		String ind = SB.getXMLIndent(indent);
		String ind2 = SB.getXMLIndent(indent + 3);
		out.write(ind + "<Description>" + SB.getXMLstring(getName()) + "</Description>\n");
		if (getComments() != null && !getComments().trim().isEmpty())
			out.write(ind + "<Comments>" + SB.getXMLstring(getComments().trim()) + "</Comments>\n");

		writeAuditXML(out, indent, singleUserID);

		if (props != null)
			out.write(ind + "<Properties>" + SB.getXMLstring(props) + "</Properties>\n");
		if (header != null)
			out.write(ind + "<HeaderProperties>" + SB.getXMLstring(header) + "</HeaderProperties>\n");
		if (key != null)
			out.write(ind + "<KeyProperties>" + SB.getXMLstring(key) + "</KeyProperties>\n");
		if (schID > 0)
			out.write(ind + "<StratigraphicSchemeID>" + schID + "</StratigraphicSchemeID>\n");

		for (BlockOcc occ : blocks) {
			out.write(ind + "<Block BlockTemplateID=\"" + occ.blockID + "\" WellID=\"" + occ.wellID
					+ "\" ProjectID=\"" + occ.projID + "\">\n");
			writeInterpXML(out, ind2, ws, occ.interpID);
			if (occ.props != null)
				out.write(ind2 + "<Properties>" + SB.getXMLstring(occ.props) + "</Properties>\n");
			if (occ.caption != null)
				out.write(ind2 + "<Caption>" + SB.getXMLstring(occ.caption) + "</Caption>\n");
			out.write(ind + "</Block>\n");
		}
		for (CorrTemplateOcc occ : corrOccs) {
			out.write(ind + "<CorrelationOcc CorrelationID=\"" + occ.getCorrschID() + "\">\n");
			writeInterpXML(out, ind2, ws, occ.getInterpID());
			out.write(ind + "</CorrelationOcc>\n");
		}
		for (CorrStdOcc occ : corrStdOccs) {
			out.write(ind + "<CorrelationStandardOcc Type=\"" + occ.getStandard().type.name() + "\" Scope=\""
					+ occ.getStandard().scope.name() + "\">\n");
			writeInterpXML(out, ind2, ws, occ.getInterpID());
			if (occ.getSchID() > 0)
				out.write(ind2 + "<StratigraphicSchemeID>" + occ.getSchID() + "</StratigraphicSchemeID>\n");
			out.write(ind + "</CorrelationStandardOcc>\n");
		}
	}


	/**
	 * The element is informative: it carries the version's description so that parsing can add a
	 * version the database lacks. A version the workspace does not hold is not written.
	 */
	private static void writeInterpXML(BufferedWriter out, String ind, SBdb ws, int interpID) throws IOException {
		InterpHdr interp;
		try {
			interp = ws.getInterp(interpID);
		} catch (SQLException sql) {
			throw new RuntimeException("Unexpected SQL error", sql);
		}
		if (interp != null)
			out.write(ind + "<WellInterpretationID ID=\"" + interpID + "\" Description=\""
					+ SB.getXMLstring(interp.getDescription()) + "\"/>\n");
	}


	static ChartTemplate parseXML(ChartManager wsCM, SBdb ws, Element xml, int projID)
			throws SQLException, ParseException, SBException {
		String strg;
		int schID = 0;
		if ((strg = xml.getChildText("StratigraphicSchemeID")) != null)
			schID = Integer.parseInt(strg);

		ChartTemplate templ = new ChartTemplate(wsCM, Integer.parseInt(xml.getAttributeValue("ChartID")),
				xml.getChildText("Description"), xml.getChildText("Comments"), projID,
				xml.getChildText("Properties"), schID, xml.getChildText("HeaderProperties"),
				xml.getChildText("KeyProperties"), new Audit(ws, xml.getChild("Audit")), 0);

		templ.blocks = new ArrayList<BlockOcc>();
		for (Element el : xml.getChildren("Block")) {
			templ.blocks.add(new BlockOcc(Integer.parseInt(el.getAttributeValue("BlockTemplateID")),
					Integer.parseInt(el.getAttributeValue("WellID")), Integer.parseInt(el.getAttributeValue("ProjectID")),
					parseInterpXML(ws, el), el.getChildText("Properties"), el.getChildText("Caption")));
		}
		templ.corrOccs = new LinkedHashSet<CorrTemplateOcc>();
		for (Element el : xml.getChildren("CorrelationOcc")) {
			templ.corrOccs.add(new CorrTemplateOcc(Integer.parseInt(el.getAttributeValue("CorrelationID")),
					parseInterpXML(ws, el)));
		}
		templ.corrStdOccs = new LinkedHashSet<CorrStdOcc>();
		for (Element el : xml.getChildren("CorrelationStandardOcc")) {
			int stdSchID = 0;
			if ((strg = el.getChildText("StratigraphicSchemeID")) != null)
				stdSchID = Integer.parseInt(strg);
			CorrelationStandard std = ChartManager.getCorrStd(CorrelationType.valueOf(el.getAttributeValue("Type")),
					CorrelationScope.valueOf(el.getAttributeValue("Scope")));
			templ.corrStdOccs.add(new CorrStdOcc(std, parseInterpXML(ws, el), stdSchID));
		}
		return templ;
	}


	/**
	 * @return the version ID, or 0 (the default version) when the element has none
	 */
	private static int parseInterpXML(SBdb ws, Element el) throws SQLException, SBException {
		Element interpEl = el.getChild("WellInterpretationID");
		return interpEl != null ? ChartManager.parseInterpIDelement(ws, interpEl) : 0;
	}


	/**
	 * A block in a chart: the block template, the well it shows (0 for none), the project whose
	 * wells it shows (0 for none), the interpretation version, its own properties and its caption.
	 */
	public static final class BlockOcc {
		private final int blockID, wellID, projID, interpID;
		private final String props, caption;

		public BlockOcc(int blockID, int wellID, int projID, int interpID, String props, String caption) {
			this.blockID = blockID;
			this.wellID = wellID;
			this.projID = projID;
			this.interpID = interpID;
			this.props = props;
			this.caption = caption;
		}

		public int getBlockID() { return blockID; }

		public int getWellID() { return wellID; }

		public int getProjID() { return projID; }

		public int getInterpID() { return interpID; }

		public String getProps() { return props; }

		public String getCaption() { return caption; }

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof BlockOcc)) return false;
			BlockOcc b = (BlockOcc) o;
			return blockID == b.blockID && wellID == b.wellID && projID == b.projID && interpID == b.interpID
					&& Objects.equals(props, b.props) && Objects.equals(caption, b.caption);
		}

		@Override
		public int hashCode() { return Objects.hash(blockID, wellID, projID, interpID, props, caption); }
	}
}
