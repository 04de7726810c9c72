/*
 * Serves KPI results for the asset currently selected in the user interaction controller, within
 * the current project. Each public entry point reads the current asset and returns an empty stream
 * when none is selected. Otherwise it runs its work inside DAOs.with, which supplies an
 * AttributeDAO for the current project's realm. The private helpers then look up the asset's KPI
 * configuration set and pair it with one or all of the asset's recordings, fetched through a
 * CustomerProjectDAO built on the attribute DAO's realm and entity manager. The controller's asset
 * and project are read on every call, so results follow whatever selection is active at that
 * moment.
 */
package de.selsavel.server.logic.kpi.view;

import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiEntity;
import de.selsavel.server.logic.kpi.AssetKpiConfigurationSet;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitoringKpiView extends BaseKpiView {

	private static final Logger logger = LoggerFactory.getLogger(MonitoringKpiView.class);

	public MonitoringKpiView(UserInteractionController uiController) {
		super(uiController);
	}

	@Override
	public Stream<KpiViewResult> streamLatestKpiValues() {
		// The asset is fetched again on the next line; the logged value and the value used come
		// from separate calls to the controller.
		logger.debug("streamLatestKpiValues: {}", uiController.getCurrentAsset());
		Optional<AssetEntity> optAsset = uiController.getCurrentAsset();
		return optAsset.map(asset -> DAOs.with(AttributeDAO.class, uiController.getCurrentProject().getRealm(),
				dao -> getResultStream(asset, dao))).orElse(Stream.empty());
	}
	
	@Override
	public Stream<KpiViewResult> streamKpiValues(RecordingMetaDataEntity rmde) {
		logger.debug("streamKpiValues: {}", uiController.getCurrentAsset());
		Optional<AssetEntity> optAsset = uiController.getCurrentAsset();
		return optAsset.map(asset -> DAOs.with(AttributeDAO.class, uiController.getCurrentProject().getRealm(),
				dao -> getResultStream(asset, dao, rmde))).orElse(Stream.empty());
	}

	
	@Override
	public Stream<Stream<KpiViewResult>> streamAllKpiValues() {
		logger.debug("streamAllKpiValues: {}", uiController.getCurrentAsset());
		Optional<AssetEntity> optAsset = uiController.getCurrentAsset();
		return optAsset.map(asset -> DAOs.with(AttributeDAO.class, uiController.getCurrentProject().getRealm(),
				dao -> getViewResultsAllStream(asset, dao, uiController.getCurrentProject()))).orElse(Stream.empty());
	}

	@Override
	public Stream<KpiViewResult> getKpiValueTrendAscending(KpiEntity kpi, OffsetDateTime toTime, int maxResult) {
		logger.debug("getKpiValueTrend: {}, {}", uiController.getCurrentAsset(), kpi);
		Objects.requireNonNull(kpi);
		Optional<AssetEntity> optAsset = uiController.getCurrentAsset();
		return optAsset
				.map(asset -> DAOs.with(AttributeDAO.class, uiController.getCurrentProject().getRealm(),
						dao -> getViewResultsTrendStream(asset, dao, uiController.getCurrentProject(), kpi.getKey())))
				.orElse(Stream.empty());
	}

	/**
	 * Needs both the asset's latest recording in the current project and its KPI configuration
	 * set; if either lookup comes back empty, the result is an empty stream rather than an error.
	 */
	private final Stream<KpiViewResult> getResultStream(AssetEntity asset, AttributeDAO dao) {
		Objects.requireNonNull(asset);
		Optional<RecordingMetaDataEntity> optLatestMeasurement = getLatestAssetRecording(dao, asset,
				uiController.getCurrentProject());
		Optional<AssetKpiConfigurationSet> optKpiBaseConfig = getAssetKpiBaseConfig(asset, dao);
		if (optLatestMeasurement.isPresent() && optKpiBaseConfig.isPresent()) {
			return getViewResults(optKpiBaseConfig.get(), optLatestMeasurement.get(), dao);
		} else {
			return Stream.empty();
		}
	}

	/**
	 * Creates a fresh CustomerProjectDAO on each call, built from the realm and getEm() of the
	 * given attribute DAO, so the query uses the same entity manager as the caller.
	 */
	public Optional<RecordingMetaDataEntity> getLatestAssetRecording(AttributeDAO dao, AssetEntity asset,
			CustomerProject project) {
		return new CustomerProjectDAO(dao.getRealm(), dao.getEm()).getLatestAssetRecording(asset, project);
	}

	public Stream<RecordingMetaDataEntity> getAssetRecordings(AttributeDAO dao, AssetEntity asset,
			CustomerProject project) {
		return new CustomerProjectDAO(dao.getRealm(), dao.getEm()).streamAssetRecordings(asset, project);
	}
	
	/**
	 * Unlike the other overload, the caller chooses the recording, so only the KPI configuration
	 * set is looked up; a null asset or recording throws NullPointerException.
	 */
	private final Stream<KpiViewResult> getResultStream(AssetEntity asset, AttributeDAO dao, RecordingMetaDataEntity rmde) {
		Objects.requireNonNull(asset);
		Objects.requireNonNull(rmde);
		Optional<AssetKpiConfigurationSet> optKpiBaseConfig = getAssetKpiBaseConfig(asset, dao);
		return optKpiBaseConfig.isPresent() ? getViewResults(optKpiBaseConfig.get(), rmde, dao)
				: Stream.empty();
	}


	/**
	 * Returns one inner stream per recording of the asset, in the order the recordings stream
	 * yields them; an asset without a configuration set gives an empty outer stream.
	 */
	private Stream<Stream<KpiViewResult>> getViewResultsAllStream(AssetEntity asset, AttributeDAO dao,
			CustomerProject project) {
		Objects.requireNonNull(asset);
		Objects.requireNonNull(project);
		Optional<AssetKpiConfigurationSet> optKpiBaseConfig = getAssetKpiBaseConfig(asset, dao);
		if (!optKpiBaseConfig.isPresent()) {
			return Stream.empty();
		}
		AssetKpiConfigurationSet kpiBaseConfig = optKpiBaseConfig.get();

		List<Stream<KpiViewResult>> resultList = new ArrayList<>();
		// forEach is terminal, so the recordings stream is walked in full and every per-recording
		// stream is built before this method returns; only the outer list is streamed afterwards.
		Stream<RecordingMetaDataEntity> assetRecordings = getAssetRecordings(dao, asset, project);
		assetRecordings.forEach(rmde -> resultList.add(getViewResults(kpiBaseConfig, rmde, dao)));
		return resultList.stream();
	}

	@Deprecated(forRemoval = true)
	private Stream<KpiViewResult> getViewResultsTrendStream(AssetEntity asset, AttributeDAO dao,
			CustomerProject project, String kpi) {
		throw new UnsupportedOperationException();
	}

	@Deprecated(forRemoval = true)
	private Stream<KpiViewResult> getViewResults(AssetKpiConfigurationSet kpiBaseConfig,
			RecordingMetaDataEntity measurement, AbstractRealmDAO<?> dao) {
		throw new UnsupportedOperationException();
	}
}
