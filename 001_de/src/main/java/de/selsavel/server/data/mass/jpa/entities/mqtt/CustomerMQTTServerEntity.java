package de.selsavel.server.data.mass.jpa.entities.mqtt;

import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;

import java.util.Objects;

import javax.persistence.Entity;

/**
 * The MQTT broker a customer manager uses instead of the default one: url and credentials. The
 * entry's id is the id of its customer manager, so it is found with
 * {@code findById(customerManager.getId())}.
 */
@Entity
public class CustomerMQTTServerEntity extends AbstractEntity {

	private String mqttUrl;

	private String username;

	private String password;

	/**
	 * For JPA only.
	 */
	public CustomerMQTTServerEntity() {
		super();
	}

	/**
	 * @param customerManager the persisted customer manager whose id becomes the id of this entry
	 * @param mqttUrl         broker url, e.g. "tcp://broker:1883"
	 */
	public CustomerMQTTServerEntity(CustomerManager customerManager, String mqttUrl, String username, String password) {
		super();
		Objects.requireNonNull(customerManager);
		if (!customerManager.isPersistent()) {
			throw new IllegalArgumentException("the customer manager must be persisted before!");
		}
		// A preset id is kept by the id generator, so the entry shares its customer manager's id.
		this.id = customerManager.getId();
		this.mqttUrl = mqttUrl;
		this.username = username;
		this.password = password;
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
