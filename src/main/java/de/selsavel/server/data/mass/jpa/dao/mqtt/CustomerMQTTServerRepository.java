/*
 * Spring Data repository giving basic create, read, update and delete access to
 * CustomerMQTTServerEntity rows keyed by Long ids.
 */
package de.selsavel.server.data.mass.jpa.dao.mqtt;

import de.selsavel.server.data.mass.jpa.entities.mqtt.CustomerMQTTServerEntity;

import org.springframework.data.repository.CrudRepository;

public interface CustomerMQTTServerRepository extends CrudRepository<CustomerMQTTServerEntity, Long> {
}
