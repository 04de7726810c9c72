/*
 * Exercises the asset tree's jobs in a fresh project for each test. Children are added with
 * ProjectAssetTreeTransformer and renamed through MonitoringAssetTreeWidget. Copy-paste and
 * cut-paste are transformer operations that take effect through executeIfValid, and a subtree is
 * removed through the user-interaction controller. Before each test the code logs in, creates and
 * selects a project, and takes its configuration set and first root asset; child names are always
 * read back through AssetEntityTreeService. The second test checks which paste and move targets
 * the transformer reports as invalid.
 */
package de.selsavel.server.perspectives.uielements.widgets;

import static de.selsavel.server.assetmanagement.EntityType.FixedEntityType.Machine;
import static de.selsavel.server.assetmanagement.EntityType.FixedEntityType.MeasurementLocation;
import static org.assertj.core.api.Assertions.assertThat;

import de.selsavel.server.ServerTest;
import de.selsavel.server.assetmanagement.ProjectAssetTreeTransformer;
import de.selsavel.server.controller.ProjectController;
import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.services.AssetEntityTreeService;
import de.selsavel.server.data.types.beans.AssetTreeBean;
import de.selsavel.server.userinteraction.SimpleUserInteractionController;
import de.selsavel.type.AssetEnums.Orientation;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import security.Subjects;

/**
 * The asset tree's jobs (add, rename, copy and paste, cut and paste, remove) through the
 * transformer, widget and controller calls the tree widget makes.
 */
@ServerTest
class AssetTreeJobsTest {

	@Autowired
	private ProjectController projectController;

	@Autowired
	private AssetEntityTreeService treeService;

	/**
	 * Set before each test and closed after it, ahead of the logout.
	 */
	private SimpleUserInteractionController uiController;
	private CustomerProject project;
	private ConfigurationSet configSet;
	private AssetEntity root;

	@BeforeEach
	void selectNewProject() {
		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		uiController = new SimpleUserInteractionController();
		uiController.init();
		// The name carries System.nanoTime, so repeated runs create projects with different names.
		uiController.selectProject(projectController.createProjectAndOwn("Tree " + System.nanoTime(), "").orElseThrow());
		project = uiController.getCurrentProject();
		configSet = project.getProjectConfiguration();
		// Takes the first root asset of the new project's configuration and throws if there is
		// none.
		root = treeService.getRootAssets(EntityId.of(configSet)).findFirst().orElseThrow();
	}

	@AfterEach
	void logout() {
		uiController.close();
		Subjects.getSubject().logout();
	}

	@Test
	void anAssetIsAddedRenamedCopiedMovedAndRemoved() {
		AssetEntity pump;
		AssetEntity motor;
		AssetEntity copy;
		try (ConfigurationDAO dao = new ConfigurationDAO(project.getRealm())) {
			ProjectAssetTreeTransformer transformer = new ProjectAssetTreeTransformer(dao);
			// The bearing is a measurement location with orientation V, which the copy check below
			// reads back from the copied location.
			pump = transformer.addNewChildAsset("Pump", root, Machine, configSet, null, Optional.empty());
			AssetEntity bearing = transformer.addNewChildAsset("Pump bearing", pump, MeasurementLocation, configSet, null,
					Optional.of(Orientation.V));
			motor = transformer.addNewChildAsset("Motor", root, Machine, configSet, null, Optional.empty());

			// The widget is built with a null first argument; only its rename method is used, on a
			// bean wrapping the pump.
			new MonitoringAssetTreeWidget(null, uiController).renameAsset(new AssetTreeBean(pump, null), "Feed pump");
			assertThat(names(root)).containsExactly("Feed pump", "Motor");

			// copy and paste: the copied measurement location keeps its orientation (copyConfig.json)
			copy = transformer.pasteSubtree(project, pump, motor).executeIfValid();
			// The copy keeps the renamed name, so the motor's only child is Feed pump.
			assertThat(names(motor)).containsExactly("Feed pump");
			// The first part or location below the copy is the copied bearing. It must be a new
			// entity, not the original bearing.
			AssetEntity copiedBearing = treeService.getPartAndLocationEntities(EntityId.of(configSet), EntityId.of(copy)).get(0);
			assertThat(copiedBearing).isNotEqualTo(bearing);
			try (AttributeDAO attributes = new AttributeDAO(project.getRealm())) {
				// The orientation attribute of the copy is read as a string and must still be V.
				assertThat(attributes.getAttributeValue(copiedBearing, configSet, Attributes.CoreAttribute.OrientationKey, String.class))
						.contains("V");
			}

			// cut and paste, as AssetTreeWidget.updateParent does it
			transformer.removeSortingItemForAsset(configSet, bearing, pump);
			// The sorting item under the old parent is removed before updateParent moves the
			// bearing from pump to motor.
			transformer.updateParent(configSet, bearing, pump, motor).executeIfValid();
			assertThat(names(pump)).isEmpty();
			// Either order is accepted, since the moved bearing's place among the motor's children
			// is left open.
			assertThat(names(motor)).containsExactlyInAnyOrder("Feed pump", "Pump bearing");
		}

		// Runs after the DAO is closed. Only the copied pump goes; the moved bearing stays under
		// the motor.
		uiController.removeSubTree(copy);
		assertThat(names(motor)).containsExactly("Pump bearing");
		// The copy's URL must no longer be found in the configuration.
		assertThat(treeService.findAssetInConfiguration(EntityId.of(configSet), copy.getUrl())).isEmpty();
	}

	@Test
	void aSubtreeIsNotPastedBelowAnAssetOfItsOwnName() {
		try (ConfigurationDAO dao = new ConfigurationDAO(project.getRealm())) {
			ProjectAssetTreeTransformer transformer = new ProjectAssetTreeTransformer(dao);
			AssetEntity pump = transformer.addNewChildAsset("Pump", root, Machine, configSet, null, Optional.empty());
			AssetEntity location = transformer.addNewChildAsset("Pump inlet", pump, MeasurementLocation, configSet, null,
					Optional.empty());

			// Pasting pump onto itself or onto its own location is invalid, as is moving pump
			// under its own location. Copying the location to root is valid.
			assertThat(transformer.pasteSubtree(project, pump, pump).isValid()).isFalse();
			assertThat(transformer.pasteSubtree(project, pump, location).isValid()).isFalse();
			assertThat(transformer.updateParent(configSet, pump, root, location).isValid()).isFalse();
			assertThat(transformer.pasteSubtree(project, location, root).isValid()).isTrue();
		}
	}

	private List<String> names(AssetEntity parent) {
		// Gives child names in the order the tree service sorts them, within the current
		// configuration set.
		return treeService.getSortedSubtreeAssets(EntityId.of(configSet), EntityId.of(parent))
				.map(AssetEntity::getDefaultName).collect(Collectors.toList());
	}
}
