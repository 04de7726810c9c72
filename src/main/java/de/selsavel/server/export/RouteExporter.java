/*
 * Exports routes by loading an output writer and plugins by class name from a Config, then letting
 * each plugin write one named node into the output. Static plugins run first. Then the severity
 * generator is set up, and a "routes" node holds one node per route plugin and route, each with an
 * "items" node of item plugin nodes. A plugin that cannot be created is skipped and recorded in
 * the shared error list instead of stopping the run. Plugins receive this exporter, so they can
 * read the project, severities and schema version and add errors. The export succeeds only if the
 * output was finalized and no error was recorded.
 */
package de.selsavel.server.export;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RouteEntity;
import de.selsavel.server.data.mass.jpa.entities.RouteItemEntity;
import de.selsavel.server.logic.kpi.AbstractSeverityGenerator;
import de.selsavel.server.logic.kpi.SeverityGenerator;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouteExporter implements Exporter {

	/**
	 * One recorded export problem; the exception is optional, and toString prints its localized
	 * message or leaves the third line empty.
	 */
	public static class ExportError {
		private String caption;
		private String description;
		private Exception exception;

		public ExportError(String caption, String description) {
			this.caption = caption;
			this.description = description;
		}

		public ExportError(String caption, String description, Exception exception) {
			this.caption = caption;
			this.description = description;
			this.exception = exception;
		}

		public String getCaption() {
			return caption;
		}

		public String getDescription() {
			return description;
		}

		public Exception getException() {
			return exception;
		}

		@Override
		public String toString() {
			return String.format("%s\n%s\n%s", caption, description,
					exception != null ? exception.getLocalizedMessage() : "");
		}
	}

	/**
	 * Class names in outputter, severityGeneratorClass and each plugin configuration are resolved
	 * with Class.forName; the plugin lists start empty, so an absent list just writes nothing for
	 * that layer.
	 */
	public static class Config {
		List<ExportPluginConfiguration> staticPlugins = new ArrayList<>();
		String outputter;
		List<ExportPluginConfiguration> routePlugins = new ArrayList<>();
		List<ExportPluginConfiguration> routeItemPlugins = new ArrayList<>();
		String schemaVersion;
		String severityGeneratorClass;
		String outputFileName;
	}

	/**
	 * Parses each plugin's configuration string into the configuration class the plugin declares.
	 */
	private static final Gson gson = new GsonBuilder().create();
	private static final Logger logger = LoggerFactory.getLogger(RouteExporter.class);
	private final Config config;
	private UserInteractionController uiController;
	private File outputFile;
	private SeverityGenerator ssg;
	/**
	 * Cleared at the start of every export and filled by createPlugin and by plugins through
	 * addError; any entry makes export return false.
	 */
	private List<ExportError> errors = new ArrayList<>();

	public RouteExporter(Config config, UserInteractionController controller) {
		Objects.requireNonNull(config);
		this.config = config;
		this.uiController = controller;
	}

	public boolean export(List<RouteEntity> routes) {
		errors.clear();
		ExportOutput outputter = null;
		try {
			// Needs a public no-arg constructor; if the class cannot be loaded or built, export
			// returns false before any node is written and errors stays empty.
			outputter = (ExportOutput) Class.forName(config.outputter).newInstance();
			outputter.prepareExport();

		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
			logger.error("outputter class not found: {}", config.outputter, e);
			return false;
		}
		for (ExportPluginConfiguration cfg : config.staticPlugins) {
			// A null plugin writes no node, but createPlugin has already added an error, so the
			// overall result will be false.
			ExportPlugin<ExportPluginConfiguration, ?, RouteExporter> plugin = createPlugin(cfg);
			if (plugin == null) {
				continue;
			}
			outputter.startNode(cfg.getName());
			plugin.execute(this, outputter);
			outputter.finalizeNode();
		}
		// Runs after the static plugins, so during them getSeverity sees the generator left from
		// an earlier export, or none.
		initSeverityGenerator();
		// first layer
		outputter.startNode("routes");
		for (RouteEntity route : routes) {
			for (ExportPluginConfiguration cfg : config.routePlugins) {
				// Plugins are built anew for every route, so each instance gets exactly one
				// context.
				ExportPlugin<ExportPluginConfiguration, RouteEntity, RouteExporter> plugin = createPlugin(cfg);
				if (plugin == null) {
					continue;
				}
				plugin.setContext(route);
				outputter.startNode(cfg.getName());
				plugin.execute(this, outputter);
				// second layer
				outputter.startNode("items");
				// Items are written inside every route plugin node, not once per route: with 2
				// route plugins, 3 items and 1 item plugin, a route gets 2 nodes, each holding 3
				// item nodes.
				for (RouteItemEntity item : route.getItems()) {
					for (ExportPluginConfiguration ripCfg : config.routeItemPlugins) {
						ExportPlugin<ExportPluginConfiguration, RouteItemEntity, RouteExporter> riPlugin = createPlugin(
								ripCfg);
						if (riPlugin == null) {
							continue;
						}
						riPlugin.setContext(item);
						outputter.startNode(ripCfg.getName());
						riPlugin.execute(this, outputter);
						outputter.finalizeNode();
					}
				}
				// These two calls close "items" and then the route plugin node; they must mirror
				// the startNode nesting above.
				outputter.finalizeNode();
				outputter.finalizeNode();// end of route plugin node
			}
		}
		outputter.finalizeNode();// end of routes level
		// The output file is kept only on success, so getOutputFile throws after a failed finalize
		// even if an earlier export worked.
		boolean result = outputter.finalizeExport(config.outputFileName);
		if (result) {
			outputFile = outputter.getOutputFile();
		} else {
			outputFile = null;
		}
		return result && errors.isEmpty();
	}

	@SuppressWarnings("unchecked")
	protected void initSeverityGenerator() {
		if (config.severityGeneratorClass == null || config.severityGeneratorClass.isEmpty()) {
			return;
		}
		try {
			Class<SeverityGenerator> ssgClass = (Class<SeverityGenerator>) Class.forName(config.severityGeneratorClass);
			this.ssg = ssgClass.getConstructor(UserInteractionController.class)
					.newInstance(uiController);
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException e) {
			logger.error("error in the calculator configuration", e);
		}
	}

	@SuppressWarnings("unchecked")
	private <C extends ExportPluginConfiguration, P extends ExportPlugin<C, ?, RouteExporter>> P createPlugin(
			ExportPluginConfiguration parentConfig) {
		try {
			// If the plugin declares a configuration class, its JSON string is parsed into it;
			// Gson returns null for a null or empty string, and then a no-arg instance is
			// configured instead.
			Class<P> pluginClass = (Class<P>) Class.forName(parentConfig.getPluginClass());
			P plugin = pluginClass.newInstance();
			Class<C> configClass = plugin.getConfigurationClass();
			if (configClass != null) {
				C config = gson.fromJson(parentConfig.getConfiguration(), configClass);
				if (config == null) {
					config = configClass.newInstance();// try empty constructor
				}
				plugin.configure(config);
			}
			return plugin;
		} catch (Exception e) {
			logger.error("Error create plugin {}", parentConfig, e);
			errors.add(new ExportError("Plugin could not be created", String.valueOf(parentConfig), e));
		}
		return null;
	}

	public CustomerProject getProject() {
		return uiController.getCurrentProject();
	}

	public File getOutputFile() {
		if (this.outputFile == null) {
			throw new IllegalStateException("You have to call" + "export() before calling getOutputFile");
		}
		return outputFile;
	}

	public UserInteractionController getUiController() {
		return uiController;
	}

	/**
	 * Empty when no generator class is configured or it could not be built; otherwise the
	 * generator's result is passed on.
	 */
	public Optional<AbstractSeverityGenerator.KPISeverity> getSeverity(AssetEntity asset) {
		Objects.requireNonNull(asset);
		if (ssg == null) {
			return Optional.empty();
		}
		return ssg.getOptionalMaxSeverity(asset);
	}

	public String getSchemaVersion() {
		return config.schemaVersion;
	}

	public SeverityGenerator getSeverityGenerator() {
		return ssg;
	}

	/**
	 * Lets plugins report I/O failures; one entry is enough to make the current export return
	 * false.
	 */
	public void addError(String caption, String description, IOException e) {
		errors.add(new ExportError(caption, description, e));
	}

	public List<ExportError> getErrors() {
		// Read-only view of the live list, so the next export's clear empties what a caller holds.
		return Collections.unmodifiableList(errors);
	}
}
