package de.selsavel.server.data.dataimport.wav;

/**
 * Eine {@link Exception}, die in {@link WavParser} geworfen wird, falls der Header einer WAV-Datei nicht unterstützt wird.
 * @see {@link WavParser}
 */
public class WAVNotSupportedException extends Exception {

	private static final long serialVersionUID = -766648433095572205L;

	/**
	 * The message names the header field that was rejected and the value found in the file.
	 */
	public WAVNotSupportedException(String msg) {
		super(msg);
	}

}
