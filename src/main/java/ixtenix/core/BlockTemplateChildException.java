package ixtenix.core;

import java.sql.SQLException;

/**
 * The stored well-specific (child) block templates do not fit their parent, or a child was loaded
 * where a parent was expected.
 */
public class BlockTemplateChildException extends SQLException {

	public BlockTemplateChildException(String message, int blockID, int wellID) {
		super(message + " (block template " + blockID + ", well " + wellID + ")");
	}
}
