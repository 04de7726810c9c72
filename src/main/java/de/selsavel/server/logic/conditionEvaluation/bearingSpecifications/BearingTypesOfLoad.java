package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

public enum BearingTypesOfLoad {
	/**
	 * Load types without any ID or localization helper.
	 */
	RadialLoad,			// pure radial force. Not significant axial portion
	AxialLoad,			// pure axial Force. Note that for a load with axial and radial ports, the excessive axial load should be found
	RadialLoadAndAxialLoad,// Combined loading
	LoadInratedLoad		// Nominal Load
}
