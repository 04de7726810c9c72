/*
 * Built-in export plugins plus a shared helper that write project, server, schema, current-user,
 * route and route-item data to an ExportOutput. Each plugin extends AbstractExportPlugin, which
 * stores the configuration from configure and the context object from setContext for execute to
 * use. Plugins emit flat key-value pairs and open nested sections with startNode, closing each
 * with finalizeNode. The route and route-item plugins dereference their context object, so
 * setContext must run before execute. The route plugin looks up the route's maintenance event
 * through RouteDAO in the project's realm and delegates its output to exportMaintenanceEvent.
 */
package de.selsavel.server.export;

import de.selsavel.server.VersionUtil;
import de.selsavel.server.config.GlobalConfig;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.RouteDAO;
import de.selsavel.server.data.mass.jpa.entities.EventEntity;
import de.selsavel.server.data.mass.jpa.entities.RouteEntity;
import de.selsavel.server.data.mass.jpa.entities.RouteItemEntity;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.Optional;

import security.Subjects;

public class Export {
	
	/**
	 * config and content stay null until configure and setContext are called.
	 * getConfigurationClass returns null, and none of the plugins here override it.
	 */
	public static abstract class AbstractExportPlugin<C extends ExportPluginConfiguration, V, E extends Exporter>  implements ExportPlugin<C, V, E>{

		protected C config;
		protected V content;
		
		@Override
		public void configure(C configuration) {
			this.config = configuration;
		}

		@Override
		public Class<C> getConfigurationClass() {
			return null;
		}

		@Override
		public void setContext(V content) {
			this.content = content;
		}
		
	}
	
	public static class ProjectExport extends AbstractExportPlugin<ExportPluginConfiguration, Object, Exporter> {

		@Override
		public void execute(Exporter exporter, ExportOutput outputter) {
			outputter.output("id", ""+exporter.getProject().getId());
			outputter.output("name", exporter.getProject().getName());
			outputter.output("realm", exporter.getProject().getRealm().getName());
			outputter.output("realm", exporter.getProject().getRealm().getName());
			
			// Server details go into a nested server node after the project fields.
			exportServer(outputter, exporter);
		}

		private final void exportServer(ExportOutput outputter, Exporter exporter) {
			outputter.startNode("server");
			outputter.output("version", VersionUtil.getMinorProductVersion());
			// The build entry is written only when a build number is known, and the context falls
			// back to N/A when no GlobalConfig is available.
			if (VersionUtil.getBuildnumber() != null)
				outputter.output("build", VersionUtil.getBuildnumber());
			
			outputter.output("context", GlobalConfig.optional().map(conf -> conf.getContextName()).orElse("N/A"));
			
			outputter.finalizeNode();
		}
		
	}
	
	public static class MetaExport extends AbstractExportPlugin<ExportPluginConfiguration, Object, Exporter> {

		@Override
		public void execute(Exporter exporter, ExportOutput outputter) {
			outputter.output("schemaVersion", exporter.getSchemaVersion());
		}
		
	}
	
	public static class ActiveUserExport extends AbstractExportPlugin<ExportPluginConfiguration, Object, Exporter> {

		@Override
		public void execute(Exporter exporter, ExportOutput outputter) {
			// All values come from the current security subject, so the output depends on who runs
			// the export. The user entry is the principal's toString form.
			outputter.output("id", String.valueOf(Subjects.getCurrentUser().getId()));
			outputter.output("login", Subjects.getCurrentUser().getLogin());
			outputter.output("screenname", Subjects.getCurrentUser().getScreenName());
			
			outputter.output("user", Subjects.getSubject().getPrincipal().toString());
		}
	}

	private final static DateTimeFormatter eventTimeformatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

	public static void exportMaintenanceEvent(Exporter exporter, ExportOutput outputter, Optional<EventEntity> optEvent) {
		Objects.requireNonNull(exporter, "exporter cannot be null");
		Objects.requireNonNull(outputter, "outputter cannot be null");
		Objects.requireNonNull(optEvent, "optEvent cannot be null");

		// The maintenanceEvent node is always opened and closed, so a missing or inactive event
		// yields an empty node rather than no node.
		outputter.startNode("maintenanceEvent");
		if (optEvent.isPresent() && optEvent.get().isCycleActive()) {
			EventEntity event = optEvent.get();
			Objects.requireNonNull(event);
			// withOffsetSameLocal keeps the clock reading and only relabels the offset: a start of
			// 10:00 at +02:00 is written as 10:00 with Z, not 08:00.
			if (event.getStartTime() != null)
				outputter.output("startTime", event.getStartTime().withOffsetSameLocal(ZoneOffset.UTC).format(eventTimeformatter));
			// cycleValue is written whenever the event is active, while startTime and cycleUnit
			// are skipped if null. The unit is the enum constant's name in upper case.
			outputter.output("cycleValue", String.valueOf(event.getCycleValue()));

			if (event.getCycleUnit() != null)
				outputter.output("cycleUnit", event.getCycleUnit().name().toUpperCase());
		}
		outputter.finalizeNode();
	}

	public static class RouteExport extends AbstractExportPlugin<ExportPluginConfiguration
	, RouteEntity/* content type */, Exporter/* exporter class */> {

		@Override
		public void execute(Exporter exporter, ExportOutput outputter) {

			outputter.output("id", String.valueOf(content.getId()));
			outputter.output("name", content.getName());
			outputter.output("description", content.getDescription());

			// The maintenance event is fetched through a RouteDAO bound to the project's realm,
			// and the Optional may be empty.
			Optional<EventEntity> optEvent = DAOs.with(RouteDAO.class, exporter.getProject().getRealm(),
					dao -> dao.getRouteMaintenanceEvent(content));

			Export.exportMaintenanceEvent(exporter, outputter, optEvent);
			// The creation time gets the same offset relabelling to UTC as the maintenance start
			// time.
			outputter.output("dateCreated", content.getCreationDateTime().withOffsetSameLocal(ZoneOffset.UTC).format(Export.eventTimeformatter));
		}
	}

	public static class BasicRouteItemExport extends AbstractExportPlugin<ExportPluginConfiguration, RouteItemEntity, Exporter> {

		@Override
		public void execute(Exporter exporter, ExportOutput outputter) {
			outputter.output("id", content.getId());
			outputter.output("index", ""+content.getIndex());
			outputter.output("name", content.getName());
			outputter.output("description", content.getDescription());
			// Position and damage state are fixed constants, not read from the item; the asset's
			// details follow in a nested asset node.
			outputter.output("position", "n/a");
			outputter.output("damageState", "NEUTRAL");

			outputter.startNode("asset");
			outputter.output("id", ""+content.getAsset().getId());
			outputter.output("url", content.getAsset().getUrl());
			outputter.output("defaultName", content.getAsset().getDefaultName());
			outputter.finalizeNode();
		}
	}
}
