/*
 * Imports a WAV upload from a measuring tool as raw channel data attached to recordings.
 * storeRawData looks up the tool's user, realm and current project, then parses and checks the
 * JSON metadata. It maps the requested channel indices to channel assets, then to measurement
 * locations grouped by the diagnosis object that contains them. WAV channels are matched in order
 * to those locations, so each diagnosis object gets one recording with a signal entry per location
 * and optional linear scaling. Recordings are saved and each channel's samples appended; failures
 * are collected and the first is thrown, otherwise the reloaded recordings are announced as
 * events.
 */
package de.selsavel.utils.importer.ieperator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.rest.utils.converter.RawDataFormat;
import de.selsavel.server.communication.GlobalMessage;
import de.selsavel.server.data.UserSettingsService;
import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.dtos.AssetDTO;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.RawDataDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ChannelMetaAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.DataAcquisitionAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.SignalMetaDataEntity;
import de.selsavel.server.data.mass.jpa.repositories.ChannelMetaAssetRepository;
import de.selsavel.server.data.mass.jpa.repositories.DataAcquisitionAssetRepository;
import de.selsavel.server.data.mass.jpa.repositories.RecordingMetaDataRepository;
import de.selsavel.server.data.mass.jpa.repositories.UserRepository;
import de.selsavel.server.data.services.AssetEntityLinkService;
import de.selsavel.server.data.services.AssetEntityTreeService;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.data.types.FloatAdcCollection;
import de.selsavel.server.events.Events;
import de.selsavel.server.tools.Common;
import de.selsavel.type.LinearScalingParameters;
import de.selsavel.type.PropertyUnit;
import de.selsavel.type.PropertyValue;
import de.selsavel.utils.importer.ChannelRawDataImporter;
import de.selsavel.utils.importer.ieperator.dto.IeperatorRawDataMetaDataDTO;
import de.selsavel.utils.importer.ieperator.dto.ScalingType;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Plugin to import Ieperator raw data.
 */
@Component
public class IeperatorRawDataImporter implements ChannelRawDataImporter {

    /**
     * verifyMetaData rejects any signal type outside this list before anything is looked up or
     * read.
     */
    public static final List<PropertyValue> availableProperties = List.of(PropertyValue.VibrationRawVoltage, PropertyValue.VibrationAcceleration, PropertyValue.RotationFrequency);
    private static final Logger logger = LoggerFactory.getLogger(IeperatorRawDataImporter.class);

    private UserRepository users;
    private ChannelMetaAssetRepository channelMetas;
    private RecordingMetaDataRepository recordings;
    private DataAcquisitionAssetRepository toolAssets;
    private UserSettingsService userSettingsService;

    /**
     * Turns the metadata JSON into IeperatorRawDataMetaDataDTO; its modules are registered once in
     * the constructor.
     */
    private ObjectMapper jsonObjectMapper = new ObjectMapper();
    private final AssetEntityTreeService assetTreeService;

    /**
     * Creates the importer with its repositories and services.
     */
    @Autowired
    public IeperatorRawDataImporter(UserRepository users, ChannelMetaAssetRepository channelMetas, RecordingMetaDataRepository recordings,
                                    DataAcquisitionAssetRepository toolAssets, AssetEntityTreeService assetTreeService, UserSettingsService userSettingsService) {
        super();
        this.users = users;
        this.channelMetas = channelMetas;
        this.recordings = recordings;
        this.toolAssets = toolAssets;
        this.assetTreeService = assetTreeService;
        this.userSettingsService = userSettingsService;

        // Registers Jackson modules found on the classpath, so that types such as the
        // OffsetDateTime timestamp can be bound when a matching module is present.
        jsonObjectMapper.findAndRegisterModules();
    }

    @Override
    public int getImporterId() {
        return RawDataFormat.IEPERATOR_RAW_DATA_FORMAT.getId();
    }

    @Override
    public void storeRawData(InputStream channelData, JSONObject metaData, String toolId) throws Exception {
        // The tool id is the login of a user account; an unknown login stops the import before any
        // data is read.
        SelsavelUser toolUser = users.findByLogin(toolId).orElseThrow(() ->
                new IllegalStateException("Could not found tool with id " + toolId)
        );

        CustomerManager realm = toolUser.getDefaultCustomerManager();
        // The project comes from the tool user's settings; without one there is no configuration
        // to resolve channels against.
        CustomerProject project = userSettingsService.getCurrentProject(toolUser.getUserSettings());
        if (project == null) {
            throw new IllegalStateException("Tool is not assigned to any project");
        }

        IeperatorRawDataMetaDataDTO metaDataObject = null;
        try {
            // The org.json object is written back to text and bound again by Jackson; parse errors
            // are rethrown as IllegalArgumentException with the cause kept.
            metaDataObject = jsonObjectMapper.readValue(metaData.toString(), IeperatorRawDataMetaDataDTO.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Invalid meta data: " + e.getMessage(), e);
        }
        // Must run before the channel lookup, because an empty index list or an unsupported signal
        // type is rejected here.
        verifyMetaData(metaDataObject);

        DataAcquisitionAssetEntity toolAsset = toolAssets.findByToolUserLoginAndRealmName(toolId, realm.getName()).orElseThrow(() ->
                new IllegalStateException("Tool has no tool entity")
        );
        List<Integer> channelIndices = metaDataObject.getChannelIndices();
        // The returned map keeps the order in which diagnosis objects were first met, and that
        // order decides which WAV channel each location receives.
        Map<AssetEntity, List<AssetEntity>> locations = getMeasurementLocations(toolAsset.getId(), project, channelIndices);

        // AudioSystem needs a stream that supports mark and reset to detect the file type, which
        // the BufferedInputStream wrapper provides.
        WaveFileDTO rawWaveData = WavFileReader.readAsFloat(new BufferedInputStream(channelData));

        Map<RecordingMetaDataEntity, List<FloatAdcCollection>> dataToPersist = buildDataStructure(locations, rawWaveData, metaDataObject, project);

        // persist keeps going after a failed channel, so the remaining channels are still
        // attempted. Only the first collected exception is thrown; the rest are not reported.
        List<Exception> exceptions = persist(dataToPersist, realm);

        if (!exceptions.isEmpty()) {
            throw exceptions.get(0);
        }

        // The recordings are fetched again by name and project id, so the events carry the saved
        // entities.
        notifyRawDataStored(loadRecordings(dataToPersist.keySet(), project.getId()));
    }

    /**
     * For each resolved channel, finds its linked measurement location and the diagnosis object
     * above it, and lists the locations under that object. For example, if channels c1 and c3 lead
     * to locations under object A and c2 to one under B, the result is {A: [l1, l3], B: [l2]}. Any
     * missing link throws IllegalStateException.
     */
    public Map<AssetEntity, List<AssetEntity>> getMeasurementLocations(Long toolAssetId, CustomerProject project, List<Integer> channelIndices) {
        LinkedHashMap<AssetEntity, List<AssetEntity>> measurementLocationMap = new LinkedHashMap<>();
        for (ChannelMetaAssetEntity channel : getChannelsByIndices(channelIndices, toolAssetId, project)) {
            AssetEntity measurementLocation = getMeasurementLocation(project, project.getRealm(), channel);
            AssetEntity diagnosisObject = getDiagnosisObject(project, project.getRealm(), measurementLocation);
            // The first location for a diagnosis object starts a new list; later ones are appended
            // to it.
            if (!measurementLocationMap.containsKey(diagnosisObject)) {
                ArrayList<AssetEntity> locations = new ArrayList<>();
                locations.add(measurementLocation);
                measurementLocationMap.put(diagnosisObject, locations);
            } else {
                measurementLocationMap.get(diagnosisObject).add(measurementLocation);
            }
        }
        return measurementLocationMap;
    }

    /**
     * Builds the factor and offset that turn raw samples into acceleration. Gain values are summed
     * first. LINEAR uses 1 / sum as the factor; LOG treats it as decibels, e.g. 20 dB gives 1 /
     * 10^(20/20) = 0.1. The factor is then divided by the sensitivity and multiplied by 9.80665,
     * the m/s² per g. With 20 dB and sensitivity 0.1 the factor is 0.1 * 10 * 9.80665 = 9.80665.
     * The offset is the negated gain offset times that factor.
     */
    public Optional<LinearScalingParameters> getScalingParameters(IeperatorRawDataMetaDataDTO metaData) {
        // Empty means the signal is stored without a LINEARSCALING parameter.
        if (!metaData.requiresScaling()) {
            return Optional.empty();
        }
        // Repeated here because this public method can be called without verifyMetaData.
        if (metaData.getSensitivity() == 0d) {
            throw new IllegalArgumentException("Sensor sensitivity cannot be 0");
        }

        IeperatorRawDataMetaDataDTO.Gain gain = metaData.getGain();
        // An empty gain map sums to 0, which would make LINEAR give an infinite factor;
        // verifyMetaData rejects empty gain values whenever scaling is required.
        double totalGain = gain.getValues().entrySet().stream().mapToDouble(e -> e.getValue()).sum();
        double aSensorScale = 1d / metaData.getSensitivity();
        double aUnitScale = PropertyUnit.STANDARD_GRAVITY;
        double scale;
        if (gain.getType().equals(ScalingType.LINEAR)) {
            scale = 1d / totalGain;
        } else if (gain.getType().equals(ScalingType.LOG)){
            scale = 1d / Math.pow(10, totalGain / 20d);
        } else {
            throw new IllegalArgumentException("Unsupported gain type " + gain.getType());
        }

        scale *= aSensorScale;
        scale *= aUnitScale;
        double offset = scale * -gain.getOffset();

        return Optional.of(new LinearScalingParameters(scale, offset));
    }

    /**
     * Adds the LINEARSCALING parameter only when getScalingParameters returns a value; it throws
     * for zero sensitivity or an unknown gain type.
     */
    public void setSignalScalingParameters(final SignalMetaData signalMetaData, final IeperatorRawDataMetaDataDTO metaData) {
        Optional<LinearScalingParameters> scaling = getScalingParameters(metaData);
        if (scaling.isPresent()) {
            signalMetaData.addPropertyParameters(SignalMetaData.MetaParameter.LINEARSCALING, scaling.get());
        }
    }

    /**
     * For each diagnosis object, uses the recording stored at the metadata timestamp or a new one,
     * and adds one signal and one sample array per location. WAV channels are taken one after
     * another across all groups in map order, so the k-th location visited receives WAV channel k.
     */
    private Map<RecordingMetaDataEntity, List<FloatAdcCollection>> buildDataStructure(Map<AssetEntity, List<AssetEntity>> locations, WaveFileDTO rawWaveData,
                                                                                      IeperatorRawDataMetaDataDTO metaData, CustomerProject project) {
        List<float[]> rawData = rawWaveData.getChannelData();

        // A zero sample rate is rejected before any recording is built.
        if (rawWaveData.getAudioFormat().getSampleRate() == 0) {
            throw new IllegalArgumentException("Sample rate cannot be 0");
        }

        HashMap<RecordingMetaDataEntity, List<FloatAdcCollection>> dataToPersist = new HashMap<>();
        int rawDataIndex = 0;
        PropertyValue signalType = metaData.getSignalType();

        for (Map.Entry<AssetEntity, List<AssetEntity>> entry : locations.entrySet()) {
            AssetEntity diagnosisObject = entry.getKey();
            // Looks for a recording by the diagnosis object's id and the timestamp converted by
            // Common.asTimestamp; if none is found, an unsaved recording from buildRecording is
            // used.
            RecordingMetaDataEntity recording = recordings.findByAssetIdAndRecordingDate(diagnosisObject.getId(),
                    Common.asTimestamp(metaData.getTimestamp())
            ).orElse(buildRecording(diagnosisObject, metaData.getTimestamp(), project));

            logger.info("recording: {}, {}, {}", recording.getId(), recording.getAsset(), recording.getName());

            List<FloatAdcCollection> recordingRawData = new ArrayList<>();
            for (AssetEntity location : entry.getValue()) {
                // Numbering continues after the channels the recording already has. For example, a
                // recording with 2 channels gets index 2 here, which buildMetaData turns into
                // channel number 3.
                int channelIndex = recording.getChannelMetas().size();
                SignalMetaData signalMetaData = buildMetaData(location, metaData.getTimestamp(), channelIndex, rawWaveData.getAudioFormat().getSampleRate(), signalType);
                setSignalScalingParameters(signalMetaData, metaData);
                // List.get throws IndexOutOfBoundsException if the WAV has fewer channels than
                // there are locations; any extra WAV channels are never read.
                FloatAdcCollection adcCollection = new FloatAdcCollection(rawData.get(rawDataIndex));
                adcCollection.setMetaData(signalMetaData);
                recordingRawData.add(adcCollection);
                SignalMetaDataEntity signalMetaDataEntity = new SignalMetaDataEntity(recording, signalMetaData);

                signalMetaDataEntity.setMeasurementLocation(location);
                // Adds the signal entry to the recording's channel list. persist later reads that
                // list by position to name a channel that failed.
                recording.addChannelMeta(signalMetaDataEntity);
                rawDataIndex++;
            }

            dataToPersist.put(recording, recordingRawData);
        }
        return dataToPersist;
    }

    /**
     * Saves each recording with saveAndFlush first, so samples are appended to a stored recording.
     * Each sample array then gets its own RawDataDAO, closed by the try block, and is appended in
     * a transaction. A thrown exception or a result other than OK removes the measurement and
     * records an UnsupportedOperationException that names the channel. When the append throws,
     * both exceptions are collected.
     */
    private List<Exception> persist(Map<RecordingMetaDataEntity, List<FloatAdcCollection>> toPersist, CustomerManager realm) {
        List<Exception> exceptions = new ArrayList<>();
        for (Map.Entry<RecordingMetaDataEntity, List<FloatAdcCollection>> entry : toPersist.entrySet()) {
            RecordingMetaDataEntity recording = recordings.saveAndFlush(entry.getKey());
            // Counts the position in the sample list; it is used to look up the channel meta at
            // the same position for the error message.
            int channelIndex = 0;
            for (FloatAdcCollection rawData : entry.getValue()) {
                try (RawDataDAO rawDataDao = new RawDataDAO(realm)) {
                    boolean persistSuccessful = false;
                    try {
                        RawDataDAO.AppendResult result = rawDataDao.getInTransaction(em -> rawDataDao.appendDataToChannel(recording, rawData, false));
                        persistSuccessful = result.getResultType() == RawDataDAO.AppendResult.ResultType.OK;
                    } catch (Exception exception) {
                        exceptions.add(exception);
                    }

                    if (!persistSuccessful) {
                        rawDataDao.removeMeasurementTransactional(recording);
                        String channelName = recording.getChannelMeta(channelIndex).getChannelName();
                        exceptions.add(new UnsupportedOperationException("Could not persist channel raw data " + channelName));
                    }
                }
                channelIndex++;
            }
        }
        return exceptions;
    }

    /**
     * Builds the link service on a RawDataDAO that is closed after the lookup. A channel with no
     * linked measurement location throws IllegalStateException and ends the import.
     */
    private AssetEntity getMeasurementLocation(CustomerProject project, CustomerManager realm, ChannelMetaAssetEntity channelMeta) {
        try (RawDataDAO rawDataDao = new RawDataDAO(realm)) {
            AssetEntityLinkService linkService = EntityServiceFactory.create(AssetEntityLinkService.class, rawDataDao);
            return linkService.getMeasurementLocationForSource(project, channelMeta).orElseThrow(() -> new IllegalStateException("The measurement location is not linked to a channel!"));
        }
    }

    /**
     * Looks up the asset that contains the location in the project's configuration tree; that
     * asset becomes the diagnosis object and owns the recording.
     */
    private AssetEntity getDiagnosisObject(CustomerProject project, CustomerManager realm, AssetEntity location) {
        return assetTreeService.getContainer(EntityId.of(project.getProjectConfiguration()), EntityId.of(location)).orElseThrow(() ->
                new IllegalStateException("The measurement location is not linked to a diagnosis object!")
        );
    }

    /**
     * Builds an unsaved recording named from the object's default name and the timestamp in epoch
     * seconds. For example, epoch second 1000 gives "<name>_1000". loadRecordings later finds the
     * recording again by this name. The date is stored in UTC, and the channel list starts empty
     * so buildDataStructure can append to it.
     */
    private RecordingMetaDataEntity buildRecording(AssetEntity diagnosisObject, OffsetDateTime timestamp, CustomerProject project) {
        RecordingMetaDataEntity recording = new RecordingMetaDataEntity();
        String recordingName = diagnosisObject.getDefaultName() + "_" + timestamp.toEpochSecond();
        recording.setName(recordingName);
        recording.setProject(project);
        DateTime recordingDate = new DateTime(timestamp.toInstant().toEpochMilli(), DateTimeZone.UTC);
        recording.setRecordingDateTime(recordingDate);
        recording.setAsset(diagnosisObject);
        recording.setChannelMetas(new ArrayList<>());
        return recording;
    }

    private SignalMetaData buildMetaData(AssetEntity location, OffsetDateTime timestamp, int index, double sampleRate, PropertyValue signalType) {
        SignalMetaData signalMetaData = new SignalMetaData();
        signalMetaData.setChannelUrl(location.getUrl());
        // Channel numbers are 1-based: index 0 becomes channel 1.
        signalMetaData.setChannelNumber(index + 1);
        signalMetaData.setChannelName(location.getDefaultName());
        // Keeps the upload's own offset as the time zone: +02:00 gives 7200 seconds times 1000,
        // which is 7,200,000 ms.
        signalMetaData.setDateTimeUTC(new DateTime(timestamp.toInstant().toEpochMilli(), DateTimeZone.forOffsetMillis(timestamp.getOffset().getTotalSeconds() * 1000)));
        signalMetaData.setSampleRate(sampleRate);
        // Records the unit the values have after scaling, not the raw unit.
        signalMetaData.setSensorProperty(getUnitAfterScaling(signalType));
        // Marks the samples as float, matching the float arrays produced by WavFileReader.
        signalMetaData.addPropertyParameters(SignalMetaData.MetaParameter.RAWFORMAT, de.selsavel.server.data.mass.RawDataFormat.FormatFloat);

        return signalMetaData;
    }

    /**
     * Raw vibration voltage becomes vibration acceleration after linear scaling; other signal
     * types keep their own unit.
     */
    protected PropertyValue getUnitAfterScaling(PropertyValue rawDataUnit) {
        if (rawDataUnit.equals(PropertyValue.VibrationRawVoltage)) {
            return PropertyValue.VibrationAcceleration;
        }
        return rawDataUnit;
    }

    /**
     * Takes the tool asset's parts in the project configuration that are channel metas. For each
     * requested index, in request order, it scans them and reads the ToolChannelIndex attribute
     * until one matches; the first match wins. A requested index with no match throws
     * IllegalArgumentException. A channel that has no index attribute and is reached during the
     * scan throws IllegalStateException. A repeated index returns the same channel twice.
     */
    private List<ChannelMetaAssetEntity> getChannelsByIndices(List<Integer> channelIndices, Long toolAssetId, CustomerProject project) {
        EntityId<ConfigurationSet> setID = EntityId.of(project.getProjectConfiguration());
        EntityId<DataAcquisitionAssetEntity> toolAssetWrapper = new EntityId<>(toolAssetId, DataAcquisitionAssetEntity.class);
        List<AssetDTO> channelDTOs = assetTreeService.getParts(setID, toolAssetWrapper)
                .filter(asset -> channelMetas.existsById(asset.getId())).collect(Collectors.toList());

        List<ChannelMetaAssetEntity> channels = new ArrayList<>();
        try (AttributeDAO attribDao = new AttributeDAO(project.getRealm())) {
            for (Integer expectedChannelIndex : channelIndices) {
                boolean channelFound = false;
                for (AssetDTO channeDTO : channelDTOs) {
                    ChannelMetaAssetEntity channelAsset = channelMetas.getOne(channeDTO.getId());

                    Long channelIndex = attribDao.getAttributeValue(channelAsset, project.getProjectConfiguration(),
                                    Attributes.CoreAttribute.ToolChannelIndex, Long.class).
                            orElseThrow(() -> new IllegalStateException("Channel has no index"));
                    if (channelIndex.equals(expectedChannelIndex.longValue())) {
                        channels.add(channelAsset);
                        channelFound = true;
                        break;
                    }
                }
                if (!channelFound) {
                    throw new IllegalArgumentException("Invalid channel " + expectedChannelIndex);
                }
            }
        }

        return channels;
    }

    /**
     * Publishes RecordingCreated for every recording passed in, including recordings that already
     * existed. If the event system is not initialized, only a warning is logged and the stored
     * data stays in place.
     */
    protected void notifyRawDataStored(Collection<RecordingMetaDataEntity> recordings) {
        if (Events.isInitialized()) {
            for (RecordingMetaDataEntity recording : recordings) {
                Events.publishEntityEvent(GlobalMessage.InfoMsgType.RecordingCreated, recording.getProject(), recording);
            }
        } else {
            logger.warn("Event system not active");
        }
    }

    /**
     * Rejects metadata that cannot be imported: unsupported signal type, empty channel indices,
     * zero sensitivity, and empty gain values when scaling is required. Gain is checked only when
     * scaling is required.
     */
    protected void verifyMetaData(IeperatorRawDataMetaDataDTO metaData) {
        PropertyValue propertyValue = metaData.getSignalType();
        if (!availableProperties.contains(propertyValue)) {
            throw new IllegalArgumentException("Expected one of " + availableProperties + " but received " + propertyValue);
        }
        if (metaData.requiresScaling() && metaData.getGain().getValues().isEmpty()) {
            throw new IllegalArgumentException("Gain values are empty");
        }
        if (metaData.getChannelIndices().isEmpty()) {
            throw new IllegalArgumentException("Channel indices are empty");
        }
        if (metaData.getSensitivity() == 0d) {
            throw new IllegalArgumentException("Sensor sensitivity cannot be 0");
        }
    }

    /**
     * Each recording must be found by its name in the project; Optional.get throws
     * NoSuchElementException otherwise. The results are collected into a set.
     */
    protected Collection<RecordingMetaDataEntity> loadRecordings(Collection<RecordingMetaDataEntity> outdatedRecordings, Long projectId) {
        return outdatedRecordings.stream().map(rec ->
                recordings.findByNameAndProjectId(rec.getName(), projectId).get()).collect(Collectors.toSet());
    }
}
