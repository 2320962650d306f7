package ixtenix.core;

import util.SBException;

/**
 * A stored panel template has a type that no PanelType names.
 */
public class UnknownPanelTypeException extends SBException {

	public UnknownPanelTypeException(String panelType) {
		super("Unknown panel type: " + panelType);
	}
}
