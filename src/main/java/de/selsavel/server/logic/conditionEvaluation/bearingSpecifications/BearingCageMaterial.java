package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

/**
 * The class BearingCageMaterial.
 */
public enum BearingCageMaterial {
	
	/** The brass cage material allows more noise in the frequency range above 10kHz. */
	BRASS,
	
	/** The steel cage material allows more vibrations on interferences. */
	STEEL,
	
	/** The polyamide cage material allows more entangled vibrations. */
	POLYAMIDE,
	
	/** The bearing is without a cage. */
	WITHOUT;
}
