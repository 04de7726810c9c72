package de.selsavel.server.data.services;

import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.kpi.KpiDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetToAssetConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.ChannelMetaAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.DataAcquisitionAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.KpiRangeEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiRangesEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;
import de.selsavel.server.importer.converter.VlEntityConverter;
import de.selsavel.server.importer.converter.dto.VlConfig;
import de.selsavel.server.logic.assetEvaluation.SingleValueKPILimitHelper;
import de.selsavel.server.tools.ToolAttribute;
import de.selsavel.type.PropertyUnit;
import de.selsavel.type.PropertyValue;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies a VLX device configuration to a project: keeps the tool's channel and characteristic
 * assets, their KPIs and KPI assignments in step with the configuration, archives characteristic
 * data at measurement locations, and stores the configuration as tool attributes.
 * <p>
 * Assets are found by the URLs of {@link VlEntityConverter}: channel {@code i} of the configuration
 * is the channel asset {@code <toolId>/channel/i} (part of the tool asset), its entry {@code j} the
 * characteristic asset below it (part of the channel). An entry with a characteristic name feeds the
 * KPI of its {@link VlEntityConverter#getKpiKey KPI key}; the characteristic's current KPI
 * assignment carries the entry's limits as ranges.
 * <p>
 * The work runs in a transaction of the given DAO, joining one the caller already holds.
 */
public class VlConfigVersionService extends AbstractEntityService {

	private static final Logger logger = LoggerFactory.getLogger(VlConfigVersionService.class);

	/**
	 * What happens to the characteristic at one (channel index, entry index) position of the old
	 * configuration when the new one is applied.
	 */
	public enum Operation {
		/**
		 * Only the new configuration has the entry: its characteristic is created.
		 */
		ADD,
		/**
		 * The old characteristic is removed with its KPI assignments and values; an entry of the new
		 * configuration at the same position starts afresh.
		 */
		DELETE,
		/**
		 * The characteristic keeps its data and continues with the new entry; a changed KPI or
		 * changed limits start a new assignment or ranges version.
		 */
		MERGE,
		/**
		 * The old characteristic's data moves to an archive asset at the measurement location its
		 * channel is linked to; an entry of the new configuration continues on the characteristic
		 * with a new assignment, otherwise the characteristic is removed.
		 */
		ARCHIVE
	}

	protected VlConfigVersionService(AbstractRealmDAO<?> realmDAO) {
		super(realmDAO);
	}

	/**
	 * Brings the tool's assets from the old configuration to the new one. Positions are paired by
	 * index. A position without an operation gets MERGE when both configurations have the entry,
	 * ADD when only the new one has it, and is left alone when only the old one has it. Channel
	 * assets beyond the new configuration's channels are removed from the project afterwards.
	 *
	 * @param toolAsset  the tool's data acquisition asset
	 * @param operations operation per (channel index, entry index) of the old configuration
	 * @param oldConfig  the configuration applied so far, null when there is none
	 * @param newConfig  the configuration to apply
	 * @param project    the project whose configuration set holds the assets
	 */
	public void updateConfig(final DataAcquisitionAssetEntity toolAsset,
			final Map<Pair<Integer, Integer>, Operation> operations,
			final VlConfig oldConfig,
			final VlConfig newConfig,
			final CustomerProject project) {
		Objects.requireNonNull(toolAsset);
		Objects.requireNonNull(operations);
		Objects.requireNonNull(newConfig);
		Objects.requireNonNull(project);

		final String toolId = toolAsset.getTool().getToolId();
		// URLs for every position are computed with this converter built from the new
		// configuration, including positions that only the old configuration has.
		final VlEntityConverter converter = new VlEntityConverter(newConfig);
		// A null old configuration counts as zero channels, so every entry of the new
		// configuration defaults to ADD.
		final int oldChannels = oldConfig != null ? oldConfig.getChannels().size() : 0;
		final int newChannels = newConfig.getChannels().size();
		logger.info("{} applying configuration version {} ({} -> {} channels)", toolId,
				newConfig.getVersionString(), oldChannels, newChannels);

		realmDAO.inTransaction(em -> {
			// Every channel of the new configuration exists before any entry is applied. Entries
			// hang their characteristics below these channels.
			final Map<Integer, ChannelMetaAssetEntity> channelAssets = new HashMap<>();
			for (int channelIndex = 0; channelIndex < newChannels; channelIndex++) {
				channelAssets.put(channelIndex, ensureChannel(em, toolAsset, channelIndex, converter, project));
			}

			// Example: old 3 channels and new 2 gives indexes 0 to 2. Channel 2 then has old
			// entries only, and channelAssets has no value for it. That null is harmless, because
			// the channel is used only when hasNew is true, which needs the channel in the new
			// configuration.
			for (int channelIndex = 0; channelIndex < Math.max(oldChannels, newChannels); channelIndex++) {
				final int oldEntries = entryCount(oldConfig, channelIndex);
				final int newEntries = entryCount(newConfig, channelIndex);
				for (int entryIndex = 0; entryIndex < Math.max(oldEntries, newEntries); entryIndex++) {
					final boolean hasOld = entryIndex < oldEntries;
					final boolean hasNew = entryIndex < newEntries;
					// Keys match by value, so Pair.of(0, 1) finds an entry put as Pair.of(0, 1)
					// elsewhere.
					Operation operation = operations.get(Pair.of(channelIndex, entryIndex));
					if (operation == null) {
						// With no operation, an old-only position keeps its characteristic and
						// assignments. This holds even when its channel is removed below.
						if (!hasNew) {
							logger.warn("{} no operation for channel {} characteristic {}, left unchanged", toolId,
									channelIndex, entryIndex);
							continue;
						}
						operation = hasOld ? Operation.MERGE : Operation.ADD;
					}
					applyOperation(em, operation, toolId, channelIndex, entryIndex, hasOld, hasNew,
							channelAssets.get(channelIndex), converter, project);
				}
			}

			// Channels the new configuration no longer has leave the project.
			final ConfigurationDAO cDao = realmDAO.as(ConfigurationDAO.class);
			// This runs after the entry loop, so operations on these channels' characteristics
			// happen while the channel is still in the project. It does nothing when the new
			// configuration has at least as many channels.
			for (int channelIndex = newChannels; channelIndex < oldChannels; channelIndex++) {
				cDao.getAsset(VlEntityConverter.getChannelAssetUrl(toolId, channelIndex))
						.ifPresent(channel -> {
							logger.info("{} removing channel {} from project", toolId, channel.getUrl());
							cDao.removeAsset(channel, project);
						});
			}
		});
	}

	/**
	 * Stores the configuration JSON and its version on the tool asset in the project's configuration
	 * set; a null version removes the stored one.
	 */
	public void updateConfigAttributes(final DataAcquisitionAssetEntity toolAsset,
			final String configJson,
			final String configVersion,
			final CustomerProject project) {
		Objects.requireNonNull(toolAsset);
		Objects.requireNonNull(configJson);
		Objects.requireNonNull(project);
		final AttributeDAO aDao = realmDAO.as(AttributeDAO.class);
		final ConfigurationSet configSet = project.getProjectConfiguration();
		// The JSON and the version are written in one transaction, so they change together.
		aDao.inTransaction(em -> {
			aDao.setAttributeValue(toolAsset, configSet, ToolAttribute.JSON_CONFIGURATION, configJson);
			if (configVersion != null) {
				aDao.setAttributeValue(toolAsset, configSet, ToolAttribute.CONFIGURATION_VERSION, configVersion);
			} else {
				aDao.removeAttributeValues(toolAsset, configSet, ToolAttribute.CONFIGURATION_VERSION);
			}
		});
	}

	/**
	 * The characteristic asset at the given position of the converter's configuration; empty when
	 * no asset has its URL.
	 */
	public Optional<AssetEntity> getCharacteristicByConfig(final String toolId,
			final int channelIndex,
			final int characteristicIndex,
			final VlEntityConverter configConverter) {
		Objects.requireNonNull(toolId);
		Objects.requireNonNull(configConverter);
		// Uses the service's shared DAO, which stays open.
		return realmDAO.as(ConfigurationDAO.class)
				.getAsset(configConverter.getCharacteristicAssetUrl(toolId, channelIndex, characteristicIndex));
	}

	/**
	 * Archives the data of every characteristic of the channel at the measurement location the
	 * channel is linked to, so the data stays with the location when the channel is unlinked. Each
	 * characteristic continues with a copy of its latest assignment starting now. Nothing happens
	 * when the channel is not linked.
	 */
	public void archiveChannel(final ChannelMetaAssetEntity channel, final CustomerProject project) {
		Objects.requireNonNull(channel);
		Objects.requireNonNull(project);
		final AssetEntityLinkService linkService = EntityServiceFactory.create(AssetEntityLinkService.class, realmDAO);
		final Optional<AssetEntity> optMloc = linkService.getMeasurementLocationForSource(project, channel);
		// Returns before any transaction is opened.
		if (optMloc.isEmpty()) {
			logger.info("{} is not linked to a measurement location, nothing to archive", channel);
			return;
		}
		// true lets each characteristic continue with a copy of its assignment. The ARCHIVE
		// operation passes false and leaves the new assignment to applyNewEntry.
		realmDAO.inTransaction(em -> characteristicsOf(channel, project)
				.forEach(characteristic -> archiveCharacteristic(em, characteristic, optMloc.get(), project, true)));
	}

	private void applyOperation(SelsavelEntityManager em, Operation operation, String toolId, int channelIndex,
			int entryIndex, boolean hasOld, boolean hasNew, ChannelMetaAssetEntity channel, VlEntityConverter converter,
			CustomerProject project) {
		final ConfigurationDAO cDao = realmDAO.as(ConfigurationDAO.class);
		// Looked up once by URL. DELETE and ARCHIVE act on this instance.
		final Optional<AssetEntity> optCharacteristic = cDao
				.getAsset(converter.getCharacteristicAssetUrl(toolId, channelIndex, entryIndex));
		logger.debug("{} channel {} characteristic {}: {}", toolId, channelIndex, entryIndex, operation);

		switch (operation) {
		case ARCHIVE:
			// When the old characteristic does not exist, ARCHIVE only applies the new entry, if
			// there is one.
			if (hasOld && optCharacteristic.isPresent()) {
				final CharacteristicsService characteristicsService = EntityServiceFactory
						.create(CharacteristicsService.class, realmDAO);
				final Optional<AssetEntity> optMloc = characteristicsService
						.getParentMeasurementLocation(project, optCharacteristic.get());
				if (optMloc.isEmpty()) {
					// Without a location the data has nowhere to go; it stays on the characteristic.
					logger.warn("{} channel {} characteristic {} has no measurement location, kept instead of archived",
							toolId, channelIndex, entryIndex);
					if (hasNew) {
						applyNewEntry(em, toolId, channelIndex, entryIndex, channel, converter, project);
					}
					// Returns here so applyNewEntry does not run a second time below.
					return;
				}
				// With false, the characteristic has no assignment left after the move.
				// applyNewEntry then starts a fresh one from the new entry.
				archiveCharacteristic(em, optCharacteristic.get(), optMloc.get(), project, false);
				if (!hasNew) {
					cDao.removeAsset(optCharacteristic.get(), project);
				}
			}
			if (hasNew) {
				applyNewEntry(em, toolId, channelIndex, entryIndex, channel, converter, project);
			}
			break;
		case DELETE:
			// The asset row survives deleteCharacteristic, so applyNewEntry reuses it through the
			// same URL.
			optCharacteristic.ifPresent(characteristic -> deleteCharacteristic(characteristic, project));
			if (hasNew) {
				applyNewEntry(em, toolId, channelIndex, entryIndex, channel, converter, project);
			}
			break;
		case ADD:
		case MERGE:
		// ADD and MERGE differ only in intent. If an asset already has the URL, ADD reuses it just
		// as MERGE does.
		default:
			if (hasNew) {
				applyNewEntry(em, toolId, channelIndex, entryIndex, channel, converter, project);
			} else {
				logger.warn("{} {} without a new entry at channel {} characteristic {}, left unchanged", toolId,
						operation, channelIndex, entryIndex);
			}
			break;
		}
	}

	/**
	 * Creates or updates the channel asset of the given index under the tool.
	 */
	private ChannelMetaAssetEntity ensureChannel(SelsavelEntityManager em, DataAcquisitionAssetEntity toolAsset,
			int channelIndex, VlEntityConverter converter, CustomerProject project) {
		final ConfigurationDAO cDao = realmDAO.as(ConfigurationDAO.class);
		final String url = VlEntityConverter.getChannelAssetUrl(toolAsset.getTool().getToolId(), channelIndex);
		final String name = converter.getChannelName(channelIndex);
		final Optional<AssetEntity> optAsset = cDao.getAsset(url);
		final ChannelMetaAssetEntity channel;
		if (optAsset.isPresent()) {
			// Propagates out of updateConfig before any entry of any channel is applied, because
			// all channels are ensured first.
			if (!(optAsset.get() instanceof ChannelMetaAssetEntity)) {
				throw new IllegalStateException("asset " + url + " exists but is no channel");
			}
			channel = (ChannelMetaAssetEntity) optAsset.get();
			channel.setDefaultName(name);
		} else {
			channel = new ChannelMetaAssetEntity(url, name, toolAsset, realmDAO.getRealm());
			em.persist(channel);
		}
		// Types are only ever added, never removed.
		if (!channel.isA(EntityType.FixedEntityType.MeasurementChannel)) {
			channel.addTypes(EntityType.FixedEntityType.MeasurementChannel);
		}
		ensurePartOf(em, channel, toolAsset, project.getProjectConfiguration());

		final AttributeDAO aDao = realmDAO.as(AttributeDAO.class);
		final Optional<Long> optIndex = aDao.getAttributeValue(channel, project.getProjectConfiguration(),
				Attributes.CoreAttribute.ToolChannelIndex, Long.class);
		// Written only when missing or different. Example: a stored 2 for channel 2 causes no
		// write.
		if (optIndex.isEmpty() || optIndex.get() != channelIndex) {
			aDao.setAttributeValue(channel, project.getProjectConfiguration(), Attributes.CoreAttribute.ToolChannelIndex,
					(long) channelIndex);
		}
		return channel;
	}

	/**
	 * Creates or renames the characteristic of a new entry and makes its current KPI assignment match
	 * the entry's KPI and limits. Entries without KPI key get a characteristic without assignment.
	 */
	private void applyNewEntry(SelsavelEntityManager em, String toolId, int channelIndex, int entryIndex,
			ChannelMetaAssetEntity channel, VlEntityConverter converter, CustomerProject project) {
		final ConfigurationDAO cDao = realmDAO.as(ConfigurationDAO.class);
		final KpiDAO kpiDao = realmDAO.as(KpiDAO.class);
		final ConfigurationSet configSet = project.getProjectConfiguration();
		final String url = converter.getCharacteristicAssetUrl(toolId, channelIndex, entryIndex);
		final String name = converter.getCharacteristicName(channelIndex, entryIndex);

		final AssetEntity characteristic = cDao.getAsset(url).orElseGet(() -> {
			final AssetEntity asset = new AssetEntity(url, name, realmDAO.getRealm());
			asset.addTypes(EntityType.FixedEntityType.Characteristic);
			em.persist(asset);
			return asset;
		});
		characteristic.setDefaultName(name);
		if (!characteristic.isA(EntityType.FixedEntityType.Characteristic)) {
			characteristic.addTypes(EntityType.FixedEntityType.Characteristic);
		}
		ensurePartOf(em, characteristic, channel, configSet);

		// With no key, an assignment left from an earlier configuration stays untouched.
		final Optional<String> optKey = converter.getKpiKey(toolId, channelIndex, entryIndex);
		if (optKey.isEmpty()) {
			logger.info("{} channel {} characteristic {} names no characteristic value, no KPI assigned", toolId,
					channelIndex, entryIndex);
			return;
		}
		final String kpiKey = optKey.get();
		// KPIs are shared per project and key. The unit is set only when the KPI is created, so a
		// later change of unit in the configuration does not reach an existing KPI.
		final KpiEntity kpi = kpiDao.getKpiOptional(project, kpiKey).orElseGet(() -> {
			final KpiEntity newKpi = new KpiEntity(project, kpiKey,
					converter.getUnit(channelIndex, entryIndex).orElse(PropertyUnit.None));
			em.persist(newKpi);
			return newKpi;
		});
		// Characteristics that share a key all rename the same KPI, and the last one applied wins.
		kpi.setName(name);

		final KpiRangesEntity ranges = converter.createKpiRangesEntity(toolId, channelIndex, entryIndex, project);
		ranges.getRanges().forEach(range -> range.setAsset(characteristic));

		// Newest first from the DAO, so this is the current assignment.
		final Optional<KpiToAssetAssignmentEntity> optCurrent = kpiDao.getKpiAssignments(configSet, characteristic)
				.findFirst();
		// A missing assignment or a changed KPI key starts a new assignment at the ranges' start
		// date. The old assignment remains as an older version.
		if (optCurrent.isEmpty() || !kpiKey.equals(optCurrent.get().getKpi().getKey())) {
			final KpiToAssetAssignmentEntity assignment = new KpiToAssetAssignmentEntity(configSet, kpi, characteristic,
					ranges.getVersionStartDate());
			assignment.addRangesVersion(ranges);
			em.merge(assignment);
		} else if (!sameLimits(optCurrent.get().getLatestRanges(), ranges)) {
			// Merged first so that the new ranges version is added to the managed instance.
			final KpiToAssetAssignmentEntity current = em.merge(optCurrent.get());
			current.addRangesVersion(ranges);
		}
	}

	/**
	 * Moves all KPI assignments of the characteristic, and with them their values, to a new archive
	 * asset linked to the measurement location; optionally the characteristic continues with a copy
	 * of its latest assignment starting now.
	 */
	private void archiveCharacteristic(SelsavelEntityManager em, AssetEntity characteristic, AssetEntity mloc,
			CustomerProject project, boolean continueAssignment) {
		final ConfigurationSet configSet = project.getProjectConfiguration();
		final List<KpiToAssetAssignmentEntity> assignments = realmDAO.as(KpiDAO.class)
				.getKpiAssignments(configSet, characteristic).collect(Collectors.toList());
		if (assignments.isEmpty()) {
			return;
		}
		// One timestamp serves as both the copy's start and the archive URL's suffix.
		final OffsetDateTime now = OffsetDateTime.now();
		// The copy is made before the move, so it keeps the characteristic as its asset.
		final KpiToAssetAssignmentEntity continued = continueAssignment
				? new KpiToAssetAssignmentEntity(assignments.get(0), now)
				: null;

		// Example: characteristic URL "t/c" at epoch millisecond 1234 gives "t/c/archive/1234".
		final AssetEntity archive = new AssetEntity(
				String.format("%s/archive/%d", characteristic.getUrl(), now.toInstant().toEpochMilli()),
				characteristic.getDefaultName(), realmDAO.getRealm());
		archive.addTypes(EntityType.FixedEntityType.Characteristic);
		em.persist(archive);
		// Each assignment is merged so the asset change lands on a managed instance.
		assignments.forEach(assignment -> em.merge(assignment).setAsset(archive));
		// Linked as ArchivedAt, so getAllAvailableVersionsForSubtree includes the archive only
		// when archived is true.
		em.merge(new AssetToAssetConfigurationItem(archive, PropertyValue.ArchivedAt, configSet, mloc));
		logger.info("archived {} assignment(s) of {} as {} at {}", assignments.size(), characteristic.getUrl(),
				archive.getUrl(), mloc);

		if (continued != null) {
			continued.setAsset(characteristic);
			em.merge(continued);
		}
	}

	/**
	 * Removes the characteristic's KPI assignments with their values and its configuration items;
	 * the asset row itself stays, so a later entry at the same position can reuse it.
	 */
	private void deleteCharacteristic(AssetEntity characteristic, CustomerProject project) {
		final ConfigurationSet configSet = project.getProjectConfiguration();
		final KpiToAssetAssignmentService assignmentService = EntityServiceFactory
				.create(KpiToAssetAssignmentService.class, realmDAO);
		// Collected first so no query stream is still open while rows are being removed.
		realmDAO.as(KpiDAO.class).getKpiAssignments(configSet, characteristic).collect(Collectors.toList())
				.forEach(assignment -> assignmentService.deleteAssignment(assignment, configSet));
		realmDAO.as(ConfigurationDAO.class).removeAsset(characteristic, project);
		logger.info("deleted characteristic {}", characteristic.getUrl());
	}

	private List<AssetEntity> characteristicsOf(ChannelMetaAssetEntity channel, CustomerProject project) {
		// Archive assets are linked ArchivedAt, not PartOf, so they are never returned here even
		// though they are typed Characteristic.
		return realmDAO.as(ConfigurationDAO.class)
				.getAssetToAssetItems(project.getProjectConfiguration(), ConfigurationDAO.AssetQueryWrapper.any(),
						PropertyValue.PartOf, ConfigurationDAO.AssetQueryWrapper.require(channel))
				.map(AssetToAssetConfigurationItem::getSubjectAsset)
				.filter(asset -> asset.isA(EntityType.FixedEntityType.Characteristic))
				.collect(Collectors.toList());
	}

	private void ensurePartOf(SelsavelEntityManager em, AssetEntity child, AssetEntity parent,
			ConfigurationSet configSet) {
		// The check makes repeated runs add no duplicate PartOf item.
		final boolean linked = realmDAO.as(ConfigurationDAO.class)
				.getAssetToAssetItems(configSet, ConfigurationDAO.AssetQueryWrapper.require(child), PropertyValue.PartOf,
						ConfigurationDAO.AssetQueryWrapper.require(parent))
				.findAny().isPresent();
		if (!linked) {
			em.merge(new AssetToAssetConfigurationItem(child, PropertyValue.PartOf, configSet, parent));
		}
	}

	private static boolean sameLimits(Optional<KpiRangesEntity> optLatest, KpiRangesEntity ranges) {
		// With no earlier ranges, the limits count as changed and a ranges version is added.
		if (optLatest.isEmpty()) {
			return false;
		}
		final SingleValueKPILimitHelper.SingleValueKPILimits latest = SingleValueKPILimitHelper
				.getSingleValueLimits(optLatest.get());
		final SingleValueKPILimitHelper.SingleValueKPILimits wanted = SingleValueKPILimitHelper
				.getSingleValueLimits(ranges);
		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. Example: warn
		// 5 against 5 with error 10 against 12 gives false.
		return Double.compare(latest.getWarn(), wanted.getWarn()) == 0
				&& Double.compare(latest.getError(), wanted.getError()) == 0;
	}

	private static int entryCount(VlConfig config, int channelIndex) {
		// Example: with 2 channels, index 2 gives 0. A null configuration also gives 0.
		if (config == null || channelIndex >= config.getChannels().size()) {
			return 0;
		}
		return config.getChannels().get(channelIndex).getDsp().getMonitoringEntries().size();
	}
}
