package de.selsavel.server.export;

/**
 * Definition of the access points of export plugins.<br>
 * <br>
 * A export plugin work with a {@link ExportPluginConfiguration}, which specify the required properties of the plugin.<br>
 * This object is provide before the plugin execute.<br>
 * The plugin can have a specific interface to provide additional runtime context.
 * <br>
 * The plugin can be executed with a global exporter and a specific interface for partial or sub elements.
 * <br><br>
 * Example: A route plugin can be specified by RouteEntity for a specific object and some basic information about all of his route items.
 * The plugin can be developed to the right interface.
 */
public interface ExportPlugin <T extends ExportPluginConfiguration, V, E extends Exporter>{

	/**
	 * Configuration class the plugin expects. AbstractExportPlugin returns null here. configure
	 * and setContext are meant to run before execute.
	 */
	public Class<T> getConfigurationClass();
	
	/**
	 * configure the plugin
	 * @param configuration
	 */
	public void configure(T configuration);
	
	/**
	 * run the plugin
	 * @param exporter
	 * @param outputter
	 */
	public void execute(E exporter, ExportOutput outputter);
	
	/**
	 * provide contextual resources for this export
	 * @param content
	 */
	public void setContext(V content);
	
}
