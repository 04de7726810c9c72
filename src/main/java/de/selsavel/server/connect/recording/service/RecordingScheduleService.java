/*
 * Schedules, updates, deletes and looks up recording configurations for assets, translating
 * between the DTO and the persisted entity. Writes pass a DTO through convertRecordingDTOtoEntity,
 * which resolves the asset and, for a DTO with an id, loads the stored entity to overwrite; the
 * saved entity is then mapped back for the caller. Reads fetch entities by asset id and map each
 * one. getNextRecordingTime computes when a configuration fires next, stepping a cyclic start time
 * forward until it passes the present.
 */
package de.selsavel.server.connect.recording.service;

import de.selsavel.server.connect.recording.RecordingWithDurationConfigurationRepository;
import de.selsavel.server.connect.recording.dto.RecordingConfigurationDTO;
import de.selsavel.server.connect.recording.entity.RecordingWithDurationEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.repositories.AssetRepository;
import de.selsavel.server.types.EventCycleUnit;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RecordingScheduleService {

	private RecordingWithDurationConfigurationRepository recordingConfigurations;

	private AssetRepository assets;

	@Autowired
	public RecordingScheduleService(RecordingWithDurationConfigurationRepository recordingConfigurations,
			AssetRepository assets) {
		this.recordingConfigurations = recordingConfigurations;
		this.assets = assets;
	}

	/**
	 * A DTO carrying an id overwrites that stored entity instead of creating a new one; the
	 * returned DTO holds the id assigned by save.
	 */
	public RecordingConfigurationDTO scheduleNewRecording(RecordingConfigurationDTO recordingConfiguration) {
		return convertRecordingConfigurationEntityToDTO(
				recordingConfigurations.save(convertRecordingDTOtoEntity(recordingConfiguration)));
	}

	public void removeRecordingConfiguration(Long recordingConfigurationId) {
		recordingConfigurations.deleteById(recordingConfigurationId);
	}

	/**
	 * Throws IllegalArgumentException for an id absent from the repository. Unlike scheduling, it
	 * refreshes the last update time and returns nothing.
	 */
	public void updateRecording(RecordingConfigurationDTO recordingConfiguration) {
		Objects.requireNonNull(recordingConfiguration.getId());
		if (recordingConfigurations.existsById(recordingConfiguration.getId())) {
			RecordingWithDurationEntity entity = convertRecordingDTOtoEntity(recordingConfiguration);
			entity.setLastUpdate(OffsetDateTime.now(ZoneOffset.UTC));
			recordingConfigurations.save(entity);
		} else {
			throw new IllegalArgumentException("Tried to update a non existing recording configuration");
		}
	}

	/**
	 * Loads and converts every configuration of the asset just to test that the list is not empty.
	 */
	public boolean hasRecordingConfiguration(Long recordingAssetId) {
		return !getRecordingConfiguration(recordingAssetId).isEmpty();
	}

	/**
	 * Empty only for a one-time configuration whose start has passed; a cyclic one always yields a
	 * future step.
	 */
	public Optional<OffsetDateTime> getNextRecordingTime(RecordingConfigurationDTO recordingConfiguration) {
		if (recordingConfiguration.isCycleActive()) {
			return Optional.of(getNextCycleStep(recordingConfiguration.getStartTime(),
					recordingConfiguration.getCycleDurationUnit(), recordingConfiguration.getCycleDuration()));
		} else {
			// a one-time recording is only pending while its start time lies in the future
			if (recordingConfiguration.getStartTime().isAfter(OffsetDateTime.now())) {
				return Optional.of(recordingConfiguration.getStartTime());
			} else {
				return Optional.empty();
			}
		}
	}

	/**
	 * Adds cycleValue units to the start until it lies strictly after the current UTC instant, so
	 * a start equal to now still advances. For example, start 10:00, HOUR with value 2 and now
	 * 13:30 gives 12:00, then 14:00, which is returned. A start already in the future is returned
	 * unchanged.
	 */
	protected OffsetDateTime getNextCycleStep(OffsetDateTime startTime, EventCycleUnit cycleUnit, int cycleValue) {
		while (OffsetDateTime.now(ZoneOffset.UTC).until(startTime, ChronoUnit.NANOS) <= 0) {
			switch (cycleUnit) {
			case SECOND:
				startTime = startTime.plusSeconds(cycleValue);
				break;
			case MINUTE:
				startTime = startTime.plusMinutes(cycleValue);
				break;
			case HOUR:
				startTime = startTime.plusHours(cycleValue);
				break;
			case DAY:
				startTime = startTime.plusDays(cycleValue);
				break;
			case WEEK:
				startTime = startTime.plusWeeks(cycleValue);
				break;
			case MONTH:
				startTime = startTime.plusMonths(cycleValue);
				break;
			case YEAR:
				startTime = startTime.plusYears(cycleValue);
				break;
			default:
				break;
			}
		}
		return startTime;
	}

	public List<RecordingConfigurationDTO> getRecordingConfiguration(Long assetId) {
		return recordingConfigurations.findAllByRecordingAssetId(assetId).stream()
				.map(this::convertRecordingConfigurationEntityToDTO).collect(Collectors.toList());
	}

	/**
	 * An inactive entity maps through the short DTO constructor, so its stored cycle unit and
	 * value are replaced by SECOND and 0. The id is copied last because neither constructor takes
	 * it.
	 */
	protected RecordingConfigurationDTO convertRecordingConfigurationEntityToDTO(
			RecordingWithDurationEntity durationEntity) {
		RecordingConfigurationDTO recordingConfiguration = null;
		if (durationEntity.isCycleActive()) {
			recordingConfiguration = new RecordingConfigurationDTO(durationEntity.getRecordingAsset().getId(),
					durationEntity.getRecordingDuration(), durationEntity.getStartTime(), durationEntity.getCycleUnit(),
					durationEntity.getCycleValue(), true);
		} else {
			recordingConfiguration = new RecordingConfigurationDTO(durationEntity.getRecordingAsset().getId(),
					durationEntity.getRecordingDuration(), durationEntity.getStartTime());
		}

		recordingConfiguration.setId(durationEntity.getId());
		return recordingConfiguration;
	}

	/**
	 * Throws NoSuchElementException if the asset, the recording duration or the entity for a given
	 * id is missing.
	 */
	protected RecordingWithDurationEntity convertRecordingDTOtoEntity(RecordingConfigurationDTO recordingDTO) {
		AssetEntity recordingAsset = assets.findById(recordingDTO.getRecordingAssetId()).orElseThrow();
		Duration recordingDuration = recordingDTO.getRecordingDuration().orElseThrow();
		RecordingWithDurationEntity entity = null;

		// An existing entity is updated in place; a new one starts as a one-time recording and
		// gets its cycle below.
		if (recordingDTO.getId() != null) {
			entity = recordingConfigurations.findById(recordingDTO.getId()).orElseThrow();
			entity.setRecordingAsset(recordingAsset);
			entity.setStartTime(recordingDTO.getStartTime());
			entity.setRecordingDuration(recordingDuration);
		} else {
			entity = new RecordingWithDurationEntity(recordingAsset, recordingDuration, recordingDTO.getStartTime());
		}
		// An active cycle must be at least 1, as in the cyclic entity constructor.
		if (recordingDTO.isCycleActive() && recordingDTO.getCycleDuration() < 1) {
			throw new IllegalArgumentException("Cycle value must be at least 1");
		}
		// The cycle unit and value are stored even when the cycle is inactive.
		entity.setCycle(recordingDTO.getCycleDuration(), recordingDTO.getCycleDurationUnit());
		entity.setCycleActive(recordingDTO.isCycleActive());

		return entity;
	}

}
