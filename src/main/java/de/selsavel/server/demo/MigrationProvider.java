package de.selsavel.server.demo;

import de.selsavel.server.data.mass.jpa.entities.CustomerManager;

/**
 * Platzhalter, wie BiConsumer erweitert werden kann
 */
public class MigrationProvider extends DemoDataProvider {
	@Override
	public void accept(String pName, CustomerManager realm) {
		// Only prints to stdout; nothing is written to the realm.
		System.out.println("123");
	}
}
