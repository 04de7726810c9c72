package de.selsavel.connect.messages;

import com.google.gson.JsonElement;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Text message exchanged with measurement tools, as Gson JSON:
 * {@code {"command": ..., "jsonParameter": ..., "msgId": ..., "replyId": ...}}. A new message gets
 * a unique id; a reply names the id of the request in {@code replyId} (0 for none).
 */
public class ControlMessage {

	/**
	 * Starts at 0 and is incremented before use, so the first id is 1 and 0 stays free to mean "no
	 * reply".
	 */
	private static final AtomicLong MESSAGE_IDS = new AtomicLong();

	private String command;
	private JsonElement jsonParameter;
	private long msgId;
	private long replyId;

	/**
	 * A message without parameters.
	 */
	public ControlMessage(String command) {
		this(command, null);
	}

	/**
	 * @param command       the command (or topic) of the message
	 * @param jsonParameter its parameters, may be null
	 */
	public ControlMessage(String command, JsonElement jsonParameter) {
		this.command = command;
		this.jsonParameter = jsonParameter;
		// There is no no-arg constructor for Gson to call, so messages read from JSON keep the
		// msgId of the JSON.
		this.msgId = generateMessageId();
	}

	/**
	 * @return a message id not handed out before by this server run (1, 2, ...)
	 */
	public static long generateMessageId() {
		// incrementAndGet is atomic, so threads building messages at the same time never get the
		// same id.
		return MESSAGE_IDS.incrementAndGet();
	}

	public String getCommand() {
		return command;
	}

	/**
	 * @return the parameters, or null for none
	 */
	public JsonElement getJsonParameter() {
		return jsonParameter;
	}

	/**
	 * @return whether the message carries parameters (not null and not JSON null)
	 */
	public boolean isWithParams() {
		return jsonParameter != null && !jsonParameter.isJsonNull();
	}

	public long getMsgId() {
		return msgId;
	}
}
