package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

public enum BearingRotationalSpeed {  

	/**
	 * Constants in ascending speed bands; no numeric bounds are stored, so the band limits live
	 * only in the names.
	 */
	LessThan15,			// below 15 rotations per minute
	LessThan120, 		// below 120 rotations per minute
	moreThan120,		// from  120 rotations per minute
	moreThan3600,		// from  3600 rotations per minute (=60Hz)
	moreThan10000		// from  10^4 rotations per minute 
}
