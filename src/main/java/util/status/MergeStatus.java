package util.status;

import java.awt.Color;

/**
 * Combines the statuses of the parts of an item into the status of the whole
 */
public class MergeStatus {

    /**
     * UNKNOWN adds nothing; equal statuses stay; CONFLICT wins over all; any other mix (stored with
     * not stored, or either with PARTSTORED) gives PARTSTORED.
     */
    public static Color merge(Color a, Color b) {
        if (a == SbugsStatus.UNKNOWN || a == b) {
            return b;
        }
        if (b == SbugsStatus.UNKNOWN) {
            return a;
        }
        if (a == SbugsStatus.CONFLICT || b == SbugsStatus.CONFLICT) {
            return SbugsStatus.CONFLICT;
        }
        return SbugsStatus.PARTSTORED;
    }
}
