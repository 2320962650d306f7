package model2_1;

import java.util.ArrayList;
import java.util.List;

/**
 * A single taxonomic qualifier, as written around a genus, subgenus, species or subspecies name.
 */
public enum TaxonQual {
    QUOTE("\""),
    QUERY("?"),
    CF("cf."),
    AFF("aff."),
    SL("s.l."),
    SS("s.s.");

    private final String text;

    TaxonQual(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Reads the qualifiers in a text such as "cf. \"" or "? aff.". Quote marks and question marks
     * count wherever they stand; words match without regard to case or a trailing dot, and
     * other words are left out.
     * @param s text to read
     * @param pos slot the text belongs to (0 to 3); the same words are read in every slot
     * @return the qualifiers found, each once, in enum order
     */
    public static List<TaxonQual> parse(String s, int pos) {
        List<TaxonQual> list = new ArrayList<>();
        if (s == null) return list;
        boolean quote = s.indexOf('"') >= 0;
        boolean query = s.indexOf('?') >= 0;
        String words = s.replace('"', ' ').replace('?', ' ').trim().toLowerCase();
        for (TaxonQual q : values()) {
            if (q == QUOTE) {
                if (quote) list.add(q);
            } else if (q == QUERY) {
                if (query) list.add(q);
            } else if (!words.isEmpty()) {
                String plain = q.text.replace(".", "");
                for (String w : words.split("\\s+")) {
                    if (w.replace(".", "").equals(plain)) {
                        list.add(q);
                        break;
                    }
                }
            }
        }
        return list;
    }
}
