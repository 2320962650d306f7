package util;

/**
 * An object of one data model that can be linked to its match in another data model
 */
public interface SbugsLink {

    /** The matching object in the other data model, or null when there is none. */
    Object getLink();
}
