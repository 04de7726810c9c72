/*
 * Holds a plugin's name, plugin class name and JSON configuration, exposed only through getters.
 */
package de.selsavel.server.export;

import com.google.gson.JsonObject;

public class ExportPluginConfiguration {
	
	private JsonObject configuration;
	private String pluginClass;
	
	private String name;
	
	public JsonObject getConfiguration() {
		return configuration;
	}
	
	public String getPluginClass() {
		return pluginClass;
	}
	
	public String getName() {
		return name;
	}

}
