package de.selsavel.type;

/**
 * 
 * types of analysis applicable to data content.
 */
public enum AnalysisType {
	/**
	 * FFT analysis with exactly one spectrum row
	 */
	NarrowBand,
	/**
	 * FFT analysis with multiple spectrum rows
	 */
	WideBand,
	/**
	 * analysis takes place directly on amplitude values
	 */
	Vector

}
