package ixtenix.core;

/**
 * The kinds of block template, as stored in CHTBLOCK.type.
 */
public enum BlockType implements TemplateType {
	WELL("well"),
	SCHEME("scheme"),
	PROJECT("project");

	private final String shortDescr;

	private BlockType(String shortDescr) {
		this.shortDescr = shortDescr;
	}

	/**
	 * @return
	 * a lower-case word for the type, e.g. "well" in "Local to well block template [...]"
	 */
	public String getShortDescr() { return shortDescr; }
}
