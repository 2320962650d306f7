package ixtenix.core;

import model2_1.Audit;
import model2_1.SBdb;

import util.SB;

/**
 * A well-specific block template: a row of CHTBLOCK with parent_id and well_id set. It holds the
 * parent's panels in the parent's order, some of them replaced for its well.
 */
public class BlockTemplateChild extends BlockTemplate {

	private final int parentID;
	private final int wellID;

	public BlockTemplateChild(ChartManager manager, int ID, BlockType type, String descr,
			String comments, int projID, Audit audit, int acm, int parentID, int wellID) {
		super(manager, ID, type, descr, comments, projID, audit, acm);
		this.parentID = parentID;
		this.wellID = wellID;
	}

	@Override
	public Integer getParentID() {
		return parentID;
	}

	@Override
	public int getWellID() {
		return wellID;
	}

	/**
	 * Like BlockTemplateParent's, with the parent and well columns; the parenthesis is left open.
	 */
	@Override
	String getInsertFields(SBdb sbdb, int ID) {
		return "INSERT INTO "+sbdb.DBTableName(getTableName())+"("+getTableIDField()
				+",type,descr,comments,proj_id,parent_id,well_id";
	}

	@Override
	String getInsertValues(SBdb sbdb, int ID) {
		return ID+","+SB.DBString(getType().name())+",?,?,"+(getProjID()>0 ? getProjID() : "NULL")
				+","+parentID+","+wellID;
	}
}
