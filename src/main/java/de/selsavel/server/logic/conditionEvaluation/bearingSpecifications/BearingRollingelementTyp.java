package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

/**
 * Plain constants; the names are the values.
 */
public enum BearingRollingelementTyp {	
	
	/* The ball */ Sphere,
	/* The roll */ Roll,
	/* The pendulum roll */ PendulumRoll,
	/* The crowned annular roller bearing */ CARB,
	/* The needle */ Needle,
	/* Single-Row */ SingleRow,
	/* Double-Row */ DoubleRow,
	/* Triple-Row */ TripleRow
}
