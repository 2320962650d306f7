package util;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Objects of a workspace that have no matching object (link) in the database. They are collected
 * first and the exception is thrown once, naming each of them once.
 */
public class UnmatchedException extends Exception {

    private final Set<Object> unmatched = new LinkedHashSet<>();

    public void addUnmatched(Object o) {
        unmatched.add(o);
    }

    public boolean hasUnmatched() {
        return !unmatched.isEmpty();
    }

    @Override
    public String getMessage() {
        return "No match in the database for: " + unmatched;
    }
}
