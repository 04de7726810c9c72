/*
 * Names the bearing types, with GrooveBallBearing the only constant, and no ID lookup or localized
 * message.
 */
package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

public enum BearingType {
	GrooveBallBearing
}
