package de.selsavel.server.tools;

import com.vaadin.ui.Notification;

import de.selsavel.server.UiTranslator;
import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides static diagnosis tool methods.
 * E.g. it provides methods to check whether diagnosis is possible
 * or whether all preconditions to start a diagnosis are met.
 */
public class DiagnosisTools {

    /** log with this logger */
    private static final Logger logger = LoggerFactory.getLogger(DiagnosisTools.class);

    /** translation methods */
    private static final UiTranslator t = new UiTranslator();

    private DiagnosisTools() {
        // private constructor (static utility class)
    }

    /**
     * Checks whether its worth doing diagnosis. E.g. whether the user is permitted to do diagnosis.
     * If all looks good diagnosis will be started. If something is not good enough notifications are shown.
     * Makes use of the {@link UserInteractionController}
     * By default notifications showing is set to true.
     *
     * @param uiController used to get necessary information
     */
    public static void startCheckedAnalysis(UserInteractionController uiController) {
        startCheckedAnalysis(uiController, true);
    }

    /**
     * Checks whether its worth doing diagnosis. E.g. whether the user is permitted to do diagnosis.
     * If all looks good diagnosis will be started. If something is not good enough notifications are shown.
     * Makes use of the {@link UserInteractionController}
     *
     * @param uiController       used to get necessary information
     * @param showNotifications  if false no notifications will be shown
     */
    public static void startCheckedAnalysis(UserInteractionController uiController, boolean showNotifications) {
        // check permission
        if (!uiController.isUserDiagnosisPermitted()) {
            showNotification("diagnosisTools.noPermission", Notification.Type.WARNING_MESSAGE, showNotifications);
            logger.warn("The diagnosis could not be started because the user is not permitted to do this!");
            return;
        }

        // check suitable asset
        Optional<AssetEntity> optionalAsset = uiController.getCurrentAsset();
        if (!optionalAsset.isPresent()) {
            showNotification("diagnosisTools.noAsset", Notification.Type.ERROR_MESSAGE, showNotifications);
            logger.error("The diagnosis could not be started because no asset is currently selected!");
            return;
        } else {
            AssetEntity asset = optionalAsset.get();
            // Only assets of one of the diagnosis object types qualify; any other asset type stops
            // here.
            if (!asset.isA(EntityType.getDOs())) {
                showNotification("diagnosisTools.noDiagnosisObject", Notification.Type.WARNING_MESSAGE, showNotifications);
                logger.warn("The diagnosis could not be started because the currently selected asset is no " +
                        "diagnosis object but {}", asset.getEntityTypes().toArray());
                return;
            }
        }

        // check recording
        if (uiController.getCurrentUserRecording().isEmpty()) {
            showNotification("diagnosisTools.noRecording", Notification.Type.WARNING_MESSAGE, showNotifications);
            logger.warn("The diagnosis could not be started because no recording is currently selected!");
            return;
        }

        // check channel
        if (uiController.getCurrentChannelMeta() == null) {
            showNotification("diagnosisTools.noChannel", Notification.Type.WARNING_MESSAGE, showNotifications);
            logger.warn("The diagnosis could not be started because no channel is currently selected!");
            return;
        }
        // Everything is fulfilled to start an analysis!
        uiController.startAnalysis();
    }

    /**
     * Null arguments are rejected even when notifications are switched off, so callers must always
     * pass an id and a type.
     */
    private static void showNotification(final String notificationID, Notification.Type type, boolean condition) {
        Objects.requireNonNull(notificationID, "Notification id must not be null!");
        Objects.requireNonNull(type, "Notification type must not be null");
        if (condition) {
            Notification.show(t.text(notificationID), type);
        }
    }
}
