package model2_1.taxa;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import model2_1.Genus;

/**
 * Publishes the changes of one Genus to its registered listeners. Species added and removed are
 * collected and sent together by notifyListeners().
 */
public class GenusUpdatePublisher {

    private final Genus genus;
    private final List<GenusListener> listeners = new ArrayList<>();
    private final Set<Integer> added = new LinkedHashSet<>();
    private final Set<Integer> removed = new LinkedHashSet<>();

    public GenusUpdatePublisher(Genus genus) {
        this.genus = genus;
    }

    public void registerListener(GenusListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void deleteListener(GenusListener listener) {
        listeners.remove(listener);
    }

    public void speciesAdded(int specID) {
        removed.remove(specID);
        added.add(specID);
    }

    public void speciesRemoved(int specID) {
        added.remove(specID);
        removed.add(specID);
    }

    /**
     * Sends the species collected since the last call, if any.
     */
    public void notifyListeners() {
        if (added.isEmpty() && removed.isEmpty()) return;
        Collection<Integer> a = new ArrayList<>(added);
        Collection<Integer> r = new ArrayList<>(removed);
        added.clear();
        removed.clear();
        // Listeners may delete themselves while being told, so a copy is walked.
        for (GenusListener l : new ArrayList<>(listeners)) {
            l.onGenusSpeciesListUpdated(genus, a, r);
        }
    }

    public void setGenusDetailsUpdated() {
        for (GenusListener l : new ArrayList<>(listeners)) {
            l.onGenusDetailsUpdated(genus);
        }
    }

    public void setGenusDeleted() {
        for (GenusListener l : new ArrayList<>(listeners)) {
            l.onGenusDelete(genus);
        }
    }
}
