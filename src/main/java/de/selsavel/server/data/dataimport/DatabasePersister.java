package de.selsavel.server.data.dataimport;

import de.selsavel.server.SpringContext;
import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.data.dataimport.parametersets.AbstractImporterParameterSet;
import de.selsavel.server.data.dataimport.parametersets.ChannelParameterSet;
import de.selsavel.server.data.dataimport.result.ImportResult;
import de.selsavel.server.data.dataimport.result.ImportValidationMessage;
import de.selsavel.server.data.dataimport.result.ImportValidationResult;
import de.selsavel.server.data.mass.jpa.dao.RawDataDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.SignalMetaDataEntity;
import de.selsavel.server.data.services.AssetEntityTreeService;
import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.server.data.types.DoubleAdcCollection;
import de.selsavel.server.data.types.NanotimeDoubleArrayCollection;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for the data import to the data base. Does several checks of the parameter set before adding data to the data base.
 * The persisting in the data base is done in two parts:
 * - First the meta data is added to the data base in one transaction
 * - Second all data points are added in one bulk add operation
 *
 */
public class DatabasePersister {
    private static final Logger logger = LoggerFactory.getLogger(DatabasePersister.class);

    /**
     * Mapping indices of imported signals to unique, positional channel numbers.
     */
    private int[] indexToChannelNumber;

    private int size;
    private final AbstractImporterParameterSet parameterSet;
    private RecordingMetaDataEntity recordingMetaDataEntity;

    private final AssetEntityTreeService treeService;

    private Consumer<Integer> progressListener;

    private boolean isMetaDataPersisted;

    /**
     * Needs the Spring context to be running, since the tree service is looked up statically
     * rather than injected.
     */
    public DatabasePersister(AbstractImporterParameterSet parameterSet) {
        Objects.requireNonNull(parameterSet, "The parameter set must not be null!");
        this.parameterSet = parameterSet;

        this.treeService = SpringContext.getBean(AssetEntityTreeService.class);

        init();
    }



    /**
     * test parameter set for validity
     * @return an import result containing a boolean as an entity on success and feedback otherwise
     */
    public ImportResult<Boolean, ImportValidationResult> validateInput() {
        ImportValidationResult validation = new ImportValidationResult();
        List<ChannelParameterSet> relevantChannelParameters = parameterSet.getAllRelevantChannelParameterSets();
        List<String> desiredChannelNames = relevantChannelParameters
                .stream()
                .map(ChannelParameterSet::getName)
                .collect(Collectors.toList());


        validation.addValidationOnTrueCondition(() -> parameterSet.getDiagnosisObject().getDiagnosisObjectType() == null,
                ImportValidationMessage
                        .withMessageID("importWizard.validation.invalidDiagnosisObject"));

        validation.addValidationOnTrueCondition(() -> parameterSet.getCustomerProject().getRealm() == null,
                ImportValidationMessage
                        .withMessageID("importWizard.validation.projectMissing"));


        // A recording name is only required when no recording ID is given, i.e. when a new
        // recording will be created.
        validation.addValidationOnTrueCondition(parameterSet.getRecordingName() == null && parameterSet.getRecordingID().isEmpty(),
                ImportValidationMessage
                    .withMessageID("importWizard.validation.noRecordingName"));

        // Only run the database lookups once the project and diagnosis object are known, because
        // both are dereferenced below.
        if (validation.isValid()) { // only check further if all simple tests were true
            EntityId<ConfigurationSet> configSet = EntityId.of(parameterSet.getCustomerProject().getProjectConfiguration());

            List<AssetEntity> descendants;
            try {
                // The diagnosis object itself counts as a candidate, so a channel may be attached
                // directly to it when it is a measurement location.
                descendants =
                        Stream.concat(
                                        Stream.of(parameterSet.getDiagnosisObject()),
                                        treeService.getPartAndLocationEntitiesTransitive(
                                                configSet,
                                                EntityId.of(parameterSet.getDiagnosisObject())).stream()
                                )
                                .filter(asset -> asset.isA(EntityType.FixedEntityType.MeasurementLocation))
                                .collect(Collectors.toList());
            } catch (Exception e) {
                // On failure the list stays empty, so every channel also fails the sub-asset check
                // below, on top of the unknown-error message.
                descendants = Collections.emptyList();
                logger.error("The diagnosis object descendants could not be determined correctly!");
                validation.addValidation(ImportValidationMessage
                        .withMessageID("importWizard.validation.unknownError"));
            }

            for (ChannelParameterSet channelParameterSet : relevantChannelParameters) {
                validation.addValidationOnTrueCondition(Objects.isNull(channelParameterSet.getMeasurementLocation()),
                        ImportValidationMessage
                            .withMessageID("importWizard.validation.nullMeasurementLocation")
                            .withMessage(channelParameterSet.getName()));

                // The validation result is cumulative, so once any channel has failed, later
                // channels skip the sub-asset check and only their null checks are reported.
                if (validation.isValid()) { // only if measurement location is not null
                    // then check if measurement location is truly a sub asset
                    validation.addValidationOnFalseCondition(descendants.contains(channelParameterSet.getMeasurementLocation()),
                            ImportValidationMessage
                                    .withMessageID("importWizard.validation.invalidMeasurementLocation")
                                    .withMessage(channelParameterSet.getName()));
                }
            }

            // test recording name for existence
            try (RawDataDAO rawDataDao = new RawDataDAO(parameterSet.getRealm())) {
                rawDataDao.inTransaction(em -> {
                    Optional<Long> recordingId = parameterSet.getRecordingID();
                    if (recordingId.isPresent()) {
                        // if we want to append to a recording
                        Optional<RecordingMetaDataEntity> existingRecording = rawDataDao.getByIdIfExists(RecordingMetaDataEntity.class, recordingId.get());
                        // If the given recording ID does not exist, no name clash is reported
                        // here.
                        existingRecording.ifPresent(recording -> checkIfChannelNamesAreAlreadyAssigned(recording, desiredChannelNames, validation));
                    } else {
                        checkIfRecordingNameIsAlreadyAssigned(rawDataDao, parameterSet.getRecordingName(), validation);
                    }
                });
            }
        }

        // test channel names for uniqueness
        HashSet<String> channelSet = new HashSet<>(desiredChannelNames);
        // The duplicate check runs even when the earlier checks failed, so duplicated names are
        // always reported.
        if (channelSet.size() < desiredChannelNames.size()) {
            validation.addValidation(ImportValidationMessage
                            .withMessageID("importWizard.validation.duplicatedChannelNames"));
        }

        return ImportResult.withValidation(validation);
    }

    /**
     * initializes the data structures and helper variables.
     */
    public void init() {
        List<ChannelParameterSet> allParameterSets = parameterSet.getAllRelevantChannelParameterSets();
        size = allParameterSets.size();
        indexToChannelNumber = new int[size];
        int offset = 1;
        // When appending to an existing recording, new channels are numbered after the ones it
        // already holds. For example, with 3 existing channels and 2 new ones, offset is 4 and the
        // new channels get numbers 4 and 5.
        if (parameterSet.addsImportToExistingRecording()) {
            recordingMetaDataEntity = ImportHelper.getRecordingMetaDataEntityFromParameterSet(parameterSet);
            if (recordingMetaDataEntity != null) {
                offset += recordingMetaDataEntity.getChannelMetas().size();
            }
        }
        // Channel numbers are 1-based and follow the order of getAllRelevantChannelParameterSets,
        // which generateMetaData and persist must also iterate in the same order.
        for (int i =0; i < size; i++) {
            indexToChannelNumber[i] = i + offset;
        }

        // A no-op listener, so persist can report progress without a null check when no listener
        // was set.
        progressListener = number -> {};

        isMetaDataPersisted = false;
    }

    /**
     * persists the given channels in the data base. Be sure to create the meta data before calling this method by calling
     * {@link #generateMetaData(RawDataDAO)}
     * @param channels the channel data to be stored together with the measured frequency in Hz
     * @param rawDataDAO an open and valid {@link RawDataDAO} access instance to be used for the actual data import
     * @return an import result containing a boolean as an entity on success and feedback otherwise
     */
    public ImportResult<Boolean, ImportValidationResult> persist(List<DataCollection2D<Long, Double>> channels, RawDataDAO rawDataDAO) {
        Objects.requireNonNull(channels, "Channel data must not be null!");
        Objects.requireNonNull(rawDataDAO, "RawDataDAO must not be null!");

        if (!isMetaDataPersisted) {
            throw new IllegalStateException("The meta data must be generated first within another transaction before the data can be persisted!");
        }

        // Validation is repeated here, after the meta data is stored.
        // checkIfChannelNamesAreAlreadyAssigned then ignores the channels this import just added,
        // and the name check ignores this import's own recording.
        ImportResult<Boolean, ImportValidationResult> importResult = validateInput();

        if (importResult.isSuccess()) {
            // The channel list must match the parameter sets one-to-one by index;
            // indexToChannelNumber is sized from them.
            if (channels.size() != size) {
                logger.error("The number of channel should not change during the import and should already be caught by the parser!! Number of channels <{}>, size <{}>", channels.size(), size);
                throw new IllegalArgumentException("The number of channel should not change during the import and should already be caught by the parser!!");
            }

            for (int i = 0; i < size; i++) {
                DataCollection2D<Long, Double> channel = channels.get(i); // primarily use this moving forward
                DoubleAdcCollection adcData = DoubleAdcCollection.from(channel); // only use to create entities

                adcData.getMetaData(false).setChannelNumber(indexToChannelNumber[i]);

                // The last argument is false only for NanotimeDoubleArrayCollection input.
                RawDataDAO.AppendResult appendResult = rawDataDAO.appendDataToChannel(recordingMetaDataEntity, adcData, !(channel instanceof NanotimeDoubleArrayCollection));
                importResult = appendResultToImportResult(appendResult, adcData.getMetaData().getChannelName());
                // Stops at the first failing channel, so channels before it stay appended. Rolling
                // back is left to undoFirstTransaction.
                if (!importResult.isSuccess()) {
                    return importResult;
                }
                // Progress is reported as the number of samples in the channel just written, not
                // as a running total.
                progressListener.accept(channel.size());
            }
        }

        return importResult;
    }

    /**
     * generates the {@link RecordingMetaDataEntity} including all channel information.
     * This must be the first transaction since otherwise the data might not be able to be persisted since it would get cleared.
     * @param rawDataDAO an open and working RawDataDAO instance
     */
    protected void generateMetaData(RawDataDAO rawDataDAO) {
        // Idempotent: a second call does nothing until undoFirstTransaction resets the flag.
        if (isMetaDataPersisted) return;
        Objects.requireNonNull(rawDataDAO, "RawDataDAO must not be null!");


        rawDataDAO.inTransaction(em -> {
            // The entity is non-null only when init loaded an existing recording to append to.
            // Otherwise a new recording is created.
            if (recordingMetaDataEntity == null) {
                // first transaction: initialize recording
                OffsetDateTime recordingDate = parameterSet.getRecordingDate().withOffsetSameInstant(ZoneOffset.UTC);

                recordingMetaDataEntity = new RecordingMetaDataEntity(recordingDate, parameterSet.getDiagnosisObject());
                recordingMetaDataEntity.setName(parameterSet.getRecordingName());
                recordingMetaDataEntity.setDescription(parameterSet.getRecordingDescription());
                recordingMetaDataEntity.setProject(parameterSet.getCustomerProject());

                // The recording is persisted before the channel entities are built, so they can
                // reference a managed parent.
                em.persist(recordingMetaDataEntity);
            }

            List<ChannelParameterSet> allParameterSets = parameterSet.getAllRelevantChannelParameterSets();

            ArrayList<SignalMetaDataEntity> signalMetaDataEntities = new ArrayList<>();
            for (int i = 0; i <size; i++) {
                signalMetaDataEntities.add(allParameterSets.get(i).toSignalMetaDataEntity(
                        recordingMetaDataEntity, // this needs to be persistent to be useful!! recordingMetaData.getId should not be null at this point!
                        parameterSet.getCommonSamplingRate(),
                        indexToChannelNumber[i]));
            }

            for (SignalMetaDataEntity signalMetaDataEntity : signalMetaDataEntities) {
                recordingMetaDataEntity.getChannelMetas().add(signalMetaDataEntity);
                em.persist(signalMetaDataEntity);
            }

            // The merge, flush and refresh leave the field holding a managed, database-fresh copy,
            // including generated IDs, for the later data transaction.
            recordingMetaDataEntity = em.merge(recordingMetaDataEntity);
            em.flush();
            em.refresh(recordingMetaDataEntity);
            // end first transaction
        });

        // Only set when the transaction lambda returned without throwing.
        isMetaDataPersisted = true;
    }

    /**
     * Allows to undo the first transaction if the second one was not successful since the data was covered in different transactions.
     */
    protected void undoFirstTransaction() {
        if (isMetaDataPersisted) {
            try (RawDataDAO rawDataDAO = new RawDataDAO(parameterSet.getRealm())) {
                if (parameterSet.addsImportToExistingRecording()) {

                    List<SignalMetaDataEntity> channelMetas = recordingMetaDataEntity.getChannelMetas();
                    // The channels added by this import are assumed to be the last size entries of
                    // the channel list, because generateMetaData appended them there.
                    List<SignalMetaDataEntity> signalMetaDataEntities = recordingMetaDataEntity.getChannelMetas().subList(channelMetas.size() - size, channelMetas.size());

                    for (SignalMetaDataEntity signalMetaDataEntity : signalMetaDataEntities) {
                        rawDataDAO.removeSignalMetaDataTransactional(signalMetaDataEntity);
                    }

                    // refresh recordingMetaDataEntity
                    rawDataDAO.inTransaction(em -> {
                        em.flush();
                        recordingMetaDataEntity = em.merge(recordingMetaDataEntity);
                        em.refresh(recordingMetaDataEntity);
                    });
                }  else {
                    rawDataDAO.inTransaction(em -> {
                        rawDataDAO.merge(recordingMetaDataEntity);
                        rawDataDAO.removeMeasurementTransactional(recordingMetaDataEntity);
                    });
                    // After a newly created recording is deleted, the field is cleared so a later
                    // generateMetaData creates a fresh one.
                    recordingMetaDataEntity = null;
                }
            } catch (Exception e) {
                logger.error("The RecordingMetaDataEntity could not be deleted!", e);
            }
        }
        // Reset even when nothing was persisted or the deletion failed.
        isMetaDataPersisted = false;
    }

    /**
     * Converts {@link de.selsavel.server.data.mass.jpa.dao.RawDataDAO.AppendResult} to {@link ImportResult}.
     * @param result result of type {@link de.selsavel.server.data.mass.jpa.dao.RawDataDAO.AppendResult}
     * @param channelName channelName for messages
     * @return {@link ImportResult} containing either the resulting {@code true} object or a list of messages
     */
    private ImportResult<Boolean, ImportValidationResult> appendResultToImportResult(RawDataDAO.AppendResult result, String channelName) {
        ImportValidationResult importValidationResult = new ImportValidationResult();
        switch (result.getResultType()) {
            case OK:
                return ImportResult.withValue(true);
            case INVALID_CHANNEL_ASSET:
                importValidationResult.addValidation(ImportValidationMessage
                    .withMessageID("importWizard.validation.invalidChannelAsset")
                    .withMessage(channelName));
                break;
            case INVALID_SAMPLERATE:
                importValidationResult.addValidation(ImportValidationMessage
                    .withMessageID("importWizard.validation.invalidSampleRate")
                    .withMessage(channelName));
                break;
            case INVALID_RAWFORMAT:
                importValidationResult.addValidation(ImportValidationMessage
                    .withMessageID("importWizard.validation.invalidRawFormat")
                    .withMessage(channelName));
                break;
            case APPEND_NOT_SUPPORTED:
                importValidationResult.addValidation(ImportValidationMessage
                    .withMessageID("importWizard.validation.AppendNotSupported")
                    .withMessage(channelName));
                break;
            case NEGATIVE_FIRST_INDEX:
                importValidationResult.addValidation(ImportValidationMessage
                    .withMessageID("importWizard.validation.negativeFirstIndex")
                    .withMessage(String.valueOf(result.getMessageParameters()[0])));
                break;
            default:
                importValidationResult.addValidation(ImportValidationMessage
                    .withMessageID("importWizard.validation.unknownError")
                    .withMessage(channelName + ": " + result.getResultType().toString()));
                break;
        }
        // Reached for every result type except OK.
        logger.error("Persisting could not be done because of error type {}", result.getResultType());
        return ImportResult.withValidation(importValidationResult);
    }

    public void setProgressListener(Consumer<Integer> progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * only returns the entity after the first transaction. Otherwise returns null.
     * @return current {@link RecordingMetaDataEntity} if already created. Otherwise {@code null}
     */
    public RecordingMetaDataEntity getRecordingMetaDataEntity() {
        return recordingMetaDataEntity;
    }

    private void checkIfChannelNamesAreAlreadyAssigned(RecordingMetaDataEntity recording, List<String> channelNames, ImportValidationResult validation) {
        // test channel name for existence within recording

        List<String> existingChannelNames = recording.getChannelMetas().stream()
                .map(SignalMetaDataEntity::getChannelName)
                .collect(Collectors.toList());

        // After generateMetaData the recording already contains this import's channels at the end.
        // They are cut off so the import does not clash with itself.
        if (isMetaDataPersisted) {
            if (existingChannelNames.size() - size < 0) {
                throw new IllegalStateException("existing channel names are less than set size, meta data not persisted correctly?");
            }
            existingChannelNames = existingChannelNames.subList(0, existingChannelNames.size() - size);
        }

        // What remains are the desired names that already exist in the recording, each reported
        // once for every occurrence among the existing channels.
        existingChannelNames.retainAll(channelNames);

        for (String channelName : existingChannelNames) {
            validation.addValidation(ImportValidationMessage.withMessageID("importWizard.validation.channelAlreadyExists")
                    .withMessage(channelName));
        }
    }

    /**
     * Loads all recordings and filters them in memory. Only recordings of the same project count.
     */
    private void checkIfRecordingNameIsAlreadyAssigned(RawDataDAO rawDataDao, String name, ImportValidationResult validation) {
        Optional<RecordingMetaDataEntity> alreadyExistingRecordingWithSameName = rawDataDao.listAll(RecordingMetaDataEntity.class).stream()
                .filter(recording -> recording.getProject().getId() == parameterSet.getProjectID())
                .filter(recording -> Objects.equals(recording.getName(), name) && !Objects.equals(recording, recordingMetaDataEntity))
                .findAny();

        validation.addValidationOnTrueCondition(alreadyExistingRecordingWithSameName.isPresent(),
                ImportValidationMessage.withMessageID("importWizard.validation.recordingAlreadyExists"));
    }
}
