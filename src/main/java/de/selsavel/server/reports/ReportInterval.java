/*
 * Four schedule intervals, each with a URL identifier and a text key. Unlike the other report
 * enums, getName takes a Translator and getKey exposes the raw key.
 */
package de.selsavel.server.reports;

import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.tools.Translator;

import java.util.Optional;
import java.util.stream.Stream;

public enum ReportInterval implements EntityType {

	HOURLY("selsavel:reportIntervalHourly", "reportinterval.hourly"),
	DAILY("selsavel:reportIntervalDaily", "reportinterval.daily"),
	WEEKLY("selsavel:reportIntervalWeekly", "reportinterval.weekly"),
	MONTHLY("selsavel:reportIntervalMonthly", "reportinterval.monthly");

	private final String url;
	private final String key;

	private ReportInterval(String url, String key) {
		this.url = url;
		this.key = key;
	}

	/**
	 * Yields empty for a null or unmatched URL, since the match uses String.equals.
	 */
	public static Optional<ReportInterval> fromUrl(String url) {

		return Stream.of(ReportInterval.values()).filter(app -> app.url.equals(url)).findAny();
	}

	public String getName(Translator translator) {
		return translator.text(key);
	}

	public String getUrl() {
		return url;
	}

	public String getKey() {
		return key;
	}
}
