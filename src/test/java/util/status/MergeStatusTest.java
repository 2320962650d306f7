/*
 * Checks MergeStatus.merge, which combines two SbugsStatus values into one. UNKNOWN adds nothing
 * and two equal statuses stay as they are. In the tested pairs CONFLICT wins over the other
 * status, and any other differing pair gives PARTSTORED.
 */
package util.status;

import static org.junit.jupiter.api.Assertions.assertSame;
import static util.status.SbugsStatus.CONFLICT;
import static util.status.SbugsStatus.NOTSTORED;
import static util.status.SbugsStatus.PARTSTORED;
import static util.status.SbugsStatus.STORED;
import static util.status.SbugsStatus.UNKNOWN;

import org.junit.jupiter.api.Test;

class MergeStatusTest {

    @Test
    void unknownAddsNothingAndEqualStatusesStay() {
        // UNKNOWN is dropped whichever side it is on, and two UNKNOWN values stay UNKNOWN.
        assertSame(STORED, MergeStatus.merge(UNKNOWN, STORED));
        assertSame(NOTSTORED, MergeStatus.merge(NOTSTORED, UNKNOWN));
        assertSame(UNKNOWN, MergeStatus.merge(UNKNOWN, UNKNOWN));
        assertSame(STORED, MergeStatus.merge(STORED, STORED));
        assertSame(NOTSTORED, MergeStatus.merge(NOTSTORED, NOTSTORED));
    }

    @Test
    void conflictWinsAndOtherMixesArePartStored() {
        // CONFLICT is the result whether it comes first or second.
        assertSame(CONFLICT, MergeStatus.merge(STORED, CONFLICT));
        assertSame(CONFLICT, MergeStatus.merge(CONFLICT, PARTSTORED));
        // STORED with NOTSTORED gives PARTSTORED in either order, and PARTSTORED merged with
        // STORED stays PARTSTORED.
        assertSame(PARTSTORED, MergeStatus.merge(STORED, NOTSTORED));
        assertSame(PARTSTORED, MergeStatus.merge(NOTSTORED, STORED));
        assertSame(PARTSTORED, MergeStatus.merge(STORED, PARTSTORED));
    }
}
