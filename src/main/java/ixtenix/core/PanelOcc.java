package ixtenix.core;

import java.util.Objects;

import ixtenix.core.BlockTemplate.CaptionOrientation;

import util.SBObservable;

/**
 * One occurrence of a panel template in a block template: a row of CHTBLOCKMBR. The block
 * template observes its occurrences. Two occurrences are equal when they show the same panel in
 * the same way; the position (panel number) is not compared.
 */
public class PanelOcc extends SBObservable {
	int panelID;
	private Integer interpID;
	private String caption, subCaption;
	private CaptionOrientation capOrient;
	private int schID;
	/**
	 * Position in the block's panel list, null until the occurrence is placed in a block.
	 */
	private Integer panelNo;

	PanelOcc(int panelID, Integer interpID, String caption, String subCaption, int panelNo) {
		this(panelID, interpID, caption, subCaption, null, 0);
		this.panelNo = panelNo;
	}

	/**
	 * @param capOrient
	 * null for the default orientation
	 * @param schID
	 * stratigraphic scheme, 0 for none
	 */
	public PanelOcc(int panelID, Integer interpID, String caption, String subCaption,
			CaptionOrientation capOrient, int schID) {
		this.panelID = panelID;
		this.interpID = interpID;
		this.caption = caption;
		this.subCaption = subCaption;
		this.capOrient = capOrient != null ? capOrient : CaptionOrientation.getDefault();
		this.schID = schID;
	}

	public static PanelOcc copy(PanelOcc occ) {
		PanelOcc copy = new PanelOcc(occ.panelID, occ.interpID, occ.caption, occ.subCaption,
				occ.capOrient, occ.schID);
		copy.panelNo = occ.panelNo;
		return copy;
	}

	public int getPanelID() { return panelID; }
	public Integer getInterpID() { return interpID; }
	public String getCaption() { return caption; }
	public String getSubCaption() { return subCaption; }
	public CaptionOrientation getCapOrient() { return capOrient; }
	public int getSchID() { return schID; }
	public Integer getPanelNo() { return panelNo; }

	void setPanelNo(int panelNo) { this.panelNo = panelNo; }

	/**
	 * set one property and tell the observers if it changed
	 * @param nProp
	 * 2: caption orientation (CaptionOrientation), 5: stratigraphic scheme ID (Integer)
	 * @param o
	 * the new value
	 */
	public void setProperty(int nProp, Object o) {
		switch (nProp) {
		case 2:
			if (o == capOrient)
				return;
			capOrient = (CaptionOrientation) o;
			break;
		case 5:
			if ((Integer) o == schID)
				return;
			schID = (Integer) o;
			break;
		default:
			throw new IllegalArgumentException("Unknown panel occurrence property: " + nProp);
		}
		setChanged();
		notifyObservers();
	}

	/**
	 * take over the settings of another occurrence, keeping the position; observers are told if
	 * anything changed
	 */
	void setFrom(PanelOcc from) {
		if (equals(from))
			return;
		panelID = from.panelID;
		interpID = from.interpID;
		caption = from.caption;
		subCaption = from.subCaption;
		capOrient = from.capOrient;
		schID = from.schID;
		setChanged();
		notifyObservers();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof PanelOcc))
			return false;
		PanelOcc occ = (PanelOcc) o;
		return panelID == occ.panelID && schID == occ.schID && capOrient == occ.capOrient
				&& Objects.equals(interpID, occ.interpID) && Objects.equals(caption, occ.caption)
				&& Objects.equals(subCaption, occ.subCaption);
	}

	@Override
	public int hashCode() {
		return Objects.hash(panelID, interpID, caption, subCaption, capOrient, schID);
	}
}
