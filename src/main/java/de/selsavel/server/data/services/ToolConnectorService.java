/*
 * Finds a tool's data-acquisition asset in the service's realm, and resolves the project currently
 * selected in the tool user's settings. The project lookup is static and opens its own UserDAO, so
 * it needs no service instance.
 */
package de.selsavel.server.data.services;

import de.selsavel.server.SpringContext;
import de.selsavel.server.connect.SelsavelTool;
import de.selsavel.server.data.UserSettingsService;
import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.dao.DataAcquisitionAssetDAO;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.DataAcquisitionAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.UserSettings;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToolConnectorService extends AbstractEntityService {

    private static Logger logger = LoggerFactory.getLogger(ToolConnectorService.class);

    protected ToolConnectorService(AbstractRealmDAO<?> realmDAO) {
        super(realmDAO);
    }

    public Optional<DataAcquisitionAssetEntity> getToolDataAcquisitionAssetEntity(String toolId) {
        return realmDAO.as(DataAcquisitionAssetDAO.class).getByToolId(toolId);
    }

    /**
     * Returns empty when the tool is unknown, has no user settings, or has no current project.
     * Only the first two cases log a warning. A null id throws NullPointerException.
     */
    public static Optional<CustomerProject> getToolProject(String toolId) {
        Objects.requireNonNull(toolId);
        try (UserDAO uDao = new UserDAO()) {
            SelsavelTool tool = uDao.findToolById(toolId);
            if (tool != null) {
                UserSettings settings = tool.getToolAgent().getUserSettings();
                if (settings != null) {
                    // ofNullable turns a null current project into an empty result without
                    // logging.
                    return Optional.ofNullable(SpringContext.getBean(UserSettingsService.class)
                            .getCurrentProject(settings));
                }
                logger.warn("Tool {} has no user settings", toolId);
            } else {
                logger.warn("Tool {} not found as user", toolId);
            }
        }
        return Optional.empty();
    }

    /**
     * For example, "abc" gives "Tool abc".
     */
    public static String getToolIdString(String toolId) {
        return "Tool " + toolId;
    }
}
