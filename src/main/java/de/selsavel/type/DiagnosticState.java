package de.selsavel.type;

/**
 * Diagnostic state of a diagnosis object. Constants are declared in ascending urgency.
 */
public enum DiagnosticState {

	/**
	 * Everything as desired.
	 */
	OPTIMAL(0),
	/**
	 * No state can be given, e.g. for lack of data.
	 */
	UNKNOWN(1),
	/**
	 * The object must be configured before it can be diagnosed.
	 */
	CONFIGURATION_NEEDED(2);

	private final int urgency;

	DiagnosticState(int urgency) {
		this.urgency = urgency;
	}

	/**
	 * Orders the more urgent state first.
	 *
	 * @return a negative number if this state is more urgent than the other one, 0 for the same
	 *         urgency, a positive number if it is less urgent
	 */
	public int compareUrgencyTo(DiagnosticState other) {
		// The arguments are swapped so that higher urgency sorts first. For example,
		// CONFIGURATION_NEEDED against OPTIMAL gives compare(0, 2) = -1.
		return Integer.compare(other.urgency, this.urgency);
	}
}
