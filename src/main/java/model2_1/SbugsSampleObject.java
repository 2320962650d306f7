package model2_1;

/**
 * An item that belongs to a sample.
 */
public interface SbugsSampleObject {

    Sample getSample();
}
