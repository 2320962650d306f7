package ixtenix.core;

import java.util.Observable;

import javax.swing.SwingUtilities;

/**
 * Passes the change notices of templates reloaded from the database to their observers. The
 * observers are views, so the notices are sent later on the event dispatch thread, in the order
 * they were submitted. The template must already be marked as changed.
 */
public final class TemplateNotifierService {

	private TemplateNotifierService() {
	}

	public static void submitNotify(final Observable template, final Object arg) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				template.notifyObservers(arg);
			}
		});
	}
}
