package model2_1.taxa;

import java.util.Collection;

import model2_1.Genus;

/**
 * Receives the changes a Genus publishes through its GenusUpdatePublisher.
 */
public interface GenusListener {

    void onGenusDetailsUpdated(Genus genus);

    void onGenusDelete(Genus genus);

    void onGenusSpeciesListUpdated(Genus genus, Collection<Integer> speciesAdded,
            Collection<Integer> speciesRemoved);
}
