/*
 * Reads and writes the per-asset attribute that holds the key of the KPI currently displayed,
 * within the project's realm. Writing also notifies the controller's listeners. Reading comes in
 * two forms: one returns the raw key for a given asset and project, the other resolves the current
 * asset's key to a KpiEntity.
 */
package de.selsavel.server.data.format;

import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.kpi.KpiDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiEntity;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CurrentlyDisplayedKpiHelper {

	private CurrentlyDisplayedKpiHelper() {
	}

	private static final Logger logger = LoggerFactory.getLogger(CurrentlyDisplayedKpiHelper.class);

	public static void setCurrentlyDisplayedKpi(UserInteractionController controller, CustomerProject project,
			AssetEntity asset, String refVar) {
		Objects.requireNonNull(project);
		Objects.requireNonNull(asset);
		Objects.requireNonNull(refVar);
		// The DAO is opened per call and closed by try-with-resources. Listeners are notified only
		// after the write call returns, so if the write throws, no notification is sent.
		try (AttributeDAO dao = new AttributeDAO(project.getRealm())) {
			dao.inTransaction(em -> dao.setAttributeValue(asset, project.getProjectConfiguration(),
					Attributes.CoreAttribute.CurrentlyDisplayedKpi, refVar));
			logger.info("set currentlyDisplayedKpi for asset {} to: {}", asset.getDefaultName(), refVar);
			controller.notifyListeners(UserInteractionController.InteractionControlMessage.CurrentlyDisplayedKpiChanged);
		}
	}

	public static Optional<String> getCurrentlyDisplayedKpi(AssetEntity asset, CustomerProject project) {
		// A null asset yields an empty result, but project must be non-null.
		if (asset == null)
			return Optional.empty();
		try (AttributeDAO dao = new AttributeDAO(project.getRealm())) {

			return dao.getAttributeValue(asset, project.getProjectConfiguration(),
					Attributes.CoreAttribute.CurrentlyDisplayedKpi, String.class);
		}
	}

	public static Optional<KpiEntity> getCurrentlyDisplayedKpi(UserInteractionController uiController) {
		CustomerProject currentProject = uiController.getCurrentProject();
		try (var aDao = uiController.getProjectDao(AttributeDAO.class)) {
			// No current asset, no stored key, or no KPI for that key each end in an empty
			// Optional, because map() yields empty when its function returns null.
			return uiController.getCurrentAsset()
					.map(asset -> aDao
							.getAttributeValue(asset, currentProject.getProjectConfiguration(),
									Attributes.CoreAttribute.CurrentlyDisplayedKpi, String.class)
							.orElse(null))
					.map(kpiKey -> aDao.as(KpiDAO.class).getKpiOptional(currentProject, kpiKey).orElse(null));
		}

	}

}
