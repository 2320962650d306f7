package ixtenix.core;

import java.util.Date;

/**
 * What lists and trees of templates show and sort on, common to panel, block, chart and
 * correlation templates.
 */
public interface TemplateDescr {

	TemplateType getType();

	String getName();

	String getComments();

	int getProjID();

	/**
	 * @return
	 * the text shown when the template is a parent node in a tree
	 */
	String toParentString();

	Date getModified();

	Date getCreated();

	int getModifier();

	int getCreator();
}
