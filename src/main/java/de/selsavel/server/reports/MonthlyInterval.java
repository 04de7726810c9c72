/*
 * Two monthly schedule points, each pairing a URL identifier with a text key; fromUrl finds the
 * constant whose URL matches.
 */
package de.selsavel.server.reports;

import de.selsavel.server.assetmanagement.EntityType;

import java.util.Optional;
import java.util.stream.Stream;

public enum MonthlyInterval implements EntityType {

	FIRST("selsavel:monthlyIntervalFirst", "monthlyinterval.first"),
	MID("selsavel:monthlyIntervalMid", "monthlyinterval.mid");

	private final String url;
	private final String key;

	private MonthlyInterval(String url, String key) {
		this.url = url;
		this.key = key;
	}

	/**
	 * Yields empty for an unmatched or null URL, since String.equals(null) is false.
	 */
	public static Optional<MonthlyInterval> fromUrl(String url) {

		return Stream.of(MonthlyInterval.values()).filter(app -> app.url.equals(url)).findAny();
	}

	public String getUrl() {
		return url;
	}

	public String getKey() {
		return key;
	}
}
