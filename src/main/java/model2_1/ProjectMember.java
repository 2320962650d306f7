package model2_1;

/**
 * An object that belongs to a project.
 */
public interface ProjectMember
{
	/**
	 * @return ID of the project, or 0 for none
	 */
	int getProjID();
}
