/*
 * Three data sources a report can draw on, each with a URL identifier and a text key for its
 * display name.
 */
package de.selsavel.server.reports;

import de.selsavel.server.UiTranslator;
import de.selsavel.server.assetmanagement.EntityType;

import java.util.Optional;
import java.util.stream.Stream;

public enum ReportDataSource implements EntityType{
	

	ASSET_TREE("selsavel:reportDatasourceAssetTree", "reportDatasource.st.assetTree"), 
	ROUTE("selsavel:reportDatasourceRoute", "reportDatasource.st.route"),
	MEASURING_POINT("selsavel:reportDatasourceMeasuringPoint", "reportDatasource.st.measuringPoint");
	
	private final String url;
	private final String name;

	private ReportDataSource(String url, String name) {
		this.url = url;
		this.name = name;
	}

	/**
	 * Yields empty when no constant's URL equals the argument, including for null.
	 */
	public static Optional<ReportDataSource> fromUrl(String url) {

		return Stream.of(ReportDataSource.values()).filter(app -> app.url.equals(url)).findAny();
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The raw key stays private; callers only get its translation.
	 */
	public String getName(UiTranslator translator) {
		return translator.text(name);
	}
	

}
