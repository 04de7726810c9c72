package de.selsavel.server.data;

import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.ProjectWrapper;
import de.selsavel.server.data.mass.jpa.entities.UserSettings;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnit;

import org.springframework.stereotype.Service;

@Service
public class UserSettingsService {


    @PersistenceUnit
    private EntityManagerFactory entityManagerFactory;

    /**
     * Reads the LAST_PROJECT setting and loads the matching CustomerProject with a short-lived
     * entity manager built from the injected factory and closed by try-with-resources.
     */
    public CustomerProject getCurrentProject(UserSettings settings) {
        try (SelsavelEntityManager em = new SelsavelEntityManager(entityManagerFactory)) {
            // The stored value is cast to ProjectWrapper, so any other type throws
            // ClassCastException; a missing entry returns null, and em.find also yields null when
            // no project has that id.
            ProjectWrapper projectWrapper = (ProjectWrapper) settings.get(UserSettings.UserSettingsKey.LAST_PROJECT);
            if(projectWrapper == null)
                return null;
            return em.find(CustomerProject.class, projectWrapper.getProjectId());
        }
    }

}
