/*
 * Checked exception raised when an MQTT client cannot be created or connected, with or without the
 * underlying cause.
 */
package de.selsavel.mqtt;

public class MqttConnectionException extends Exception {
	private static final long serialVersionUID = 7176055561685104854L;

	public MqttConnectionException(String message) {
		super(message);
	}

	public MqttConnectionException(String message, Throwable error) {
		super(message, error);
	}

}
