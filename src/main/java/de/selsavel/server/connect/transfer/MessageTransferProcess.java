package de.selsavel.server.connect.transfer;

import de.selsavel.connect.messages.ControlMessage;
import de.selsavel.server.connect.SendCallback;
import de.selsavel.server.connect.ToolConnector;
import de.selsavel.server.connect.ability.Pingable;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a message transfer process. The process gets a list of ControlMessages assigned and tries to
 * send them. While sending a message, it checks whether the message was successfully received or not. If the sending
 * of a message failed, the process tries to send the message again. Notice that if sending a message failed, the
 * process will continue to resend every message where a failure occurred, until the amount of attempts is reached or
 * the message was received.
 */
public class MessageTransferProcess {
	/**
	 * Logger instance for this class. 
	 */
	protected final Logger logger = LoggerFactory.getLogger(MessageTransferProcess.class);
	/**
	 * The unique identifier of this process. 
	 */
	private long processId = 0L;
	/**
	 * List of messages to send.
	 */
	protected Map<Long, TransferMessage> messages = new HashMap<>();
	/**
	 * List of all timeouts for their respective TransferMessage by their message id.
	 */
	protected Map<Long, ScheduledFuture<?>> queuedMessagesTimeoutHandler = new HashMap<>();
	/**
	 * List of all transfer tasks for their respective TransferMessage by their message id.
	 */
	protected Map<Long, Future<?>> queuedMessagesTaskHandler = new HashMap<>();
	/**
	 * List of all registered listeners for the process events. 
	 */
	private Map<UUID, Consumer<MessageTransferProcess>> processUpdateListeners = new HashMap<>();
	/**
	 * The tool connector used by the process to transfer messages.
	 */
	protected ToolConnector connector;
	/**
	 * The executor used by the transfer process 
	 */
	protected ExecutorService executor;
	/**
	 * The scheduled executor responsible for executing timeout related tasks.
	 */
	protected ScheduledExecutorService scheduledExecutor;
	/**
	 * Maximum amount of concurrent running tasks for this process. 
	 */
	private int taskPoolSize = 1;
	/**
	 * The state of the process. 
	 */
	private ProcessState state = ProcessState.Paused;

	/**
	 * Defines which states a process can have.
	 */
	public static enum ProcessState {	
		/**
		 * The process is actively sending messages.
		 */
		Running,
		/**
		 * The process is not sending messages.
		 */
		Paused,
		/**
		 * The process finished the job to tranfer messages and cannot recover from this state.
		 */
		Finished
	}
	
	/**
	 * Defines which state an ControlMessage in the transfer process can have.
	 */
	public static enum TransferState {
		/**
		 * The message was not send yet by the process. It may be the case that the message has not been send yet because: 
		 * A. The sending attempts have not been executed yet, B. The message send attempts have been aborted or
		 * C. Other tasks such as PING messages have not been executed yet. 
		 */
		NotSend, 
		/**
		 * A message send attempt has been passed through a WebsocketConnection without reporting a failure. 
		 * Notice that a "Send" state does not guarantee that a message has been received by the other site. 
		 */
		Send,
		/**
		 * A message send attempt reported a failure or the connection was closed before sending the message or 
		 * the timeout was triggered and the maximum attempts are reached. 
		 */
		Failed,
		/**
		 * A response for the message has been received.
		 */
		Succeeded
	}
	
	/**
	 * Defines which message type is handled by the TransferMessage;
	 */
	public static enum MessageType {
		/**
		 * ControlMessage sent and received by the websocket connection.
		 */
		TEXT, 
		/**
		 * ByteBuffer message that is used to store arbitrary data for their respective connection. This may be used
		 * to transmit logging files or other data that is not disclosed by the websocket communication. 
		 */
		BINARY, 
		/**
		 * PING payload usually used by connections implementing the Pingable interface. 
		 */
		PING
	}
	
	/**
	 * This class represents the timeout task of a TransferMessage. It basically calls the onMessageTimeout() method
	 * of the MessageTransferProcess with the respective message id. 
	 */
	private static class TransferMessageTimeout implements Runnable {

		MessageTransferProcess process;
		TransferMessage message;
		
		/**
		 * Creates a new Runnable which invokes onMessageTimeout() on the given process which reflects the given message.
		 * @param process Process to invoke onTimeout().
		 * @param message Message that will be used. 
		 */
		public TransferMessageTimeout(MessageTransferProcess process, TransferMessage message) {
			this.process = process;
			this.message = message;
		}
		
		/**
		 * Sets the respective message as timed out in the transfer process.
		 */
		@Override
		public void run() {
			// Text messages are keyed by their ControlMessage id and binary or ping messages by
			// their own id. This matches the key used in the messages map.
			process.onMessageTimeout(message.isText() ? message.getMessage().getMsgId() : message.getBinaryMessageId());
		}
	}
	
	/**
	 * This class represents the message sending task of a TransferMessage. 
	 */
	private static class TransferMessageSendingTask implements Runnable {

		private MessageTransferProcess process;
		private TransferMessage message;
		
		/**
		 * Creates a new Runnable which sends the given TransferMessage with the given process. 
		 * @param process Process used to send the message. 
		 * @param message TransferMessage to send.
		 */
		public TransferMessageSendingTask(MessageTransferProcess process, TransferMessage message) {
			this.process = process;
			this.message = message;
		}

		/**
		 * Sends the respective message and handles failed and successful flags. 
		 */
		@Override
		public void run() {
			message.send(process.getToolConnector());
			// Same key rule as the messages map: text uses the ControlMessage id, binary and ping
			// use the given id.
			long msgId = message.isText() ? message.getMessage().getMsgId() : message.getBinaryMessageId();
			// Marked as succeeded (when using send only messages)
			if (message.isSendOnly() && message.getTransferState() == TransferState.Send) {
				process.onMessageReceived(msgId);
			// Failed
			} else if (message.getTransferState() == TransferState.Failed && !message.canSend()) {
				process.onMessageFailed(msgId);
			}
		}
	}
	
	/**
	 * This class represents a notification task which is executed when an event is triggered by the MessageTransferProcess. 
	 */
	private static class TransferProcessNotification implements Runnable {

		private MessageTransferProcess updatedProcess;
		private Consumer<MessageTransferProcess> updateReceiver;
		
		/**
		 * Creates a new notification runnable for the given process.
		 * @param updatedProcess Process to update.
		 * @param updateReceiver MessageTransferProcess update listener. 
		 */
		public TransferProcessNotification(MessageTransferProcess updatedProcess, Consumer<MessageTransferProcess> updateReceiver) {
			this.updatedProcess = updatedProcess;
			this.updateReceiver = updateReceiver;
		}
		
		/**
		 * Sends the notification to the registered listener. 
		 */
		@Override
		public void run() {
			updateReceiver.accept(updatedProcess);
		}
	}
	
	/**
	 * This class represents a ControlMessage with transfer specific properties and contains the sending and timestamps.
	 */
	public static class TransferMessage {
		// Counter variable of sending messages
		private int sendingAttempts = 0;
		// Maximum amount of sending attempts
		private int maxSendingAttempts = 3;
		// Timeout set for this message
		private Duration timeout;
		// Flag indicating if the message was timed out
		private boolean timeoutTriggered = false;
		// State of sending the message
		private TransferState transferState = TransferState.NotSend;
		// State of MessageType of the payload
		private MessageType messageType = MessageType.TEXT;
		// Binary msg identifier
		private long byteMsgId = 0;
		// DateTime timestamp of the message transfer
		private DateTime sendTimeStamp = null;
		// Message to send
		private ControlMessage message = null;
		// Binary message to send
		private ByteBuffer byteMessage = null;
		/**
		 * Countdown latch needed for sending processes. 
		 */
		private CountDownLatch sendCallbackLatch;
		/**
		 * If the message is marked as "Send only", the process triggers a success event if the send() method of 
		 * the TransferMessage acknowledges the send attempt without failure. That means: Send only messages are
		 * considered to be "received" when the message is transferred through the tool connection which may be a 
		 * socket or a channel. For use cases in production environments this flag should be per default set to false,
		 * so that the process handles valid receipts for messages before stating that the message was received and has
		 * succeeded. 
		 */
		private boolean sendOnly = false;
		/**
		 * Lock guarding the transfer state and the sending attempts of this message.
		 */
		private final Object stateLock = new Object();
		
		/**
		 * Creates a new TransferMessage for the given ControlMessage. 
		 * @param message ControlMessage to send. 
		 * @param sendOnly Specifies if the message is send only. See class field description.
		 * @param maxSendingAttempts Maximum amount of send attempts for this message.
		 * @param timeout Timeout in which a response should be sent back for the message.
		 */
		public TransferMessage(ControlMessage message, boolean sendOnly, int maxSendingAttempts, Duration timeout){
			Objects.requireNonNull(message);
			Objects.requireNonNull(timeout);
			this.messageType = MessageType.TEXT;
			this.message = message;
			this.maxSendingAttempts = maxSendingAttempts;
			this.timeout = timeout;
			this.sendOnly = sendOnly;
			this.sendCallbackLatch = new CountDownLatch(1);
		}
		
		/**
		 * Creates a new TransferMessage with a binary payload. 
		 * @param byteMessage ByteBuffer to send. 
		 * @param msgId Message identifiert of this byte message.
		 * @param sendOnly Specifies if the message should trigger a receiver callback method when sent.
		 * @param maxSendingAttempts Maximum amount of send attempts for this message.
		 * @param timeout Timeout in which a response should be sent back for the message.
		 * @see MessageTransferProcess.TransferMessage#sendOnly
		 */
		public TransferMessage(ByteBuffer byteMessage, long msgId, boolean sendOnly, int maxSendingAttempts, Duration timeout) {
			Objects.requireNonNull(byteMessage);
			Objects.requireNonNull(timeout);
			this.messageType = MessageType.BINARY;
			this.byteMessage = byteMessage;
			this.byteMsgId = msgId;
			this.maxSendingAttempts = maxSendingAttempts;
			this.timeout = timeout;
			this.sendOnly = sendOnly;
			sendCallbackLatch = new CountDownLatch(1);
		}
		
		/**
		 * Creates a new TanferMessage with a binary payload and a specified message type.
		 * @param messageType Type of the message. Supported: "PING" and "BINARY". 
		 * @param byteMessage ByteBuffer to send.
		 * @param msgId Message identifier of this byte message.
		 * @param maxSendingAttempts Maximum amount of send attempts for this message.
		 * @param timeout Timeout in which a response should be sent back for the message. 
		 */
		public TransferMessage(MessageType messageType, ByteBuffer byteMessage, long msgId, int maxSendingAttempts, Duration timeout) {
			Objects.requireNonNull(messageType);
			Objects.requireNonNull(byteMessage);
			Objects.requireNonNull(timeout);
			// Text is rejected here. ControlMessages must use the first constructor.
			if (messageType.equals(MessageType.PING) || messageType.equals(MessageType.BINARY)) {
				// Supported types for byte messages
			} else {
				throw new UnsupportedOperationException("Cannot set a binary payload for message of type " + messageType.toString());
			}
			this.messageType = messageType;
			this.byteMessage = byteMessage;
			this.byteMsgId = msgId;
			this.maxSendingAttempts = maxSendingAttempts;
			this.timeout = timeout;
			// Ping and binary messages built this way are never send only, so they finish only
			// through onMessageReceived, a failure or a timeout.
			this.sendOnly = false;
			sendCallbackLatch = new CountDownLatch(1);
		}
		
		// Getter and setters
		
		/**
		 * @return Getter to how often the send attempts had been executed for this message.
		 */
		public int getSendingAttempts() {
			return sendingAttempts;
		}
		/**
		 * Getter for the maximum of send attempts for this message.
		 * @return Maximum sending attempts for this message.
		 */
		public int getMaxSendingAttempts() {
			return maxSendingAttempts;
		}
		/**
		 * Getter to when the last send attempt was started. 
		 * @return The Joda timestamp indicating when send() was called. <br>Notice that this is null before the first send attempt.
		 */
		public DateTime getSendTimeStamp() {
			return sendTimeStamp;
		}
		/**
		 * Getter of the current ControlMessage of this TransferMessage.
		 * @return The stored ControlMessage or null.
		 */
		public ControlMessage getMessage(){
			return message;
		}
		/**
		 * @return The stored binary payload or null.
		 */
		public ByteBuffer getBinaryMessage() {
			return byteMessage;
		}
		/**
		 * Getter for the timeout specified for this message. 
		 *  @return The timeout of the message. 
		 */
		public Duration getTimeout() {
			return timeout;
		}
		/**
		 * Getter indicating the current transfer state of this message. 
		 * @return The current transfer state of this message.
		 */
		public TransferState getTransferState(){
			synchronized (stateLock) {
				return transferState;
			}
		}
		/**
		 * Setter to set a new transfer state. Ignored once the message has timed out.
		 * @param transferState Next state of this object.
		 */
		protected void setTransferState(TransferState transferState){
			// After a timeout the state is frozen. Late write callbacks or a late valid response
			// cannot move the message out of its timed-out state.
			if (!isTimeoutCalled()) {
				this.transferState = transferState;
			}
		}
		
		/**
		 * @return If the message is marked as "Send only". See TransferMessage#sendOnly.
		 */
		public boolean isSendOnly() {
			return sendOnly;
		}
		
		/**
		 * @return if it is a text message.
		 */
		public boolean isText() {
			return messageType.equals(MessageType.TEXT);
		}
		
		/**
		 * @return if it is a byte message.
		 */
		public boolean isBinary() {
			return messageType.equals(MessageType.BINARY);
		}
		
		/**
		 * @return if it is a ping message.
		 */
		public boolean isPing() {
			return messageType.equals(MessageType.PING);
		}
		
		/**
		 * @return binary message msg id
		 */
		public long getBinaryMessageId() {
			return byteMsgId;
		}
		/**
		 * Sends the message and updates the internal properties (retries, timestamp) and state. <br>
		 * Notice: This method returns after the sending method of the connection returns only and does not block until
		 * the message has been received. 
		 * @param connector Used transport protocol object to send the message.
		 */
		public void send(ToolConnector connector) {
			synchronized (stateLock) {
				// When sending was already successful or succeeded, finish the processed message.
				if (this.getTransferState() == TransferState.Send || this.getTransferState() == TransferState.Succeeded){
					return;
				}
				// With no attempts left, the message is marked Failed without touching the
				// connector.
				if (canSend()){
					// Message can be send, do nothing
				} else {
					// No longer allowed to send, release lock
					this.setTransferState(TransferState.Failed);
					return;
				}
			}
			// Can be send and was not send before, send now
			while (this.canSend() && this.getTransferState() != TransferState.Send && this.getTransferState() != TransferState.Succeeded) {
				this.sendingAttempts++;
				synchronized (stateLock) {
					// Resets the state at the start of each attempt, so a Failed left by the
					// previous write does not remain the current state while this attempt runs.
					setTransferState(TransferState.NotSend);
				}
				this.sendTimeStamp = DateTime.now();
				if (messageType == MessageType.TEXT) {
					connector.sendAsText(message, new SendCallback() {
						@Override
						public void writeSuccess() {
							synchronized (stateLock) {
								setTransferState(TransferState.Send);
							}
							sendCallbackLatch.countDown();
						}

						@Override
						public void writeFailed(Throwable x) {
							synchronized (stateLock) {
								setTransferState(TransferState.Failed);
							}
							sendCallbackLatch.countDown();
						}
					});
				} else if (messageType == MessageType.BINARY) {
					connector.sendAsBinary(byteMessage, new SendCallback() {
						@Override
						public void writeSuccess() {
							synchronized (stateLock) {
								setTransferState(TransferState.Send);
							}
							sendCallbackLatch.countDown();
						}

						@Override
						public void writeFailed(Throwable x) {
							synchronized (stateLock) {
								setTransferState(TransferState.Failed);
							}
							sendCallbackLatch.countDown();
						}
					});
				} else if (messageType == MessageType.PING && connector instanceof Pingable) {
					((Pingable) connector).sendAsPing(byteMessage, new SendCallback() {
						@Override
						public void writeSuccess() {
							synchronized (stateLock) {
								setTransferState(TransferState.Send);
							}
							sendCallbackLatch.countDown();
						}

						@Override
						public void writeFailed(Throwable x) {
							synchronized (stateLock) {
								setTransferState(TransferState.Failed);
							}
							sendCallbackLatch.countDown();
						}
					});
				} else {
					// The connector cannot send this message type, so the attempt fails.
					synchronized (stateLock) {
						setTransferState(TransferState.Failed);
					}
					sendCallbackLatch.countDown();
				}
				try {
					// Each callback counts down the latch that was current when its attempt
					// started. A fresh latch is installed right after the wait, so the next loop
					// pass blocks on its own attempt and not on one that has already been
					// released.
					sendCallbackLatch.await();
					sendCallbackLatch = new CountDownLatch(1);
				} catch (InterruptedException e) {
					// Restores the interrupt flag for the executor, then gives back the attempt
					// that was in progress via abort().
					Thread.currentThread().interrupt();
					abort();
					return;
				}
			}
		}
		
		/**
		 * Updates the transfer state of this message if a failed answer was send from the other site. 
		 */
		public void responseFailed() {
			synchronized (stateLock) {
				if (this.getTransferState() != TransferState.Succeeded) {
					this.setTransferState(TransferState.Failed);
				}
			}
		}
		
		/**
		 * Updates the transfer state of this message if a valid answer was send from the other site. 
		 */
		public void responseValid() {
			synchronized (stateLock) {
				// A response that arrives after the timeout is ignored, so a timed-out message
				// never becomes Succeeded.
				if (!isTimeoutCalled()) {
					this.setTransferState(TransferState.Succeeded);
				}
			}
		}
		
		/**
		 * Timeout fires for this message. The number of sending attempts are set to the maximum and the state is failed.
		 */
		public void timeout() {
			synchronized (stateLock) {
				// Order matters. responseFailed() must run before the flag is set, because once
				// timeoutTriggered is true, setTransferState ignores every change. The state
				// therefore freezes as Failed, unless it was already Succeeded.
				this.responseFailed();
				this.timeoutTriggered = true;
				// Using up the budget makes canSend() false. This stops the send loop and
				// queueNext, and lets hasFailed() report the message.
				this.sendingAttempts = this.maxSendingAttempts;
			}
		}
		
		/**
		 * Aborts the sending of the message and sets the transfer state to not send. 
		 */
		public void abort() {
			synchronized (stateLock) {
				// Succeeded messages keep their state, so pausing does not undo confirmed
				// deliveries.
				if (this.getTransferState() != TransferState.Succeeded) {
					this.setTransferState(TransferState.NotSend);
					// Returns the attempt taken by an interrupted or paused send, so a later
					// restart still has the same number of tries.
					if (this.sendingAttempts > 0) {
						this.sendingAttempts--;
					}
				}
			}
		}
		
		/**
		 * If a timeout for this message called.
		 * @return Whether the timeout of this message has been triggered.
		 */
		public boolean isTimeoutCalled(){
			return this.timeoutTriggered;
		}
		
		/**
		 * Indicates if the message is allowed to be send. 
		 * @return The indicator whether the message can be send or not. 
		 */
		public boolean canSend(){
			return this.sendingAttempts < this.maxSendingAttempts;
		}
		
		@Override
		public String toString(){
			return "" + message.getMsgId() + " " + message.getCommand() + " " + transferState;
		}
	}

	/**
	 * Constructor to create a new transfer process for a tool connector.
	 * @param connector The connector used as transport tool to send messages. 
	 * @param executor Executor for creating transfer tasks in different threads. 
	 * @param scheduledExecutor Scheduled executor creating timeout tasks. 
	 * @param processId Unique process identifier.
	 */
	public MessageTransferProcess(ToolConnector connector, ExecutorService executor, ScheduledExecutorService scheduledExecutor, long processId){
		Objects.requireNonNull(connector, "Cannot send messages to a null tool");
		Objects.requireNonNull(executor, "Executor is needed for scheduling tasks and therefore cannot be null");
		Objects.requireNonNull(scheduledExecutor, "ScheduledExecutor is needed for scheduling tasks like timeouts and therefore cannot be null");
		this.connector = connector;
		this.executor = executor;
		this.scheduledExecutor = scheduledExecutor;
		this.processId = processId;
	}
	
	/**
	 * Changes the tool connection of the process. That means the process will be paused and then the used tool to continue the process
	 * is changed to the given new tool.
	 * @param connector New connection to use.
	 */
	public void setToolConnector(ToolConnector connector) {
		// Pausing first cancels queued tasks and timeouts bound to the old connector. Tasks
		// already running read the connector when they start.
		this.pause();
		this.connector = connector;
	}
	
	/**
	 * @return The ToolConnector used by this process.
	 */
	public ToolConnector getToolConnector() {
		return this.connector;
	}
	
	/**
	 * @return Current state of this process.
	 */
	public ProcessState getState(){
		return this.state;
	}
	
	/**
	 * Specifies the maximum of messages which may run concurrently in the same time in this process.  
	 * @param taskPoolSize Maximum amount of tasks, at least one.
	 */
	public void setTaskPoolSize(int taskPoolSize) {
		if (taskPoolSize < 1) {
			// A pool size below one would prevent any message from being queued.
			throw new IllegalArgumentException("Pool size cannot be less than 1");
		}
		this.taskPoolSize = taskPoolSize;
	}
	
	/**
	 * Returns the current task pool size. 
	 * @return How many task can be executed in parallel for this process. 
	 * @see MessageTransferProcess#setTaskPoolSize(int)
	 */
	public int getTaskPoolSize() {
		return this.taskPoolSize;
	}

	/**
	 * This method will add a single message to send with the process. 
	 * @param message ControlMessage to send.
	 * @param sendOnly Specifies if the message is considered received once it was sent.
	 * @param sendAttempts Amount of sending attempts before the message is considered as "Failed".
	 * @param timeout Timeout for the transfer process. 
	 * @see MessageTransferProcess#addMessages(List, boolean, int, Duration)
	 */
	public void addMessage(ControlMessage message, boolean sendOnly, int sendAttempts, Duration timeout) {
		// The same monitor is taken again inside addMessages. Java monitors are reentrant, so this
		// does not block.
		synchronized (this.messages) {
			this.addMessages(Arrays.asList(message), sendOnly, sendAttempts, timeout);
		}
	}
	
	/**
	 * This method will add as many messages as possible to send with the process.
	 * @param messagesBatch Messages to send.
	 * @param sendOnly Specifies if the messages are considered received once they were sent.
	 * @param sendAttempts Amount of sending attempts before the message is considered as "Failed".
	 * @param timeout Timeout for the transfer process. 
	 */
	void addMessages(List<ControlMessage> messagesBatch, boolean sendOnly, int sendAttempts, Duration timeout) {
		Objects.requireNonNull(messagesBatch, "Sending null messages is impossible");
		if (messagesBatch.contains(null)) {
			throw new NullPointerException("Sending null messages is impossible");
		}
		if (sendAttempts < 1) {
			throw new IllegalArgumentException("Sending attempts cannot be smaller than 1");
		}
		// Zero is allowed and disables the timeout for these messages.
		if (timeout.toMillis() < 0) {
			throw new IllegalArgumentException("Timeouts must be non negative");
		}
		synchronized (messages) {
			if (this.getState() == ProcessState.Finished) {
				throw new IllegalStateException("Cannot extend a finished process");
			}
			// Adding messages pauses a running process and requeues nothing. The caller must call
			// start() again to continue.
			this.pause();
			for (ControlMessage message : messagesBatch) {
				TransferMessage transferMessage = new TransferMessage(message, sendOnly, sendAttempts, timeout);
				// A message whose id already exists replaces the earlier entry, including its
				// attempt count and state.
				this.messages.put(message.getMsgId(), transferMessage);
			}
		}
	}

	/**
	 * This method will add a single byte message to send with the process. 
	 * @param byteMessage ByteBuffer to send.
	 * @param msgId Message identifier of this byte message. 
	 * @param sendOnly Specifies if the message should trigger a receiver callback method when sent.
	 * @param sendAttempts Amount of sending attempts before the message is considered as "Failed".
	 * @param timeout Timeout for the transfer process. 
	 */
	public void addBinaryMessage(ByteBuffer byteMessage, long msgId, boolean sendOnly, int sendAttempts, Duration timeout) {
		Objects.requireNonNull(byteMessage, "Sending null messages is impossible");
		if (sendAttempts < 1) {
			throw new IllegalArgumentException("Sending attempts cannot be smaller than 1");
		}
		if (timeout.toMillis() < 0) {
			throw new IllegalArgumentException("Timeouts must be non negative");
		}
		synchronized (messages) {
			if (this.getState() == ProcessState.Finished) {
				throw new IllegalStateException("Cannot extend a finished process");
			}
			this.pause();
			TransferMessage transferMessage = new TransferMessage(byteMessage, msgId, sendOnly, sendAttempts, timeout);
			// An existing entry with the same id, text or binary, is replaced.
			this.messages.put(msgId, transferMessage);
		}
	}

	/**
	 * This method will add a single ping message to send with the process. 
	 * @param pingPayload ByteBuffer to send.
	 * @param msgId Message identifier of this byte message. 
	 * @param sendAttempts Amount of sending attempts before the message is considered as "Failed".
	 * @param timeout Timeout for the transfer process. 
	 * @see MessageTransferProcess#addBinaryMessage(ByteBuffer, long, boolean, int, Duration)
	 */
	public void addPingMessage(ByteBuffer pingPayload, long msgId, int sendAttempts, Duration timeout) {
		Objects.requireNonNull(pingPayload, "Sending null messages is impossible");
		if (sendAttempts < 1) {
			throw new IllegalArgumentException("Sending attempts cannot be smaller than 1");
		}
		if (timeout.toMillis() < 0) {
			throw new IllegalArgumentException("Timeouts must be non negative");
		}
		synchronized (messages) {
			if (this.getState() == ProcessState.Finished) {
				throw new IllegalStateException("Cannot extend a finished process");
			}
			this.pause();
			TransferMessage transferMessage = new TransferMessage(MessageType.PING, pingPayload, msgId, sendAttempts, timeout);
			this.messages.put(msgId, transferMessage);
		}
	}
	
	/**
	 * Queues a message to the sending executor. Schedules a timeout of the message if the message is OK and not sent already to receive no response.
	 * @param message Message to queue.
	 * @param timeout Timeout of the message.
	 */
	private void queueMessage(final TransferMessage message, Duration timeout) {
		// Nothing is queued while the process is paused or finished.
		if (this.getState() != ProcessState.Running) {
			return;
		}
		synchronized (queuedMessagesTaskHandler) {
			// The pool limit counts queued or running sending tasks. When it is full, the message
			// waits until a finished message frees a slot through cancelMessageTasks and
			// onMessageUpdate.
			if (queuedMessagesTaskHandler.size() >= this.taskPoolSize) {
				return;
			}
		}
		long msgId = message.isText() ? message.getMessage().getMsgId() : message.getBinaryMessageId();
		synchronized (queuedMessagesTaskHandler) {
			if (!message.canSend()){
				return;
			}
			// Abort old task handler
			if (queuedMessagesTaskHandler.containsKey(msgId)) {
				Future<?> taskHandler = queuedMessagesTaskHandler.get(msgId);
				while (!taskHandler.isDone()) {
					taskHandler.cancel(true);
				}
				queuedMessagesTaskHandler.remove(msgId);
			}
			Runnable sendingTask = new TransferMessageSendingTask(this, message);
			if (logger.isDebugEnabled()) {
				if (message.getMessage() != null) {
					logger.debug("{} Send {} {}", connector.getToolId(), message.messageType, message.getMessage().getCommand());
				} else {
					logger.debug("{} Send {}", connector.getToolId(), message.messageType);
				}
			}
			queuedMessagesTaskHandler.put(msgId, executor.submit(sendingTask));
		}
		synchronized (queuedMessagesTimeoutHandler) {
			// A timeout is scheduled only once per message id and is not renewed on later
			// attempts. It covers the whole transfer of that message, not one attempt. A zero
			// timeout means no timeout at all.
			if (!queuedMessagesTimeoutHandler.containsKey(msgId) && timeout.toMillis() > 0) {
				Runnable messageTimeout = new TransferMessageTimeout(this, message);
				ScheduledFuture<?> messageTimeoutHandler = scheduledExecutor.schedule(messageTimeout, timeout.toMillis(), TimeUnit.MILLISECONDS);
				queuedMessagesTimeoutHandler.put(msgId, messageTimeoutHandler);
			}
		}
	}

	/**
	 * Invokes the sending methods of not send messages when such are available and were not invoked so far.
	 * The order of the sending is the iteration order of the message map.
	 */
	protected void queueNext() {
		if (this.state == ProcessState.Paused) {
			return;
		}
		synchronized (messages) {
			for (final Entry<Long, TransferMessage> transferMessage : messages.entrySet()) {
				synchronized (queuedMessagesTaskHandler) {
					// Stops scanning as soon as the pool is full. Remaining messages are picked up
					// on the next onMessageUpdate.
					if (queuedMessagesTaskHandler.size() >= this.taskPoolSize) {
						return;
					}
				}
				TransferMessage msg = transferMessage.getValue();
				TransferState transferState = msg.getTransferState();
				long msgId = msg.isText() ? msg.getMessage().getMsgId() : msg.getBinaryMessageId();
				// Send all not send messages
				if (transferState != TransferState.Send && transferState != TransferState.Succeeded && msg.canSend() && !queuedMessagesTaskHandler.containsKey(msgId)) {
					this.queueMessage(msg, msg.getTimeout());
				}
			}
		}
	}
	
	/**
	 * Pauses the current process. The queued transfers and timeouts of messages are cancelled and the messages are set
	 * into the "not send" state to be resend later by restarting the process. The transfer is changed to the state "Pause".
	 * Notice that this method does not stop other still running processes using this executors. They will continue to work and handle the messages.
	 * But the current process stops executing the timeout or sending attempts. 
	 */
	public void pause() {
		// Only a running process is paused. Repeated calls, or calls on a finished process, do
		// nothing and send no notification.
		if (this.state == ProcessState.Running) {
			this.state = ProcessState.Paused;
			// Pause timeouts 
			synchronized (this.queuedMessagesTimeoutHandler) {
				for (Entry<Long, ScheduledFuture<?>> messageTimeout : this.queuedMessagesTimeoutHandler.entrySet()) {
					messageTimeout.getValue().cancel(false);
				}
				this.queuedMessagesTimeoutHandler.clear();
			}
			// Abort transfer tasks (won't stop threads which are currently sending data)
			synchronized (this.queuedMessagesTaskHandler) {
				for (Entry<Long, Future<?>> messageTask : this.queuedMessagesTaskHandler.entrySet()){
					// cancel(false) does not interrupt a send already in progress. That send may still
					// complete and update its message.
					messageTask.getValue().cancel(false);
				}
				this.queuedMessagesTaskHandler.clear();
			}
			// Every unsucceeded message returns to NotSend with one attempt given back, so start()
			// resends it.
			synchronized (this.messages) {
				for (Entry<Long, TransferMessage> message : this.messages.entrySet()) {
					// Set "send" messages back
					message.getValue().abort();
				}
			}
			// Notify pause
			this.notifyProcessUpdate();
		}
	}
	
	/**
	 * Starts the process from paused and continues to send not send messages and triggers rescheduled timeouts.
	 * This will also notify all listeners of the start. But nothing happens if the thread pool was shutdown already.
	 */
	public void start() {
		// Only a paused process starts. Once either executor is shut down, start() does nothing.
		if (!this.executor.isShutdown() && !this.scheduledExecutor.isShutdown() && this.getState() == ProcessState.Paused) {
			this.state = ProcessState.Running;
			this.notifyProcessUpdate();
			this.queueNext();
		}
	}
	
	/**
	 * Returns the unmodifiable map of messages to be send.
	 * @return List of messages.
	 */
	public Map<Long, TransferMessage> getTransferMessages(){
		synchronized (messages) {
			// The returned view is backed by the live map, so it shows later additions and state
			// changes.
			return Collections.unmodifiableMap(messages);
		}
	}
	
	/**
	 * Indicates whether the message queue contains a TransferMessage of the given id. 
	 * @param msgId Message id (and the key) of the list.
	 * @return If the message queue contains the message. 
	 */
	public boolean containsTransferMessage(long msgId) {
		synchronized (messages) {
			return messages.containsKey(msgId);
		}
	}
	
	/**
	 * Returns a message of the list by the specified message id.
	 * @param msgId Message id (and the key) of the list. 
	 * @return TransferMessage set in the list.
	 */
	public TransferMessage getTransferMessage(long msgId){
		synchronized (messages) {
			return messages.get(msgId);
		}
	}
	
	/**
	 * Returns the success state of the process. A process that was sending messages can indicate if the transfer was
	 * finished by the state AND if the process has succeeded or failed. 
	 * @return If the set of messages was successfully send to the other site. Returns false when at least one message 
	 * did not succeeded. 
	 */
	public boolean hasSucceeded(){
		// The process was successful when every message has succeeded.
		synchronized (messages) {
			for (Entry<Long, TransferMessage> queuedMessage : messages.entrySet()) {
				// An empty map yields true.
				if (queuedMessage.getValue().getTransferState() != TransferState.Succeeded){
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * Returns the failed state of the process. When a message could not sent and confirmed by the other site, this message
	 * failed for some reason and the sending attempts are no longer available to send this message, as the process tried to resend it.
	 * @return Returns if any message of the list failed and cannot be send again.
	 */
	public boolean hasFailed(){
		synchronized (messages) {
			// Check if any message of the queue failed
			for (Entry<Long, TransferMessage> queuedMessage : messages.entrySet()) {
				TransferMessage msg = queuedMessage.getValue();
				// Failed alone is not enough. The message must also have no attempts left.
				if (msg.getTransferState() == TransferState.Failed && !msg.canSend()){
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Returns if a message of the process was successfully send. Notice that no receipt was received yet, because the message sending burden
	 * by the process just focuses on sending the messages and not receiving their respective receipts.
	 * @return Indicates whether any message is in the "Send" state.
	 */
	public boolean allMessagesSend() {
		// Check the messages for one that has been send successfully.
		synchronized (messages) {
			for (Entry<Long, TransferMessage> queuedMessage : messages.entrySet()) {
				TransferMessage msg = queuedMessage.getValue();
				// Returns true as soon as any single message is in Send, not only when all are.
				if (msg.getTransferState() == TransferState.Send){
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * This method should be called from a client subclass for valid received messages to confirm them to the process
	 * and update the process and message state.
	 * @param msgId ID of the processed message.
	 */
	public void onMessageReceived(long msgId) {
		synchronized (messages) {
			if (messages.containsKey(msgId)){
				this.cancelMessageTasks(msgId);
				messages.get(msgId).responseValid();
				this.onMessageUpdate();
			}
		}
	}
	
	/**
	 * Called when a message was not received by the other site or threw a failure on the other site.
	 * @param msgId ID of the failed message.
	 */
	public void onMessageFailed(long msgId) {
		synchronized (messages) {
			if (messages.containsKey(msgId)){
				this.cancelMessageTasks(msgId);
				TransferMessage message = messages.get(msgId);
				message.responseFailed();
				this.onMessageUpdate();
			}
		}
	}
	
	/**
	 * Notifies the process that a message went into the timeout state. This method marks the respective message as timed out. 
	 * @param msgId Message identifier of the message.
	 */
	public void onMessageTimeout(long msgId) {
		synchronized (messages) {
			if (messages.containsKey(msgId)){
				this.cancelMessageTasks(msgId);
				messages.get(msgId).timeout();
				this.onMessageUpdate();
			}
		}
	}
	
	/**
	 * Cancels all timeout and sending attempts related tasks for the message if the message was received or failed
	 * or timed out. 
	 * @param msgId Unique id of the message.
	 */
	private void cancelMessageTasks(long msgId) {
		synchronized (queuedMessagesTaskHandler) {
			if (queuedMessagesTaskHandler.containsKey(msgId)){
				// The task is cancelled without interrupting, so a sending thread that called this
				// from within its own task is not disturbed.
				Future<?> handler = queuedMessagesTaskHandler.remove(msgId);
				handler.cancel(false);
			}
		}
		synchronized (queuedMessagesTimeoutHandler) {
			if (queuedMessagesTimeoutHandler.containsKey(msgId)){
				ScheduledFuture<?> handler = queuedMessagesTimeoutHandler.remove(msgId);
				handler.cancel(false);
			}
		}
	}

	/**
	 * Informs the dynamic queue process when a status of a message was updated.
	 */
	protected void onMessageUpdate(){
		// Continue with next message unless the process succeeded or failed
		if (!this.hasSucceeded() && !this.hasFailed()) {
			this.queueNext();
		} else {
			// Finished process when all messages succeeded or one message failed
			if (this.messages.size() > 0) {
				// Finished is final. start() only leaves Paused, and the add methods throw once
				// the process is finished.
				this.state = ProcessState.Finished; 
			}
			// Notification about state
			this.notifyProcessUpdate();
		}
	}

	/**
	 * Adds a listener to this message transfer process. This listener is notified for certain events triggered by the process.
	 * The given listener will be called back if the process was paused, started, or finished because all messages
	 * succeeded or one message failed.
	 * @param listener Listener that will get notified of process updates.
	 * @return The generated UUID of this listener.
	 */
	public UUID addUpdateListener(Consumer<MessageTransferProcess> listener) {
		synchronized (processUpdateListeners) {
			UUID uuid = UUID.randomUUID();
			processUpdateListeners.put(uuid, listener);
			return uuid;
		}
	}
	
	/**
	 * Removes a listener by its uuid from this transfer process.
	 * @param listenerId UUID of the listener to remove. Removes nothing if UUID is not present in this process.
	 * @return If the listener was removed successfully by the UUID.
	 */
	public boolean removeUpdateListener(UUID listenerId){
		synchronized (processUpdateListeners) {
			if (processUpdateListeners.containsKey(listenerId)) {
				processUpdateListeners.remove(listenerId);
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Updates all listeners in other threads.
	 */
	protected void notifyProcessUpdate(){
		synchronized (processUpdateListeners) {
			if (!executor.isShutdown()) {
				for (Entry<UUID, Consumer<MessageTransferProcess>> listener : processUpdateListeners.entrySet()) {
					// Each listener runs as a separate executor task. It may see a later state
					// than the one that triggered the notification, and listeners added after a
					// shutdown are not called.
					executor.submit(new TransferProcessNotification(this, listener.getValue()));
				}
			}
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MessageTransferProcess) {
			// Identity is the process id alone. Two processes with the same id are equal whatever
			// their messages.
			return this.processId == ((MessageTransferProcess) obj).processId;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return Long.hashCode(processId);
	}
}
