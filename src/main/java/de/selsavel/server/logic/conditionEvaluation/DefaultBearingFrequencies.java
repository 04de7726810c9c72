package de.selsavel.server.logic.conditionEvaluation;

/**
 * Bearing defect frequencies as multiples of running speed; for example at 25 Hz the outer ring
 * range is 72.5 to 112.5 Hz.
 */
public class DefaultBearingFrequencies {
	// Costants of all bearings(BPFO,BPFI,FTF and BSF)
	public static final double OUTER_RING_MIN = 2.9; // x times running speed
	/**
	 * The looseness minimum is always below the normal minimum, widening the search range
	 * downward.
	 */
	public static final double OUTER_RING_MIN_LOOSENESS = 2.4;
	public static final double OUTER_RING_MAX = 4.5;
	public static final double OUTER_RING_EXPECTED = 4.0;

	public static final double INNER_RING_MIN = 4.7; // x times running speed
	public static final double INNER_RING_MIN_LOOSENESS = 4.0;
	public static final double INNER_RING_MAX = 6.5;
	public static final double INNER_RING_EXPECTED = 6.0;

	public static final double CAGE_MIN = 0.3; // x times running speed
	public static final double CAGE_MIN_LOOSENESS = 0.2;
	public static final double CAGE_MAX = 0.5;
	public static final double CAGE_EXPECTED = 0.4;

	public static final double ROTATION_ELEMENT_MIN = 2.5; // x times running speed
	public static final double ROTATION_ELEMENT_MIN_LOOSENESS = 2.0;
	public static final double ROTATION_ELEMENT_MAX = 3.5;
	public static final double ROTATION_ELEMENT_EXPECTED = 3.0;

	private DefaultBearingFrequencies() {
	}
}
