/*
 * Maps each KPI id to its display settings, a map from setting name to string value, filled by
 * Gson.
 */
package de.selsavel.server.assetmanagement.importer.xml.catalogimporter.dto.kpi;

import java.util.HashMap;
import java.util.Map;

public class AssetKpiDisplayConfigurationSet extends HashMap<String, Map<String, String>> {
	private static final long serialVersionUID = 833286692865970798L;

}
