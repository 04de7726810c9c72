/*
 * Reads the project choice screen settings from a JSON file on every get() call. The file name is
 * taken from the projectchoiceconfig system property, or projectchoiceconfig.json when that is
 * null or empty. An unreadable file is logged at INFO and unparsable JSON at WARNING. In both
 * cases a fresh default instance is returned instead of an exception.
 */
package de.selsavel.server.config;

import com.google.gson.JsonSyntaxException;

import de.selsavel.server.perspectives.impl.PerspectiveConfiguration;
import de.selsavel.tools.FileTools;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProjectChoiceConfig {

	private final Map<String, PerspectiveConfiguration> projectChoiceScreenConfig = new LinkedHashMap<>();
	private String projectChoiceViewClass;

	static Logger logger = Logger.getLogger(ProjectChoiceConfig.class.getName());

	public static ProjectChoiceConfig get() {
		String confString = null;
		try {

			String cfgPath = System.getProperty("projectchoiceconfig");
			if (cfgPath == null || cfgPath.isEmpty()) {
				cfgPath = "projectchoiceconfig.json";
			}
			confString = FileTools.loadConfigString(cfgPath);
		} catch (IOException ex) {
			logger.log(Level.INFO, "no ProjectChoice config found", ex);
			// Returning here means parsing is never attempted with a null string.
			return new ProjectChoiceConfig();
		}
		try {
			return FileTools.gson().fromJson(confString, ProjectChoiceConfig.class);
		} catch (JsonSyntaxException ex) {
			logger.log(Level.WARNING, "invalid ProjectChoice config string", ex);
		}
		return new ProjectChoiceConfig();
	}

	public String getProjectChoiceViewClass() {
		return projectChoiceViewClass;
	}

	public Map<String, PerspectiveConfiguration> getProjectChoiceScreenConfig() {
		// Callers get a read-only view and cannot add or remove screen entries.
		return Collections.unmodifiableMap(projectChoiceScreenConfig);
	}

}
