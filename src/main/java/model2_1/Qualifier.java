package model2_1;

import java.util.EnumSet;
import java.util.Objects;

/**
 * The qualifiers of one slot around a taxon name. Slots 0 and 2 stand before the name (genus or
 * species, subgenus or subspecies), slots 1 and 3 after it.
 */
public class Qualifier {

    private final int pos;
    private final EnumSet<TaxonQual> quals = EnumSet.noneOf(TaxonQual.class);

    /**
     * An empty qualifier for a slot.
     */
    public Qualifier(int pos) {
        this.pos = pos;
    }

    /**
     * A qualifier read from text, e.g. "cf." or "\"".
     */
    public Qualifier(String s, int pos) {
        this(pos);
        quals.addAll(TaxonQual.parse(s, pos));
    }

    public boolean hasQuals() {
        return !quals.isEmpty();
    }

    public boolean hasQual(TaxonQual qual) {
        return quals.contains(qual);
    }

    public void addQual(TaxonQual qual) {
        quals.add(qual);
    }

    public Qualifier copy() {
        Qualifier q = new Qualifier(pos);
        q.quals.addAll(quals);
        return q;
    }

    /**
     * @param before true for the form shown before a name, ending in a space or in a quote mark
     * that joins the name; false for the form shown after a name, starting with a quote mark or a
     * space; null for the stored form, the form of this qualifier's own slot without the outer
     * space.
     * @return the qualifier text, "" when there are none
     */
    public String toString(Boolean before) {
        if (quals.isEmpty()) return "";
        if (before == null) return toString(pos % 2 == 0).trim();
        String words = "";
        for (TaxonQual q : quals) {
            if (q != TaxonQual.QUOTE) words += (words.isEmpty() ? "" : " ") + q;
        }
        boolean quote = quals.contains(TaxonQual.QUOTE);
        if (before) {
            return (words.isEmpty() ? "" : words + " ") + (quote ? "\"" : "");
        }
        return (quote ? "\"" : "") + (words.isEmpty() ? "" : " " + words);
    }

    /**
     * @return the stored form
     */
    @Override
    public String toString() {
        return toString(null);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Qualifier)) return false;
        return quals.equals(((Qualifier) o).quals);
    }

    @Override
    public int hashCode() {
        return Objects.hash(quals);
    }
}
