/*
 * Report layouts, each with a URL identifier, a text key for its display name and the classpath
 * path of its report design. AbstractReportGenerator opens the design through
 * Class.getResourceAsStream with getTemplateFilePath.
 */
package de.selsavel.server.reports;

import de.selsavel.server.UiTranslator;
import de.selsavel.server.assetmanagement.EntityType;

import java.util.Optional;
import java.util.stream.Stream;

public enum ReportTemplate implements EntityType{

	/**
	 * The leading slash makes getResourceAsStream resolve from the classpath root rather than this
	 * package; a path without it would not be found there.
	 */
	GENERIC("sonotec:reportTemplateGeneric", "reportTemplate.st.generic", "/reports/generic.rptdesign"), 
	STEAM_EXPERT("sonotec:reportTemplateSteamExpert", "reportTemplate.st.steamExpert", "/reports/steamexpert.rptdesign"),
	IDS("selsavel:reportTemplateIDS", "reportTemplate.st.ids", "/reports/ids.rptdesign"),
	/**
	 * Ad hoc variants point to design files of their own.
	 */
	IDS_ADHOC("selsavel:reportTemplateIDS_ADHOC", "reportTemplate.st.ids.adhoc", "/reports/ids_adhoc.rptdesign"),
	METRA("selsavel:reportTemplateMETRA", "reportTemplate.st.metra", "/reports/metra.rptdesign"),
	METRA_ADHOC("selsavel:reportTemplateMETRA_ADHOC", "reportTemplate.st.metra.adhoc", "/reports/metra_adhoc.rptdesign");
	
	private final String url;
	private final String name;
	private final String templatePath;

	private ReportTemplate(String url, String name, String templatePath) {
		this.url = url;
		this.name = name;
		this.templatePath = templatePath;
	}

	/**
	 * Yields empty for a null or unmatched URL.
	 */
	public static Optional<ReportTemplate> fromUrl(String url) {

		return Stream.of(ReportTemplate.values()).filter(app -> app.url.equals(url)).findAny();
	}

	public String getUrl() {
		return url;
	}

	public String getName(UiTranslator translator) {
		return translator.text(name);
	}

	public String getTemplateFilePath() {
		return templatePath;
	}
}
