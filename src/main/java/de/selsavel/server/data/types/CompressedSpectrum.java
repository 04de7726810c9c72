/*
 * Pairs a Spectrum with a float flag; the one-argument constructor leaves the flag false.
 */
package de.selsavel.server.data.types;

public class CompressedSpectrum {

	private Spectrum original;
	private boolean useFloat;
	
	public CompressedSpectrum(Spectrum original) {
		this.original = original;
	}
	
	public CompressedSpectrum(Spectrum original, boolean useFloat) {
		this.original = original;
		this.useFloat = useFloat;
	}
	
	public Spectrum getOriginal() {
		return original;
	}
	
	public boolean useFloat() {
		return useFloat;
	}
	
}
