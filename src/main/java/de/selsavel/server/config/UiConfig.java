/*
 * Loads UI perspective settings from JSON once and keeps the result in a static field for every
 * later get() call. The path comes from the uiconfig system property, falling back to
 * uiconfig.json. Perspectives are exposed as a read-only map, and dynamic perspectives are looked
 * up one key at a time.
 */
package de.selsavel.server.config;

import com.google.gson.JsonSyntaxException;

import de.selsavel.server.perspectives.impl.PerspectiveConfiguration;
import de.selsavel.tools.FileTools;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UiConfig {

	private final Map<String, PerspectiveConfiguration> perspectiveConfig = new LinkedHashMap<>();
	private final Map<String, PerspectiveConfiguration> dynamicPerspectives = new LinkedHashMap<>();
	private boolean useBoldWidgetLabels = false;

	private static Logger logger = LoggerFactory.getLogger(UiConfig.class);
	private static UiConfig cachedUiConfig = null;

	public static UiConfig get() {
		if (cachedUiConfig == null) {
			// Assigning a default before reading means a missing file or invalid JSON still leaves
			// a non-null cached instance. In those cases the file is not read again on later
			// calls.
			cachedUiConfig = new UiConfig();
			String cfgPath = System.getProperty("uiconfig");
			String confString = null;
			try {

				if (cfgPath == null || cfgPath.isEmpty()) {
					cfgPath = "uiconfig.json";
				}
				confString = FileTools.loadConfigString(cfgPath);
			} catch (IOException ex) {
				logger.info("no ui config found: {}", cfgPath);
				return cachedUiConfig;
			}
			try {
				cachedUiConfig = FileTools.gson().fromJson(confString, UiConfig.class);

			} catch (final JsonSyntaxException ex) {
				logger.warn("invalid ui config string", ex);
			}
		}
		
		return cachedUiConfig;

	}

	public Map<String, PerspectiveConfiguration> getPerspectiveConfig() {
		return Collections.unmodifiableMap(perspectiveConfig);
	}

	public Optional<PerspectiveConfiguration> getDynamicConfiguration(String key) {
		// An unknown key gives an empty Optional rather than null.
		return Optional.ofNullable(dynamicPerspectives.get(key));
	}

	public boolean useBoldWidgetLabels() {
		return useBoldWidgetLabels;
	}
}
