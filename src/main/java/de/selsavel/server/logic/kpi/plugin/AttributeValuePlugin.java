/*
 * Reads the value of one registered attribute for one entity within a customer project, as a
 * configurable plugin. run opens an AttributeDAO scoped to the project's realm, passes it the
 * parent entity, the project's configuration and the attribute with its value class, and returns
 * what the DAO finds. All three Config fields must be set before run.
 */
package de.selsavel.server.logic.kpi.plugin;

import de.selsavel.server.data.attributes.RegisteredAttribute;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.logic.featureExtraction.atomic.configurable.AbstractPlugin;

import java.util.Optional;

public class AttributeValuePlugin extends AbstractPlugin<Object, AttributeValuePlugin.Config> {

    public AttributeValuePlugin() {
        super(Config.class, Object.class);
    }

    public static class Config {

        AbstractEntity parent;

        RegisteredAttribute attributeId;

        CustomerProject project;

    }

    @Override
    public Object run() {
        return DAOs.with(AttributeDAO.class, config.project.getRealm(), dao -> {
            Optional<?> optResult = dao.getAttributeValue(
                    config.parent,
                    config.project.getProjectConfiguration(),
                    config.attributeId, config.attributeId.getValueClass());
            // An absent value comes back as null, not as an empty Optional.
            return optResult.orElse(null);
        });

    }

}
