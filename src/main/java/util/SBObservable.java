package util;

import java.util.Observable;

/**
 * Observable base of the model objects that tell their observers of changes
 */
public class SBObservable extends Observable {
}
