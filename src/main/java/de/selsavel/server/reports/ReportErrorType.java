/*
 * Five report error kinds, each holding a text key that getCaption turns into a caption through a
 * UiTranslator.
 */
package de.selsavel.server.reports;

import de.selsavel.server.UiTranslator;

public enum ReportErrorType {

	TIMEOUT("reportError.timeout"),
	TEXTNOTE("reportError.textnote"),
	TRENDCHART("reportError.trendchart"),
	SPECTROGRAM("reportError.spectrogram"),
	DIAGRAM("reportError.diagram");
	
	private final String key;

	private ReportErrorType(String key) {
		
		this.key = key;
	}
	
	public String getCaption(UiTranslator translator) {
		
		return translator.text(key);
	}
}
