/*
 * Orders priority levels by an integer threshold, with DISABLED set below NA's zero.
 */
package de.selsavel.server.types;

public enum PriorityClass {
	
	DISABLED(-2),
	NA(0),
	LOW(2),
	MEDIUM(4),
	HIGH(6);
	
	private int prioThreshhold;
	
	PriorityClass(int prioThreshhold) {
		this.prioThreshhold = prioThreshhold;
	}
	
	public int getPrioThreshhold() {
		return prioThreshhold;
	}

}
