package de.selsavel.server.logic.transformation;

/**
 * Rectangle applies no window; Hann tapers the signal with a raised cosine.
 */
public enum WindowFunction {
	
	/**
	 * Rectangle window, aka Dirichlet window, aka uniform window, i.e. no
	 * windowing at all.
	 */
	Rectangle, 
	
	/**
	 * Hann window. A window function from the raised cosine family; fairly good
	 * for random signals (sometimes called Hanning window).
	 */
	Hann
}
