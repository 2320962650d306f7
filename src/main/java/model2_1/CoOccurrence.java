package model2_1;

/**
 * Two occurrences in one analysis of one sample, the donor to be merged into the target.
 */
public class CoOccurrence {

    final int wellID;
    final int sampID;
    final int analyID;
    final TaxonOcc donor;
    final TaxonOcc target;

    public CoOccurrence(int wellID, int sampID, int analyID, TaxonOcc donor, TaxonOcc target) {
        this.wellID = wellID;
        this.sampID = sampID;
        this.analyID = analyID;
        this.donor = donor;
        this.target = target;
    }
}
