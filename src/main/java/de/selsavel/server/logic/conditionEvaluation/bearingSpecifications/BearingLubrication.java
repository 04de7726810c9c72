package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

/**
 * Plain constants; no ID or translation lookup is defined here.
 */
public enum BearingLubrication {
	
	/* Grease */                           Grease,
	/* Lifespan Lubricated */                LifeSpanLubricated,
	/* Oil Sump/Oil Situation */         OilSump,
	/* Pressure Oil / Forced Lubrication */ PressureOil,
	/* Dripping Lubrication */               OilMist
}
