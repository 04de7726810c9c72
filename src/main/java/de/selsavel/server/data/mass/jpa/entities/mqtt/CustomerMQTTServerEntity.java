package de.selsavel.server.data.mass.jpa.entities.mqtt;

import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;

import javax.persistence.Entity;

/**
 * The MQTT broker a customer manager uses instead of the default one: url and credentials. The
 * entry's id is the id of its customer manager, so it is found with
 * {@code findById(customerManager.getId())}.
 */
@Entity
public class CustomerMQTTServerEntity extends AbstractEntity {

	/**
	 * There are no setters or constructor arguments, so these fields are only filled when JPA
	 * loads a row.
	 */
	private String mqttUrl;

	private String username;

	private String password;

	/**
	 * For JPA only.
	 */
	public CustomerMQTTServerEntity() {
		super();
	}

	public String getMqttUrl() {
		return mqttUrl;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

}
