package de.selsavel.server.controller.tools;

import de.selsavel.server.SpringContext;
import de.selsavel.server.connect.SelsavelTool;
import de.selsavel.server.data.UserSettingsService;
import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.DataAcquisitionAssetDAO;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.DataAcquisitionAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.UserSettings;
import de.selsavel.server.data.realms.UserSummary;
import de.selsavel.server.security.PermissionHelper;
import de.selsavel.type.PropertyValue;

import java.util.Objects;
import java.util.Optional;

import security.Subjects;

public class ToolAssignmentController {

    /**
     * Removes the link between the given {@link SelsavelTool} and the {@link CustomerProject} it is currently assigned to.
     * @param tool a {@link SelsavelTool} that is assigned to a {@link CustomerProject} to unlink from; must not be {@code null}.
     * @see #addToolProjectAssignment(UserSummary, CustomerProject, SelsavelEntityManager)
     */
    public static void removeToolProjectAssignment(SelsavelTool tool) {
        // A null tool fails here, before any transaction is opened.
        Objects.requireNonNull(tool);
        try (UserDAO udao = new UserDAO()) {
            udao.inTransaction(em -> {
                SelsavelUser toolAgent = udao.merge(tool.getToolAgent());
                // The old project is taken from the unmerged tool agent before the setting is
                // cleared, so the later lookup still knows which project to unlink from.
                CustomerProject oldProject = Optional.ofNullable(tool.getToolAgent().getUserSettings())
                        .map(SpringContext.getBean(UserSettingsService.class)::getCurrentProject).orElse(null);

                // This relies on the merged agent having user settings; if the agent has none,
                // this throws inside the transaction.
                toolAgent.getUserSettings().set(UserSettings.UserSettingsKey.LAST_PROJECT, null);

                if (oldProject != null) {
                    // Only when the tool had a project is its data acquisition asset looked up in
                    // that project's realm and its PartOf link to the project configuration
                    // removed.
                    Optional<DataAcquisitionAssetEntity> dae = DAOs.with(DataAcquisitionAssetDAO.class, oldProject.getRealm(), udao.getEm(), dad -> dad.getByToolUrl(tool.getToolId()));
                    if (dae.isPresent()) {
                        ConfigurationDAO cDao = new ConfigurationDAO(oldProject.getRealm(), udao.getEm());
                        cDao.removeItems(dae.get(), PropertyValue.PartOf, null, oldProject.getProjectConfiguration());
                    }
                }
            });
        }
    }

    /**
     * Creates a new assignment of the {@link SelsavelTool} identified via the {@link UserSummary} to the {@link CustomerProject}
     * given as {@code projectIn}. If no {@link SelsavelTool} with the login of that {@link UserSummary} exists yet, a new
     * {@link SelsavelTool} is created and, if there is a current user, that user is made its owner.
     *
     * @param toolSummary a {@link UserSummary} that represents an already created {@link SelsavelTool} or a new one; must not
     *                    be {@code null}
     * @param projectIn   a {@link CustomerProject} the tool shall be assigned to; must not be {@code null}.
     * @param entityManager the currently active {@link SelsavelEntityManager}.
     * @return the {@link SelsavelTool} that is now linked to the project given.
     * @throws IllegalStateException if the currently active {@link SelsavelEntityManager} has no active transaction.
     */
    public static SelsavelTool addToolProjectAssignment(UserSummary toolSummary, CustomerProject projectIn, SelsavelEntityManager entityManager) {
        Objects.requireNonNull(toolSummary);
        Objects.requireNonNull(projectIn);
        // The settings are persisted through entityManager outside udao's transaction, so an
        // active outer transaction is required.
        if (!entityManager.inTransaction()) {
            throw new IllegalStateException("Assignment without active transaction");
        }
        try (UserDAO udao = new UserDAO()) {
            String toolId = toolSummary.getLogin();

            CustomerProject project = udao.getInTransaction(em -> {
                // The project is merged and flushed before the tool is looked up or created, so it
                // is managed and its realm can be used for the new tool.
                CustomerProject p = em.merge(projectIn);
                em.flush();
                // A tool is created only when none exists with this login; an existing tool is
                // reused and just reassigned.
                if (udao.findToolById(toolId) == null) {
                    udao.createTool(p.getRealm(),toolId,null);
                    SelsavelTool newTool = udao.findToolById(toolSummary.getLogin());
                    SelsavelUser owner;
                    // With no current user, the new tool gets no owner.
                    if((owner = Subjects.getCurrentUser()) != null) {
                        PermissionHelper.makeOwnerNonTransactional(newTool, owner, owner.getDefaultCustomerManager(),entityManager);
                    }
                }

                return p;
            });

            SelsavelTool tool = udao.findToolById(toolId);
            // A fresh UserSettings object replaces whatever settings the agent had before, so
            // earlier settings entries are not carried over.
            UserSettings settings = new UserSettings(tool.getToolAgent(), false);
            settings.setCurrentProject(project);
            entityManager.persist(settings);

            tool.getToolAgent().setUserSettings(settings);
            entityManager.merge(tool.getToolAgent());

            return tool;
        }
    }

    /**
     * A tool whose agent has no settings counts as unassigned, not as an error.
     */
    public static boolean isToolAssignedToProject(SelsavelTool tool, CustomerProject project) {
        Objects.requireNonNull(tool);
        Objects.requireNonNull(project);

        UserSettings settings = tool.getToolAgent().getUserSettings();
        if (settings == null) {
            return false;
        }

        return project.equals(settings.getCurrentProject());
    }

    /**
     * Unlike the other methods, this does not check its argument for null, so a null tool causes a
     * NullPointerException.
     */
    public static boolean isToolLinkedToAnyProject(SelsavelTool tool) {
        UserSettings settings = tool.getToolAgent().getUserSettings();
        if (settings == null) {
            return false;
        }
        return settings.getCurrentProject() != null;
    }

    /**
     * Returns null both when there are no settings and when no current project is set.
     */
    public static CustomerProject getLinkedProject(SelsavelTool tool) {
        UserSettings userSettings;
        if ((userSettings = tool.getToolAgent().getUserSettings()) != null &&
                userSettings.getCurrentProject() != null) {
            return userSettings.getCurrentProject();
        }
        return null;
    }
}
