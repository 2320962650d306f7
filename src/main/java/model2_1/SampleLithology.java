package model2_1;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The lithology of a sample: its units (SBSLITH rows), kept in unit order.
 */
public class SampleLithology {

    final List<SampleLithologyUnit> lithology = new LinkedList<>();

    public List<SampleLithologyUnit> getLithology() {
        return lithology;
    }

    void add(SampleLithologyUnit unit) {
        lithology.add(unit);
        Collections.sort(lithology);
    }
}
