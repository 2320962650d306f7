package util.status;

import java.awt.Color;

/**
 * Storage status of an item read into a workspace, compared with the database. Each status is
 * a colour, the one the item is shown in; statuses are compared by identity.
 */
public interface SbugsStatus {

    /** The item is in the database as it is. */
    Color STORED = new Color(0, 128, 0);
    /** The item is not in the database. */
    Color NOTSTORED = new Color(0, 0, 0);
    /** The item is in the database, but only in part, or with less in it. */
    Color PARTSTORED = new Color(0, 0, 255);
    /** The item is in the database with values that differ. */
    Color CONFLICT = new Color(255, 0, 0);
    /** Not yet known. */
    Color UNKNOWN = new Color(128, 128, 128);

    Color getStatus();
}
