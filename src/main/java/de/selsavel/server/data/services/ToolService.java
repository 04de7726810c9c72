/*
 * Registers tools in projects: it makes sure a tool asset exists for a tool id and links that
 * asset as part of the project configuration. The instance methods open no transaction of their
 * own. They require the caller to have one active on the service's entity manager, which
 * verifyActiveTransaction checks. The static helpers derive a tool's realm from its login through
 * UserSummary.
 */
package de.selsavel.server.data.services;

import de.selsavel.server.connect.SelsavelTool;
import de.selsavel.server.connect.DataAcquisitionAssetEntityTemplateType;
import de.selsavel.server.connect.tool.dto.ToolDTO;
import de.selsavel.server.controller.tools.ToolAssignmentController;
import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.dao.CustomerManagerDAO;
import de.selsavel.server.data.mass.jpa.dao.DataAcquisitionAssetDAO;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetToAssetConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.DataAcquisitionAssetEntity;
import de.selsavel.server.data.realms.UserSummary;
import de.selsavel.type.PropertyValue;

import java.util.Optional;

public class ToolService extends AbstractEntityService {

    protected ToolService(AbstractRealmDAO<?> realmDAO) {
        super(realmDAO);
    }

    public void createToolTemplate(final String toolId,
                                   final CustomerProject project,
                                   final DataAcquisitionAssetEntityTemplateType toolTemplateType) {

        // Throws IllegalStateException unless the caller has a transaction open, because the
        // merges below depend on it.
        verifyActiveTransaction();
        // The UserDAO is built on the service's entity manager, so the lookup joins the caller's
        // transaction.
        final UserDAO uDao = new UserDAO(realmDAO.getEm());
        final DataAcquisitionAssetDAO dataAcquisitionAssetDAO = realmDAO.as(DataAcquisitionAssetDAO.class);
        
        // The tool id is used as the tool URL for this lookup.
        Optional<DataAcquisitionAssetEntity> optDae =  dataAcquisitionAssetDAO.getByToolUrl(toolId);
        
        final SelsavelTool newTool = uDao.findToolById(toolId);
        final DataAcquisitionAssetEntity toolEntity;
        // Reuse an existing tool asset, otherwise create an empty template
        if (optDae.isPresent()) {
        	DataAcquisitionAssetEntity dae = optDae.get();
        	dae.setToolUser(newTool.getToolAgent());
        	// An existing asset is reused, and only its tool user is replaced with the agent of
        	// the looked-up tool.
        	realmDAO.getEm().merge(dae);
        	toolEntity = dae;
        }
        else {        	
	        final DataAcquisitionAssetEntityTemplateService templateService = EntityServiceFactory.create(
	        		DataAcquisitionAssetEntityTemplateService.class, dataAcquisitionAssetDAO);
	        // A new asset whose tool user is the tool's agent.
	        toolEntity = templateService.createEmptyTemplate(newTool);
        }
        // Assign toolAsset to current project
        realmDAO.getEm().merge(new AssetToAssetConfigurationItem(toolEntity,
                PropertyValue.PartOf, project.getProjectConfiguration(), null));

    }

    public void createAndAssignTool(final CustomerProject project,
                                    final UserSummary toolSummary,
                                    final DataAcquisitionAssetEntityTemplateType toolTemplateType) {

        verifyActiveTransaction();
        // Records the project assignment on the same entity manager first, then builds the
        // template from the tool id that the controller returns.
        final SelsavelTool tool = ToolAssignmentController.addToolProjectAssignment(toolSummary, project, realmDAO.getEm());
        createToolTemplate(tool.getToolId(), project, toolTemplateType);
    }
    
    /**
     * The realm name is parsed from the tool id by UserSummary, and a separate CustomerManagerDAO
     * is opened for the lookup.
     */
    public static CustomerManager getRealmForTool(final String toolId) {
        final UserSummary toolSummary = new UserSummary(toolId);
        try (CustomerManagerDAO realmDao = new CustomerManagerDAO()) {
            return realmDao.getByName(toolSummary.getRealmName());
        }
    }
    
    /**
     * Touches no database; the DTO pairs the login with the realm name parsed from it.
     */
    public static ToolDTO getToolFromLogin(final String toolLogin) {
        final UserSummary toolSummary = new UserSummary(toolLogin);
        return new ToolDTO(toolLogin, toolSummary.getRealmName());
    }
    
    protected void verifyActiveTransaction() {
        if (!realmDAO.getEm().inTransaction()) {
            throw new IllegalStateException("The service does not manage transaction");
        }
    }
}
