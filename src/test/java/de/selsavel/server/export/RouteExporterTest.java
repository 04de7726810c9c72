/*
 * Creates a route through RouteController in a project holding two assets and adds both in order.
 * The route is exported with a RouteExporter built from an inline JSON config, and the XML inside
 * the written zip is read back. The export must name the project, the schema version, the route
 * and both asset URLs, with the pump before the fan to match the item order. The route is then
 * deleted through RouteDAO and must be gone from the controller's list.
 */
package de.selsavel.server.export;

import static org.assertj.core.api.Assertions.assertThat;

import de.selsavel.server.ServerTest;
import de.selsavel.server.controller.ProjectController;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.RouteDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RouteEntity;
import de.selsavel.server.data.types.RouteController;
import de.selsavel.server.eventbus.BusProvider;
import de.selsavel.server.eventbus.BusReceiver;
import de.selsavel.server.eventbus.SelsavelServerMessage;
import de.selsavel.server.userinteraction.SimpleUserInteractionController;
import de.selsavel.tools.FileTools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import security.Subjects;

/**
 * Routes as the route list and route dialog handle them: create a route, add two assets, export the
 * routes to the zip, delete the route.
 */
@ServerTest
class RouteExporterTest {

	/**
	 * Parsed by Gson into RouteExporter.Config. It gives the output class and the plugin classes
	 * for the project, meta, each route and each route item, plus the schema version checked in
	 * the XML and the output file name.
	 */
	private static final String CONFIG = "{"
			+ "\"outputter\": \"de.selsavel.server.export.xml.XmlExportOutput\","
			+ "\"staticPlugins\": [{\"name\": \"project\", \"pluginClass\": \"de.selsavel.server.export.Export$ProjectExport\"},"
			+ " {\"name\": \"meta\", \"pluginClass\": \"de.selsavel.server.export.Export$MetaExport\"}],"
			+ "\"routePlugins\": [{\"name\": \"route\", \"pluginClass\": \"de.selsavel.server.export.Export$RouteExport\"}],"
			+ "\"routeItemPlugins\": [{\"name\": \"item\", \"pluginClass\": \"de.selsavel.server.export.Export$BasicRouteItemExport\"}],"
			+ "\"schemaVersion\": \"3\", \"outputFileName\": \"routes.zip\"}";

	@Autowired
	private ProjectController projectController;

	/**
	 * The route controller is given this bus. Posts are discarded, so no event is checked in this
	 * test.
	 */
	private final BusProvider bus = new BusProvider() {
		@Override
		public UUID register(BusReceiver receiver) {
			return UUID.randomUUID();
		}

		@Override
		public void unregister(UUID id) {
		}

		@Override
		public void post(SelsavelServerMessage message) {
		}
	};

	@AfterEach
	void logout() {
		Subjects.getSubject().logout();
	}

	@Test
	void aRouteWithTwoItemsIsExportedToTheZipAndDeleted() throws IOException {
		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		CustomerProject project = projectController.createProjectAndOwn("Routes", "route test").orElseThrow();
		AssetEntity pump = new AssetEntity("routes:pump", "Pump", project.getRealm());
		AssetEntity fan = new AssetEntity("routes:fan", "Fan", project.getRealm());
		// Both assets are persisted in one transaction of a RouteDAO opened for the project's
		// realm, so the route items below can refer to them.
		DAOs.consumeWith(RouteDAO.class, project.getRealm(), dao -> dao.inTransaction(em -> {
			em.persist(pump);
			em.persist(fan);
		}));
		SimpleUserInteractionController uic = new SimpleUserInteractionController();
		uic.init();
		uic.selectProject(project);
		RouteController routes = new RouteController(uic, bus);

		// The first create under a new name yields the route. A second create with the same name
		// must be refused with an empty Optional.
		RouteEntity route = routes.createRoute("Morning round", "pumps first").orElseThrow();
		assertThat(routes.createRoute("Morning round", "again")).isEmpty();
		// Items are inserted at index 0 in stream order, and the assertion below expects the pump
		// before the fan.
		routes.addItems(route, 0, Stream.of(pump, fan));
		// The route is fetched again by name, so its items are read as stored rather than taken
		// from the object created before the additions.
		route = routes.getRouteByName("Morning round").orElseThrow();
		assertThat(route.getItems()).extracting(item -> item.getAsset().getDefaultName()).containsExactly("Pump", "Fan");

		// The export is expected to report true, and the zip it wrote is then opened through
		// getOutputFile.
		RouteExporter exporter = new RouteExporter(FileTools.gson().fromJson(CONFIG, RouteExporter.Config.class), uic);
		assertThat(exporter.export(Collections.singletonList(route))).isTrue();
		String xml;
		try (ZipFile zip = new ZipFile(exporter.getOutputFile())) {
			// The XML sits in an entry named routes.xml, while the config names the file
			// routes.zip.
			ZipEntry entry = zip.getEntry("routes.xml");
			xml = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
		}
		assertThat(xml).contains("<name>Routes</name>", "<schemaVersion>3</schemaVersion>",
				"<name>Morning round</name>", "<description>pumps first</description>",
				"<url>routes:pump</url>", "<url>routes:fan</url>");
		// The pump's URL must come before the fan's, matching the item order set by addItems.
		assertThat(xml.indexOf("routes:pump")).isLessThan(xml.indexOf("routes:fan"));

		// the route list's delete entry
		RouteEntity toDelete = route;
		// route was reassigned above, so the lambda uses the copy toDelete, which is never
		// reassigned.
		DAOs.consumeWith(RouteDAO.class, project.getRealm(), dao -> dao.removeRouteTransactional(toDelete));
		// The controller's list is read afresh and must no longer contain the deleted route's
		// name.
		assertThat(routes.listRoutes().stream().map(RouteEntity::getName).collect(Collectors.toList()))
				.doesNotContain("Morning round");
	}
}
