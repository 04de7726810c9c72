package de.selsavel.server.userinteraction;

import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.RouteEntity;
import de.selsavel.server.data.mass.jpa.entities.SignalMetaDataEntity;
import de.selsavel.server.logic.kpi.KpiEnvironment;
import de.selsavel.server.logic.type.DiagnosisObjectType;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Simple data and data selection interface to be used by frontend elements.
 */
public interface UserInteractionController {

    /**
     * A message delivered to listeners; the payload type depends on the message.
     */
    interface UserInteractionControlMessage<T> {
        InteractionControlMessage getMessageType();

        T getPayload();
    }

    /**
     * Each constant is itself a message without payload, so it can be passed wherever a message is
     * expected.
     */
    enum InteractionControlMessage implements UserInteractionControlMessage<Void> {

        /**
         * User was informed about a different user being logged in.
         */
        UserChanged,

        /**
         * User was informed about changes to the collection of available projects for the current user.
         */
        AvailableProjectsChanged,


        /**
         * User was informed about a change of the current diagnosis object type.
         */
        DiagnosisObjectChanged,

        /**
         * Sent when the rotational speed class changes.
         */
        RotationalSpeedClassChanged,


        /**
         * User was informed about the current project changing.
         */
        CurrentProjectChanged,

        /**
         * User was informed about changes to the user comments on the current data selection.
         */
        CommentsChanged,

        /**
         * User was informed about changes to the collection of available channels for an asset data selection.
         */
        AvailableChannelsChanged,

        /**
         * Analysis failed due to no data available.
         */
        AnalysisFailedNoData,

        /**
         * Analysis failed due to some undefined exception thrown.
         */
        AnalysisFailedWithException,

        /**
         * Sent once raw data has been loaded.
         */
        RawDataLoaded,

        /**
         * Sent when an analysis finishes.
         */
        AnalysisCompleted,

        /**
         * Sent when the diagram selection changes.
         */
        DiagramSelectionChanged,

        /**
         * Analysis identified as started.
         */
        AnalysisStarted,

        /**
         * Change in display-only calculation settings to be used.
         */
        DiagramDataCalculationSettingsChanged,

        /**
         * Sent when another channel is selected.
         */
        CurrentChannelChanged,

        /**
         * Sent when hypothesis highlights change.
         */
        HypothesesHighlightsChanged,

        /**
         * Initialization to prepare for the analysis finished.
         */
        AnalysisInitialized,

        /**
         * User requested the interruption of the current analysis.
         */
        AnalysisInterrupted,

        /**
         * Sent when another recording is selected.
         */
        CurrentRecordingChanged,

        AvailableRecordingsChanged,


        /**
         * Sent when another asset is selected.
         */
        CurrentAssetChanged,

        CurrentAssetPathChanged,

        CurrentAssetRefreshed,

        CurrentProjectRefreshed,

        CurrentRouteRefreshed,

        /**
         * Sent when a KPI threshold changes.
         */
        KpiThresholdChanged,

        KpiSelectionChanged,

        KpiValueChanged,

        CurrentRecordingRefreshed,

        CurrentlyDisplayedKpiChanged,

        ChannelToMeasurementLocationMappingChanged,

        AssetTimeRangeChanged,

        AssetSearchQueryChanged;


        @Override
        public InteractionControlMessage getMessageType() {
            return this;
        }

        @Override
        public Void getPayload() {
            // Plain enum messages have no payload, so asking for one always throws; use
            // InteractionControlPayloadMessage when data is needed.
            throw new UnsupportedOperationException();
        }
    }


    /**
     * Registers a listener that receives the full message, payload included; the returned id is
     * used for removal.
     */
    UUID addExtendedListener(InteractionControlMessage type, UserInteractionListener<?> listener);

    UUID addListener(InteractionControlMessage type, Consumer<InteractionControlMessage> listener);

    void removeListener(UUID id);

    /**
     * Registers one listener for several message types and returns one id per registration.
     */
    Collection<UUID> addListener(Consumer<InteractionControlMessage> listener, InteractionControlMessage... resetMessages);

    ExecutorService getExecutorService();

    boolean isUserDiagnosisPermitted();

    Optional<AssetEntity> getCurrentAsset();

    Optional<RouteEntity> getCurrentRoute();

    boolean isUserRecordingPermitted();

    Optional<RecordingMetaDataEntity> getLatestAssetRecording();

    boolean selectRecording(RecordingMetaDataEntity recording);

    CustomerProject getCurrentProject();

    /**
     * Provide additional information concerning the current {@link CustomerProject}. Information specific to the {@link CustomerProject}, e.g. data that should be displayed in addition to the measurement data.
     *
     * @return Current selected objectType of interest.
     */
    DiagnosisObjectType getCurrentDiagnosisObjectType();


    Optional<RecordingMetaDataEntity> getCurrentUserRecording();

    List<SignalMetaDataEntity> getAvailableChannels();

    boolean saveComments(String comments);

    /**
     * Deprecated in favour of the overload that also takes the asset path.
     */
    @Deprecated
    void selectAsset(AssetEntity asset);

    void selectRoute(RouteEntity route);

    Collection<CustomerProject> getAvailableProjects();

    /**
     * Attempt to select a different project.
     *
     * @param selectedProject the project the user wants to switch to
     * @return true if the project was successfully changed
     */
    boolean selectProject(CustomerProject selectedProject);

    /**
     * Select the given realm.
     *
     * @param realm the realm to select, must not be null
     */
    void selectRealm(CustomerManager realm);

    boolean selectUser();

    void refreshCurrentAsset();

    List<RecordingMetaDataEntity> getAssetRecordings();

    Stream<RecordingMetaDataEntity> streamAssetRecordings();

    void notifyListeners(InteractionControlMessage message);

    boolean init();

    void close();


    boolean selectChannel(SignalMetaDataEntity selectedChannel);

    boolean startAnalysis();

    KpiEnvironment getKpiEnvironment();

    void refreshCurrentProject();

    void removeSubTree(AssetEntity asset);

    void refreshCurrentRecording();

    SignalMetaDataEntity getCurrentChannelMeta();

    void removeMeasurement(RecordingMetaDataEntity recordingMetaData);

    <T extends AbstractRealmDAO<?>> T getProjectDao(Class<T> clazzDaoClass);

    /**
     * The asset path is passed along with the asset itself.
     */
    void selectAsset(AssetEntity currentAssetEntity, List<AssetEntity> assetPath);

    <T> void notifyListeners(InteractionControlMessage message, T payload);

}
