package de.selsavel.server.logic.diagrams;

/**
 * Frequency filter applied to a signal before it is shown in a diagram.
 */
public enum FilterType {
	/** Keeps frequencies below the high cut frequency. */
	LowPass,
	/** Keeps frequencies above the low cut frequency. */
	HighPass,
	/** Keeps frequencies between the low and the high cut frequency. */
	BandPass
}
