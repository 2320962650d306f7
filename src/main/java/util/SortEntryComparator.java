package util;

import java.util.Comparator;

/**
 * Orders sort entries by their sort entry strings
 */
public class SortEntryComparator implements Comparator<SortEntry> {

    @Override
    public int compare(SortEntry a, SortEntry b) {
        return a.getSortEntry().compareTo(b.getSortEntry());
    }
}
