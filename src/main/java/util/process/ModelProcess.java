package util.process;

import java.sql.SQLException;

/**
 * A change run in two steps: first in the database, then, once that has succeeded, in the
 * objects held in memory.
 */
public interface ModelProcess {

    void doDatabaseProcess() throws SQLException;

    void doModelProcess();

    /** A process with nothing to do. */
    static ModelProcess emptyProcess() {
        return new ModelProcess() {
            @Override
            public void doDatabaseProcess() {
            }

            @Override
            public void doModelProcess() {
            }
        };
    }
}
