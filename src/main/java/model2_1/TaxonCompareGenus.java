package model2_1;

import java.util.Comparator;

/**
 * Orders taxa by genus name, then subgenus; ties go to a second comparator when one is given.
 */
public class TaxonCompareGenus implements Comparator<Taxon> {

    private final Comparator<Taxon> next;

    public TaxonCompareGenus(Comparator<Taxon> next) {
        this.next = next;
    }

    @Override
    public int compare(Taxon t1, Taxon t2) {
        int c = t1.getGenus().getGenus().compareToIgnoreCase(t2.getGenus().getGenus());
        if (c == 0) c = t1.getGenus().getSubGenus().compareToIgnoreCase(t2.getGenus().getSubGenus());
        if (c == 0 && next != null) c = next.compare(t1, t2);
        return c;
    }
}
