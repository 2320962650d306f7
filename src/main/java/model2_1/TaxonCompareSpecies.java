/*
 * Compares taxa case-insensitively by species name, then by subspecies when the species names tie.
 */
package model2_1;

import java.util.Comparator;

/**
 * Orders taxa by species name, then subspecies.
 */
public class TaxonCompareSpecies implements Comparator<Taxon> {

    @Override
    public int compare(Taxon t1, Taxon t2) {
        int c = t1.getSpecies().compareToIgnoreCase(t2.getSpecies());
        // For example, "alba" and "ALBA" tie here, so the subspecies decides the order.
        if (c == 0) c = t1.getSubSpecies().compareToIgnoreCase(t2.getSubSpecies());
        return c;
    }
}
