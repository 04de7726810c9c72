package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

/**
 * Bare constants without an ID or a localization helper; the constant names themselves are the
 * values.
 */
public enum BearingDesignTyp {

	/* Spindle Bearing Horizontal: For horizontal shaft axes */
	SpindleHorizontal,
	/* Spindle bearing Vertical: To optimize the focus of the surface area loads */
	SpindleVertical,
	/* Fixed Bearing: Standard Bearing Condition */
	FixedBearing,
	/* Interbearing: Special procedure in aggregates */
	InterBearing,
	/* Floating bearing: like a FixedBearing with a little lower loss */
	FloatingBearing,
	/* Seperated Bearing: The inner and outer ring is separate */
	SeperatedBearing
}
