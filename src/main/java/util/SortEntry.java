package util;

import java.sql.SQLException;

/**
 * An item that is kept in order by its sort entry string
 */
public interface SortEntry {

    String getSortEntry();

    /** True if e stands for the same item, e.g. the same item read from another source. */
    boolean isFuncEquivalent(SortEntry e) throws SBException, SQLException;
}
