/*
 * Loads the login screen settings from JSON each time get() is called, with no caching. The path
 * comes from the loginconfig system property, or loginconfig.json when that property is unset or
 * empty. A missing file or malformed JSON is logged and yields a default instance, so callers get
 * no exception from these two cases.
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

public class LoginConfig {

	private final Map<String, PerspectiveConfiguration> loginScreenConfig = new LinkedHashMap<>();
	private String loginViewClass;

	static Logger logger = Logger.getLogger(LoginConfig.class.getName());

	public static LoginConfig get() {
		String confString = null;
		try {

			String cfgPath = System.getProperty("loginconfig");
			if (cfgPath == null || cfgPath.isEmpty()) {
				cfgPath = "loginconfig.json";
			}
			confString = FileTools.loadConfigString(cfgPath);
		} catch (IOException ex) {
			logger.log(Level.INFO, "no login config found", ex);
			return new LoginConfig();
		}
		try {
			return FileTools.gson().fromJson(confString, LoginConfig.class);
		} catch (JsonSyntaxException ex) {
			logger.log(Level.WARNING, "invalid login config string", ex);
		}
		return new LoginConfig();
	}

	public String getLoginViewClass() {
		return loginViewClass;
	}

	public Map<String, PerspectiveConfiguration> getLoginScreenConfig() {
		// Returns a read-only view, so changes made through it throw
		// UnsupportedOperationException.
		return Collections.unmodifiableMap(loginScreenConfig);
	}

}
