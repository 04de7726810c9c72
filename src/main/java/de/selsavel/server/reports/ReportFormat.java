/*
 * Output formats, each with a URL identifier, a text key and a file suffix. ReportBean and
 * ReportViewerWidget resolve stored format URLs back to constants through fromUrl.
 */
package de.selsavel.server.reports;

import de.selsavel.server.UiTranslator;
import de.selsavel.server.assetmanagement.EntityType;

import java.util.Optional;
import java.util.stream.Stream;

public enum ReportFormat implements EntityType{

	PDF("sonotec:reportFormatPdf", "reportFormat.st.pdf", "pdf"),
	DOCX("sonotec:reportFormatDocx", "reportFormat.st.docx", "docx"),
	HTML("selsavel:reportFormatHtml", "reportFormat.st.html", "html");

	private final String url;
	private final String name;
	private final String suffix;

	private ReportFormat(String url, String name, String suffix) {
		this.url = url;
		this.name = name;
		this.suffix = suffix;
	}
	
	/**
	 * Streams PDF alone, not all three constants.
	 */
	public static Stream<ReportFormat> getSonotecFormats() {
		return Stream.of(PDF);
	}

	public static Optional<ReportFormat> fromUrl(String url) {

		return Stream.of(ReportFormat.values()).filter(app -> app.url.equals(url)).findAny();
	}

	public String getUrl() {
		return url;
	}

	public String getName(UiTranslator translator) {
		return translator.text(name);
	}

	/**
	 * Bare suffix without a dot, for example "docx".
	 */
	public String getSuffix() {
		return suffix;
	}
}
