/*
 * Reads a KPI result stored as a Double attribute, named by the KPI id, on a recording within the
 * project's configuration.
 */
package de.selsavel.server.data.services;

import de.selsavel.server.data.attributes.RegisteredAttributeWrapper;
import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;

import java.util.Optional;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnit;

import org.springframework.stereotype.Service;

@Service
public class KpiResultService {

    @PersistenceUnit
    private EntityManagerFactory emf;

    public Optional<Double> getKpiResult(String kpiId, RecordingMetaDataEntity recording, CustomerProject project) {
        // The DAO runs on a fresh entity manager from the injected factory and is closed by
        // try-with-resources once the value has been read.
        try(AttributeDAO attributeDao = new AttributeDAO(project.getRealm(), new SelsavelEntityManager(emf))) {
            return attributeDao.getAttributeValue(recording, project.getProjectConfiguration(),
                    new RegisteredAttributeWrapper(kpiId, Double.class), Double.class);
        }
    }
}
