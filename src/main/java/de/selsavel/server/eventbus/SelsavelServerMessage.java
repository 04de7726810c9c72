/*
 * Base type for bus messages, carrying an ID and a number that default to null and -1.
 */
package de.selsavel.server.eventbus;

public abstract class SelsavelServerMessage {
	protected String messageID;
	protected int messageNumber;
	public SelsavelServerMessage() {
		this.messageNumber = -1;
		this.messageID = null;
	}
	
	public SelsavelServerMessage(String messageID, int messageNumber) {
		super();
		this.messageID = messageID;
		this.messageNumber = messageNumber;
	}
	
	/**
	 * True when this message's class equals type or extends it; for example, any message tested
	 * against SelsavelServerMessage.class.
	 */
	public <T extends SelsavelServerMessage> boolean isOfType(Class<T> type) {
		return type.isAssignableFrom(this.getClass());
	}

	public String getMessageID() {
		return messageID;
	}

	public int getMessageNumber() {
		return messageNumber;
	}
	
}
