package ixtenix.core;

/**
 * A panel occurrence of a block and, optionally, the occurrence it is to become. The block
 * template stores the active occurrence and keeps the real one in memory; once the store has
 * succeeded, updateRealPanelOcc brings the real occurrence up to date.
 */
public class PanelOccUpdate {
	private final PanelOcc realPanelOcc;
	private final PanelOcc updatedPanelOcc;

	/**
	 * @param realPanelOcc
	 * the occurrence kept in the block
	 * @param updatedPanelOcc
	 * the new settings for it, or null for no change
	 */
	public PanelOccUpdate(PanelOcc realPanelOcc, PanelOcc updatedPanelOcc) {
		this.realPanelOcc = realPanelOcc;
		this.updatedPanelOcc = updatedPanelOcc;
	}

	public PanelOcc getRealPanelOcc() { return realPanelOcc; }

	/**
	 * @return
	 * the updated occurrence if there is one, else the real one
	 */
	public PanelOcc getActivePanelOcc() {
		return updatedPanelOcc != null ? updatedPanelOcc : realPanelOcc;
	}

	/**
	 * copy the updated settings into the real occurrence; nothing happens without an update
	 */
	public void updateRealPanelOcc() {
		if (updatedPanelOcc != null)
			realPanelOcc.setFrom(updatedPanelOcc);
	}
}
