package ixtenix.core;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import ixtenix.panel.PanelType;

import model2_1.Audit;
import model2_1.SBdb;

import util.SB;
import util.SBException;
import util.SBPermissionException;

/**
 * The parent block template. It reports no parent ID and well ID 0, and holds one child template
 * per well ID. Each child must keep the same panel count and the same panel type at every index.
 */
public class BlockTemplateParent extends BlockTemplate {

	//------------
	// Properies
	//------------

	/**
	 * Stores the child templates, indexed by well ID
	 */
	private final HashMap<Integer, BlockTemplateChild> children;


	//------------
	// Constants
	//------------

	private static final Logger LOGGER = Logger.getLogger(BlockTemplateParent.class.getName());


	//-------------
	// Constructor
	//-------------

	public BlockTemplateParent(ChartManager manager, int ID, BlockType type, String descr,
			String comments, int projID, Audit audit, int acm) {
		super(manager, ID, type, descr, comments, projID, audit, acm);

		// At most one child per well ID; addChild rejects a second child for the same well.
		children = new HashMap<Integer, BlockTemplateChild>();
	}


	@Override
	public Integer getParentID() {
		// Null rather than 0 marks this template as the top of the hierarchy.
		return null;
	}

	/**
	 * Get the child (well-specific) block template instance
	 * @param wellID
	 * @return A well-specific template instance or null if one cannot be found
	 */
	public BlockTemplateChild getChild(int wellID) {
		// Looks up by well ID, not by template ID; returns null when the well has no child.
		return children.get(wellID);
	}

	public BlockTemplateChild getChild(boolean useTemplateID, int childID) {
		// Linear scan that matches on the child's template ID.
		for(BlockTemplateChild child : children.values()) {
			if(child.getID() == childID)
				return child;
		}

		return null;
	}

	public Set<Integer> getChildWellIDs() {
		// Returns a copy, so callers can iterate while children are added or removed.
		return new HashSet<Integer>(children.keySet());
	}

	/**
	 * Add a child to this block template. The ID for the parent and child
	 * templates must already be set (non-zero)
	 * @param child - the child to add
	 */
	void addChild(BlockTemplateChild child) {
		// Both IDs must be non-zero, because the child's parent ID is checked against getID()
		// below.
		if(getID() == 0) throw new IllegalStateException("Cannot add child before parent is saved");
		if(child.getID() == 0) throw new IllegalStateException("Cannot add child before child is saved");
		if(getChild(child.getWellID()) != null) throw new IllegalArgumentException("Block: "+getID()+" already has child panel for this well ("+child.getWellID()+")");
		// The child's stored parent ID must equal this template's ID; otherwise it belongs to
		// another block.
		if(child.getParentID() != getID()) throw new IllegalArgumentException("Tried to add child ("+child.getID()+") for wrong parent ("+getID());

		children.put(child.getWellID(), child);
	}


	/**
	 * Returns the removed child, or null if the well had none.
	 */
	BlockTemplateChild removeChild(int wellID) {
		return children.remove(wellID);
	}


	/**
	 * The column list is left with its parenthesis open. store() appends the audit fields and the
	 * closing ")".
	 */
	String getInsertFields(SBdb sbdb, int ID) {
		// Custom implementation - don't use parent's implementation

		return "INSERT INTO "+sbdb.DBTableName(getTableName())+"("+getTableIDField()
				+",type,descr,comments,proj_id";
	}


	/**
	 * Must line up with getInsertFields: ID, quoted type name, then two placeholders that store()
	 * fills with descr and comments. Project ID is NULL when projID is 0 or negative.
	 */
	String getInsertValues(SBdb sbdb, int ID) {
		// Custom implementation - don't use parent's implementation

		return ID+","+SB.DBString(getType().name())+",?,?,"+(getProjID()>0 ? getProjID() : "NULL");
	}


	@Override
	synchronized public void updatePanels(SBdb sbdb, List<PanelOccUpdate> newPanelList)
			throws SQLException, SBPermissionException, SBException {
		// If composition is to change, need to check all the children
		// to see if their panels differ from parent, and if so, and
		// if they are overridding that panel, they must continue to
		// override that panel.
		//
		// If they are not overridding the panel, simply adjust the template
		// to match the new parent

		verifyChildren();
		// Snapshot taken before anything changes. super.updatePanels runs last, and overrides are
		// judged against this original order.
		final PanelOcc[] originalParentPanels = getPanels().toArray(new PanelOcc[getPanels().size()]);
		for(BlockTemplateChild childTemplate : children.values()) {
			List<PanelOcc> originalChildPanels = childTemplate.getPanels();
			// verifyChildren has already guaranteed that the counts match.
			assert originalParentPanels.length == originalChildPanels.size();

			//
			// Iterate over existing parent template and child's panels to
			// record which of the child's panels differ from the parent's
			//

			class PanelOverride {
				final int indexInOriginalPanelList;
				final PanelOcc overridingPanelOcc;

				public PanelOverride(int indexInOriginalPanelList, PanelOcc overridingPanelOcc) {
					this.indexInOriginalPanelList = indexInOriginalPanelList;
					this.overridingPanelOcc = overridingPanelOcc;
				}
			}
			// Records, by index, each child panel that differs from the parent's panel at the same
			// index.
			List<PanelOverride> panelOverrides = new LinkedList<PanelOverride>();
			for(int i = 0; i < originalParentPanels.length; i++) {
				PanelOcc orig = originalParentPanels[i],
						 child = originalChildPanels.get(i);
				assert orig.getPanelNo().equals(child.getPanelNo());

				if(!orig.equals(child))
					panelOverrides.add(new PanelOverride(i, child));
			}


			//
			// Iterate over new panels, merging ones it takes to accomodate child
			//
			ArrayList<PanelOccUpdate> childPanelUpdates = new ArrayList<PanelOccUpdate>();
			parentUpdateLoop:
			for(PanelOccUpdate parentUpdate : newPanelList) {
				// The panel number of an existing occurrence is its index in the original lists.
				// Null means a panel newly added to the parent.
				Integer originalParentIndex; 

				//
				//Try to find corresponding panel in original child
				//
				if( (originalParentIndex = parentUpdate.getRealPanelOcc().getPanelNo()) != null ) {
					PanelOcc originalChild = originalChildPanels.get(originalParentIndex);

					//
					//Check if this panel is an override
					//
					boolean wasOverridden = false;
					for(PanelOverride panelOverride : panelOverrides) {
						// Only an override at the same original index applies to this update.
						if(panelOverride.indexInOriginalPanelList != originalParentIndex) continue;

						//
						//Set original child to overridding panel
						//
						if(parentUpdate.getActivePanelOcc().getPanelID() !=
								originalParentPanels[originalParentIndex].getPanelID()) {

							// If the underlying panels use different properties, the child
							// takes the parent's new panel instead of keeping its override

							PanelTemplate originalPanelTemplate = getPanelTemplate( originalParentPanels[originalParentIndex].getPanelID() );
							PanelTemplate activePanelTemplate = getPanelTemplate( parentUpdate.getActivePanelOcc().getPanelID() );
							// A replacement panel must be of the same type as the panel it
							// replaces.
							assert originalPanelTemplate.getType() == activePanelTemplate.getType();
							if(!originalPanelTemplate.getProperties().equals(activePanelTemplate.getProperties())) {
								// The child gets a copy rather than the parent's occurrence
								// object. The rest of this update is skipped.
								childPanelUpdates.add(new PanelOccUpdate(PanelOcc.copy(parentUpdate.getActivePanelOcc()), null));
								continue parentUpdateLoop;
							}
						}

						// Override kept: the child's own panel stays in place of the parent's new
						// one.
						originalChild = panelOverride.overridingPanelOcc;
						wasOverridden = true;
						break;

					}

					PanelOcc updatedPanelOcc = null;
					// A non-overridden child panel follows the parent only when it differs from
					// the new active panel; otherwise the update is null (no change).
					if(!wasOverridden && !originalChild.equals(parentUpdate.getActivePanelOcc())) {
						updatedPanelOcc = parentUpdate.getActivePanelOcc();
					}
					childPanelUpdates.add(new PanelOccUpdate(originalChild, updatedPanelOcc));
				}
				else {
					//
					//New panel goes in unmodified
					//
					childPanelUpdates.add(new PanelOccUpdate(PanelOcc.copy( parentUpdate.getRealPanelOcc() ), null));
				}
			}
			// Children are updated before the parent, so the comparisons above still saw the
			// parent's original panels.
			childTemplate.updatePanels(sbdb, childPanelUpdates);

			// Update the client-side info on the panels now that they
			// were *successfully* modified

			for(PanelOccUpdate u : childPanelUpdates) {
				u.updateRealPanelOcc();
			}
		}

		// Reached only if every child update succeeded. Children updated earlier keep their
		// changes if a later one throws.
		super.updatePanels(sbdb, newPanelList);
	}

	/**
	 * Throws if a child's panel count, or its panel type at any index, differs from the parent's.
	 * updatePanels relies on this index alignment.
	 */
	private void verifyChildren() throws SQLException, SBException {
		PanelOcc[] panelArr = getPanels().toArray(new PanelOcc[getPanels().size()]);

		for(BlockTemplateChild childTemplate : children.values()) {

			// Need to make sure child's panels match the
			// pattern of the parent's

			List<PanelOcc> childPanels = childTemplate.getPanels();
			if(panelArr.length != childPanels.size())
				throw new BlockTemplateChildException("Child has wrong number of panels",
						childTemplate.getID(), childTemplate.getWellID());

			PanelOcc[] childPanelArr = childPanels.toArray(new PanelOcc[childPanels.size()]);
			for(int i = 0; i < childPanelArr.length; i++) {
				PanelType parentType =	        getPanelTemplate(panelArr[i].panelID).getType();
				PanelType childType = getPanelTemplate(childPanelArr[i].panelID).getType();

				if(parentType != childType)
					throw new BlockTemplateChildException("Child panel order is incorrect",
							childTemplate.getID(), childTemplate.getWellID());
			}
		}
	}


	@Override
	public void notifyObservers() {
		super.notifyObservers();

		// Children are notified too, so views of well-specific blocks refresh when the parent
		// changes.
		for(BlockTemplate child : children.values()) {
			child.notifyObservers();
		}
	}


	@Override
	public void notifyObservers(Object arg) {
		super.notifyObservers(arg);

		for(BlockTemplate child : children.values()) {
			child.notifyObservers();
		}
	}


	@Override
	public int getWellID() {
		// 0 marks this template as not tied to any well.
		return 0;
	}

	@Override
	void preDelete(SBdb sbdb, Statement stmt) throws SQLException {
		super.preDelete(sbdb, stmt);

		// If the database supports well-specific blocks, delete all the child block members

		if(sbdb.hasChartBlockWellID()) {
			// Child block members are deleted first, because the subquery finds them through the
			// child rows' parent_id.
			String sql = "DELETE FROM "+sbdb.DBTableName("CHTBLOCKMBR")+" WHERE block_id IN("
					+"SELECT block_id FROM "+sbdb.DBTableName("CHTBLOCK")+" WHERE parent_id="+getID()+")";
			stmt.executeUpdate(sbdb.modQuery(sql));

			// Delete child block records

			sql = "DELETE FROM "+sbdb.DBTableName(getTableName())+" WHERE parent_id="+getID();
			// Child block rows are removed only after their members. This runs inside delete(),
			// before this template's own members, ACL and row.
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
	}
}
