package ixtenix.core;

/**
 * A view that shows chart templates. The chart manager tells each registered container
 * (ChartManager.addChartListener) about templates that are added, changed or deleted, and about
 * wells that leave the database or a project.
 */
public interface ChartContainer {

	void templateAdded(TemplateDescr template);

	void templateDescrUpdated(TemplateDescr template);

	void panelTemplateWillBeDeleted(int panelID);

	/**
	 * @param refresh - true when the deletion was found by a refresh from the database
	 */
	void blockWillBeDeleted(int blockID, boolean refresh);

	void chartWillBeDeleted(int chartID);

	void corrTemplateWillBeDeleted(int corrID);

	void templateWellBlockRemovedFromChart(int chartID);

	void wellWillBeDeleted(int wellID);

	void wellWillbeRemovedFromProject(int wellID, int projID);
}
