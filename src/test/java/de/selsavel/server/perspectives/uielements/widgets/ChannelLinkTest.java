/*
 * Sets up a project with a tool assigned through the in-memory directory, one channel with an RMS
 * characteristic below the tool, and a pump with inlet and outlet locations. It then drives
 * ChannelListWidget: listing the tool, channel and characteristic, linking the channel by a drop,
 * relinking it, and unlinking it. After each step the link is read back through
 * AssetEntityLinkService, and once through AssetConnectedFilter, which keeps only the path to the
 * linked location. A last step relinks a second channel to an occupied location and checks that
 * the first channel's link is replaced.
 */
package de.selsavel.server.perspectives.uielements.widgets;

import static de.selsavel.server.assetmanagement.EntityType.FixedEntityType.Characteristic;
import static de.selsavel.server.assetmanagement.EntityType.FixedEntityType.Machine;
import static de.selsavel.server.assetmanagement.EntityType.FixedEntityType.MeasurementLocation;
import static org.assertj.core.api.Assertions.assertThat;

import de.selsavel.server.ServerTest;
import de.selsavel.server.assetmanagement.ProjectAssetTreeTransformer;
import de.selsavel.server.controller.ProjectController;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.DataAcquisitionAssetDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetToAssetConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.ChannelMetaAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.DataAcquisitionAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.services.AssetEntityLinkService;
import de.selsavel.server.data.services.AssetEntityTreeService;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.data.types.beans.AssetTreeBean;
import de.selsavel.server.data.types.beans.AssetTreeBeanProvider;
import de.selsavel.server.perspectives.uielements.widgets.filters.AssetConnectedFilter;
import de.selsavel.server.uielements.components.ChannelListComponent.ChannelTreeBean;
import de.selsavel.server.userinteraction.SimpleUserInteractionController;
import de.selsavel.type.PropertyValue;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import security.InMemoryActiveDirectory;
import security.Subjects;

/**
 * Linking a tool's channel to a measurement location and unlinking it, through the channel list
 * widget's drop and unlink handlers; the asset tree's filter then shows the linked location.
 */
@ServerTest
class ChannelLinkTest {

	@Autowired
	private ProjectController projectController;

	@Autowired
	private AssetEntityTreeService treeService;

	/**
	 * Created inside the test and closed after it, before the logout.
	 */
	private SimpleUserInteractionController uiController;

	@AfterEach
	void logout() {
		uiController.close();
		Subjects.getSubject().logout();
	}

	@Test
	void aChannelIsLinkedToALocationMovedToAnotherAndUnlinked() throws Exception {
		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		uiController = new SimpleUserInteractionController();
		uiController.init();
		uiController.selectProject(projectController.createProjectAndOwn("Channels " + System.nanoTime(), "").orElseThrow());
		CustomerProject project = uiController.getCurrentProject();
		ConfigurationSet configSet = project.getProjectConfiguration();
		AssetEntity root = treeService.getRootAssets(EntityId.of(configSet)).findFirst().orElseThrow();

		// a tool assigned as the permissions widget does it, with one channel and its characteristic
		String toolId = InMemoryActiveDirectory.addToolToProject("vlx" + System.nanoTime(), project);
		// The tool's acquisition asset is the one created by the directory assignment, found by
		// using the tool id as its URL.
		DataAcquisitionAssetEntity tool = DAOs.with(DataAcquisitionAssetDAO.class, project.getRealm(), dao -> dao.getByToolUrl(toolId))
				.orElseThrow();
		// The channel and characteristic URLs extend the tool id with /0 and /0/rms. The
		// characteristic gets its type added before it is persisted.
		ChannelMetaAssetEntity channel = new ChannelMetaAssetEntity(toolId + "/0", "Channel 1", tool, project.getRealm());
		AssetEntity rms = new AssetEntity(toolId + "/0/rms", "RMS", project.getRealm());
		rms.addTypes(Characteristic);
		AssetEntity pump;
		AssetEntity inlet;
		AssetEntity outlet;
		try (ConfigurationDAO dao = new ConfigurationDAO(project.getRealm())) {
			// Both entities are persisted and joined to the tree in one transaction: the channel
			// is part of the tool and the characteristic is part of the channel, in the project's
			// configuration set.
			dao.inTransaction(em -> {
				em.persist(channel);
				em.persist(rms);
				em.merge(new AssetToAssetConfigurationItem(channel, PropertyValue.PartOf, configSet, tool));
				em.merge(new AssetToAssetConfigurationItem(rms, PropertyValue.PartOf, configSet, channel));
			});
			ProjectAssetTreeTransformer transformer = new ProjectAssetTreeTransformer(dao);
			// The pump is added under the root, with inlet and outlet as its measurement
			// locations; these are the link targets below.
			pump = transformer.addNewChildAsset("Pump", root, Machine, configSet, null, Optional.empty());
			inlet = transformer.addNewChildAsset("Inlet", pump, MeasurementLocation, configSet, null, Optional.empty());
			outlet = transformer.addNewChildAsset("Outlet", pump, MeasurementLocation, configSet, null, Optional.empty());
		}

		ChannelListWidget channelList = new ChannelListWidget(null, uiController);
		// The widget is given the injected tree service before its channel data is read.
		channelList.setTreeService(treeService);
		// There is one bean per tool. The tool's first child is the channel, whose children are
		// its characteristics.
		List<ChannelTreeBean> tools = channelList.getChannelData();
		assertThat(tools).extracting(ChannelTreeBean::getAnyAsset).containsExactly(tool);
		ChannelTreeBean channelBean = tools.get(0).getChildren().get(0);
		assertThat(channelBean.getChannelMetaAssetEntity()).isEqualTo(channel);
		assertThat(channelBean.getChildren()).extracting(ChannelTreeBean::getAnyAsset).containsExactly(rms);

		// Nothing is linked to the inlet yet, so the drop links the channel to it.
		channelList.onDrop(channel, inlet);
		assertThat(locationOf(project, channel)).contains(inlet);
		// the filtered asset tree shows only the way to the linked location
		AssetConnectedFilter filter = new AssetConnectedFilter(new MonitoringAssetTreeWidget(null, uiController));
		List<AssetTreeBean> filtered = new AssetTreeBeanProvider(EntityId.of(configSet)).getRootBeans(filter).collect(Collectors.toList());
		// The root's first child is the pump, and after filtering its only child is the inlet; the
		// unlinked outlet is left out.
		assertThat(filtered.get(0).getChildren().get(0).getChildren()).extracting(AssetTreeBean::getAsset).containsExactly(inlet);

		// a drop on an occupied location is confirmed in RemoveLinkDialog, then relinked
		channelList.relink(channel, outlet);
		// relink moves the link, so the channel now belongs to the outlet and the inlet must have
		// no sources left.
		assertThat(locationOf(project, channel)).contains(outlet);
		try (ConfigurationDAO dao = new ConfigurationDAO(project.getRealm())) {
			assertThat(EntityServiceFactory.create(AssetEntityLinkService.class, dao).getSourcesForMeasurementLocation(project, inlet))
					.isEmpty();
		}

		// removeLink takes the channel's bean from the widget rather than the entity, and leaves
		// the channel with no location.
		channelList.removeLink(channelBean);
		assertThat(locationOf(project, channel)).isEmpty();

		// a second channel relinked to a location takes its place: a location has one channel
		ChannelMetaAssetEntity channel2 = new ChannelMetaAssetEntity(toolId + "/1", "Channel 2", tool, project.getRealm());
		AssetEntity rms2 = new AssetEntity(toolId + "/1/rms", "RMS", project.getRealm());
		rms2.addTypes(Characteristic);
		// The second channel and its characteristic are set up the same way, under /1.
		try (ConfigurationDAO dao = new ConfigurationDAO(project.getRealm())) {
			dao.inTransaction(em -> {
				em.persist(channel2);
				em.persist(rms2);
				em.merge(new AssetToAssetConfigurationItem(channel2, PropertyValue.PartOf, configSet, tool));
				em.merge(new AssetToAssetConfigurationItem(rms2, PropertyValue.PartOf, configSet, channel2));
			});
		}
		// Channel 1 is linked to the outlet again, so channel 2's relink targets an occupied
		// location.
		channelList.relink(channel, outlet);
		channelList.relink(channel2, outlet);
		// Once channel 2 takes the outlet, channel 1 has no location at all.
		assertThat(locationOf(project, channel)).isEmpty();
		assertThat(locationOf(project, channel2)).contains(outlet);
	}

	private Optional<AssetEntity> locationOf(CustomerProject project, AssetEntity channel) {
		// Opens a new DAO on each call, so each check reads the link as stored at that point. The
		// result is empty when the channel has no location.
		try (ConfigurationDAO dao = new ConfigurationDAO(project.getRealm())) {
			return EntityServiceFactory.create(AssetEntityLinkService.class, dao).getMeasurementLocationForSource(project, channel);
		}
	}
}
