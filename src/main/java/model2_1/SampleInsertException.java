package model2_1;

import util.SBException;

/**
 * Thrown when a sample to be added to a well matches a sample the well already holds.
 */
public class SampleInsertException extends SBException {

    /**
     * The sample already in the well.
     */
    final Sample existing;

    public SampleInsertException(String message, Sample existing) {
        super(message);
        this.existing = existing;
    }
}
