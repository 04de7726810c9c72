/*
 * Routes outgoing messages and incoming replies between tool connectors and their queued transfer
 * processes. Every submit method builds a MessageTransferProcess, subscribes onProcessUpdate to
 * it, queues it and calls onProcessUpdate, which drops failed processes and lets startNextProcess
 * start a paused process of a connected tool. Incoming text, binary and pong messages are matched
 * to a queued process by reply id or ping payload; binary chunks accumulate in a BinaryTransfer
 * held per process until every chunk has arrived, and then the connector receives the result. All
 * access to the process queue and the binary map is guarded by synchronizing on queuedProcesses.
 * Connect and disconnect callbacks rebind and pause a tool's processes.
 */
package de.selsavel.server.connect.transfer;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import de.selsavel.connect.messages.ControlMessage;
import de.selsavel.server.connect.SelsavelServerConnector;
import de.selsavel.server.connect.ToolConnector;
import de.selsavel.server.connect.ability.Pingable;
import de.selsavel.server.connect.transfer.header.BinaryTransferHeader;
import de.selsavel.server.connect.transfer.header.MessageTransferHeader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the execution of the transfer processes and coordinates tool connectors to assign the callbacks to the right
 * tool connector when receiving a message
 */
public class MessageTransferManager {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Holds every live process and also serves as the lock for this list and binaryProcessData;
     * insertion order matters, because startNextProcess starts the earliest paused process of a
     * tool.
     */
    protected List<MessageTransferProcess> queuedProcesses = new ArrayList<>();
    /**
     * Partial binary replies per process; an entry exists only after that process's chunk 0 was
     * added, and it is removed when the transfer completes or the process is removed.
     */
    protected Map<MessageTransferProcess, BinaryTransfer> binaryProcessData = new HashMap<>();
    /**
     * Both executors are shared by every process this manager creates and are stopped only by
     * shutdown.
     */
    protected ExecutorService executorService = Executors.newCachedThreadPool();
    protected ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

    /**
     * Same as the overload below with one attempt running at the same time.
     */
    public MessageTransferProcess submitMessage(ToolConnector toolConnector, ControlMessage controlMessage, boolean dontNotifyOnBinary, int attempts, Duration attemptDuration) {
        return submitMessage(toolConnector, controlMessage, dontNotifyOnBinary, attempts, attemptDuration, 1);
    }

    /**
     * The process is keyed by the message's own msgId, so replies are later matched through
     * getTransferProcess by their reply id.
     */
    public MessageTransferProcess submitMessage(ToolConnector toolConnector, ControlMessage controlMessage, boolean dontNotifyOnBinary, int attempts, Duration attemptDuration, int attemptsAtTheSameTime) {
        Objects.requireNonNull(toolConnector, "ToolConnector is required for sending the message and therefore cannot be null");
        Objects.requireNonNull(controlMessage, "A ToolConnector cannot send null messsages");
        MessageTransferProcess messageTransferProcess = null;
        synchronized (queuedProcesses) {
            if (logger.isDebugEnabled()) {
                logger.debug("Schedule {} for {}", controlMessage.getCommand(), toolConnector.getToolId());
                // The +1 counts the process being built here, which is only queued below.
                logger.debug("{} has {} processes online={}", toolConnector.getToolId(), getToolProcesses(toolConnector).size() + 1, SelsavelServerConnector.get().isToolConnected(toolConnector.getToolId()));
            }
            messageTransferProcess = new MessageTransferProcess(toolConnector, executorService, scheduledExecutorService, controlMessage.getMsgId());
            messageTransferProcess.setTaskPoolSize(attemptsAtTheSameTime);
            messageTransferProcess.addMessage(controlMessage, dontNotifyOnBinary, attempts, attemptDuration);
            // The listener is registered before queuing so that every later state change of the
            // process reaches onProcessUpdate and can start the tool's next process.
            messageTransferProcess.addUpdateListener(this::onProcessUpdate);
            queuedProcesses.add(messageTransferProcess);
            // Called directly so a newly queued process may start at once when its tool is online
            // and none of the tool's processes is running.
            onProcessUpdate(messageTransferProcess);
        }
        return messageTransferProcess;
    }

    /**
     * The generated id is both the process id and the ping message id and is returned so the
     * caller can track the pong; findPongMessage later finds it by comparing payloads, not ids.
     */
    public Long submitPing(ToolConnector toolConnector, ByteBuffer pingPayload, int attempts, Duration attemptDuration) {
        Objects.requireNonNull(toolConnector, "ToolConnector is required for sending the message and therefore cannot be null");
        Objects.requireNonNull(pingPayload, "A ToolConnector cannot send null messsages");
        if (toolConnector instanceof Pingable) {
            synchronized (queuedProcesses) {
                long pingMessageId = ControlMessage.generateMessageId();
                MessageTransferProcess messageTransferProcess = new MessageTransferProcess(toolConnector, executorService, scheduledExecutorService, pingMessageId);
                messageTransferProcess.setTaskPoolSize(1);
                messageTransferProcess.addPingMessage(pingPayload, pingMessageId, attempts, attemptDuration);
                messageTransferProcess.addUpdateListener(this::onProcessUpdate);
                queuedProcesses.add(messageTransferProcess);
                onProcessUpdate(messageTransferProcess);
                return pingMessageId;
            }
        } else {
            throw new UnsupportedOperationException(toolConnector.getToolId() + " does not support ping packages");
        }
    }

    public MessageTransferProcess submitBinaryMessage(ToolConnector toolConnector, ByteBuffer payload, long msgId, boolean dontNotifyOnBinary, int attempts, Duration attemptDuration, int attemtpsAtTheSameTime) {
        Objects.requireNonNull(toolConnector, "ToolConnector is required for sending the message and therefore cannot be null");
        Objects.requireNonNull(payload, "A ToolConnector cannot send null messsages");
        Objects.requireNonNull(payload, "Message payload cannot be null");
        // Unlike submitMessage, the caller chooses msgId, and the process is queued before its
        // binary message is added; onProcessUpdate runs only after both.
        MessageTransferProcess transferProcess = new MessageTransferProcess(toolConnector, executorService, scheduledExecutorService, msgId);
        synchronized (queuedProcesses) {
            transferProcess.setTaskPoolSize(attemtpsAtTheSameTime);
            transferProcess.addUpdateListener(this::onProcessUpdate);
            queuedProcesses.add(transferProcess);
            transferProcess.addBinaryMessage(payload, msgId, dontNotifyOnBinary, attempts, attemptDuration);
            onProcessUpdate(transferProcess);
        }
        return transferProcess;
    }

    /**
     * Executors stop accepting tasks first; the loop always takes index 0 because removeProcess
     * removes that element from the list, which would break a for-each iteration with a
     * ConcurrentModificationException.
     */
    public void shutdown() {
        synchronized (queuedProcesses) {
            executorService.shutdown();
            scheduledExecutorService.shutdown();
            while (!queuedProcesses.isEmpty()) {
                removeProcess(queuedProcesses.get(0));
            }
        }
    }

    /**
     * Returns a list of processes to which a source tool has to send a message to
     */
    public List<MessageTransferProcess> getToolProcesses(ToolConnector toolConnector) {
        List<MessageTransferProcess> processes = new ArrayList<>();
        synchronized (queuedProcesses) {
            for (MessageTransferProcess process : queuedProcesses) {
                if (process.getToolConnector().getToolId().equals(toolConnector.getToolId())) {
                    processes.add(process);
                }
            }
        }
        return processes;
    }

    /**
     * Linear scan returning the first queued process that contains a transfer message with this
     * id, or null when none does.
     */
    public MessageTransferProcess getTransferProcess(long msgId) {
        synchronized (queuedProcesses) {
            for (MessageTransferProcess process : queuedProcesses) {
                if (process.containsTransferMessage(msgId)) {
                    return process;
                }
            }
        }
        return null;
    }

    public boolean removeProcess(MessageTransferProcess messageTransferProcess) {
        synchronized (queuedProcesses) {
            // A running process is paused so it stops sending before it leaves the queue.
            if (messageTransferProcess.getState() == MessageTransferProcess.ProcessState.Running) {
                messageTransferProcess.pause();
            }
            queuedProcesses.remove(messageTransferProcess);
            if (binaryProcessData.containsKey(messageTransferProcess)) {
                // Closing the transfer asks the owning connector to remove each of its chunks on
                // the tool side before the entry is dropped.
                binaryProcessData.get(messageTransferProcess).close();
                binaryProcessData.remove(messageTransferProcess);
            }
        }
        // Returns true whether or not the process was queued.
        return true;
    }

    public void onTextMessage(ToolConnector toolConnector, String message) {
        Objects.requireNonNull(message, "Message cannot be null");
        MessageTransferProcess messageTransferProcess = null;
        // Parsing happens outside the lock; a null header means invalid JSON or missing required
        // fields, and the message is only logged.
        MessageTransferHeader messageTransferHeader = parseJsonResponse(message);
        synchronized (queuedProcesses) {
            if (messageTransferHeader != null) {
                messageTransferProcess = getTransferProcess(messageTransferHeader.getReplyId());
                if (messageTransferProcess != null) {
                    messageTransferProcess.onMessageReceived(messageTransferHeader.getReplyId());
                } else {
                    // A reply to no known process gets a new empty process under the reply's
                    // msgId, which must already count as succeeded so the message is handed over
                    // and then dequeued below.
                    messageTransferProcess = new MessageTransferProcess(toolConnector, executorService, scheduledExecutorService, messageTransferHeader.getMsgId());
                    if (!messageTransferProcess.hasSucceeded()) {
                        throw new IllegalStateException("Process has no messages and should be complete");
                    }
                    queuedProcesses.add(messageTransferProcess);
                }
            } else {
                logger.info("Unable to parse header for: {}", message);
            }
        }
        // The connector receives the text only once its process has succeeded, and the callback
        // runs outside the lock so a slow connector does not hold up other threads using the
        // manager.
        if (messageTransferProcess != null && messageTransferProcess.hasSucceeded()) {
            messageTransferProcess.getToolConnector().onTextMessageReceived(message);
            synchronized (queuedProcesses) {
                queuedProcesses.remove(messageTransferProcess);
            }
        }
    }

    public void onBinaryMessage(ToolConnector toolConnector, InputStream message) {
        Objects.requireNonNull(message, "Message cannot be null");
        DataInputStream dataInputStream = new DataInputStream(message);
        BinaryTransferHeader messageTransferHeader;
        try {
            // Reads the int length and the JSON header, leaving the stream positioned at the chunk
            // payload that addChunk reads next.
            messageTransferHeader = BinaryTransfer.decodeMessageHeader(dataInputStream);
        } catch (IOException e) {
            logger.info("Could not decode header from binary message");
            return;
        }
        if (messageTransferHeader == null) {
            logger.warn("Received an invalid header in a binary response");
            return;
        }
        // Replies whose reply id matches no queued message are dropped without touching any
        // transfer.
        MessageTransferProcess messageTransferProcess = getTransferProcess(messageTransferHeader.getReplyId());
        if (messageTransferProcess == null) {
            logger.info("Received a response (replyId: {}) for an unknown process", messageTransferHeader.getReplyId());
            return;
        }
        boolean bTransferFinished = false;
        BinaryTransfer binaryTransfer = null;
        synchronized (queuedProcesses) {
            if (!binaryProcessData.containsKey(messageTransferProcess)) {
                // First chunk of this process: for example a header with chunkCount 4 and
                // chunkIndex 0 fills slot 0, getMissingChunks returns [1, 2, 3], and three chunk
                // requests are added to the same process.
                binaryTransfer = new BinaryTransfer();
                binaryTransfer.setOwner(messageTransferProcess.getToolConnector());
                try {
                    binaryTransfer.addChunk(dataInputStream, messageTransferHeader);
                    // The originating message supplies the attempt count and timeout reused for
                    // the chunk requests, and its msgId becomes their processId.
                    MessageTransferProcess.TransferMessage originMessage = messageTransferProcess.getTransferMessage(messageTransferHeader.getReplyId());
                    // Also starts the message sending of subsequent messages to the client
                    BinaryTransfer.requestChunks(messageTransferProcess, originMessage, binaryTransfer.getMissingChunks());
                    // The transfer is stored only after its first chunk was added and the requests
                    // were queued; when addChunk throws, no entry is kept, so a later chunk 0 can
                    // start the transfer again.
                    binaryProcessData.put(messageTransferProcess, binaryTransfer);
                    messageTransferProcess.onMessageReceived(messageTransferHeader.getReplyId());
                } catch (IllegalArgumentException e) {
                    logger.error("Received chunk {} before chunk 0", messageTransferHeader.getChunkIndex());
                    // addChunk rejects a first chunk whose index is not 0 (or whose index or
                    // length is negative) with IllegalArgumentException, and the reply's message
                    // is marked failed.
                    messageTransferProcess.onMessageFailed(messageTransferHeader.getReplyId());
                } catch (IOException exception) {
                    logger.warn("Unable to unpack package");
                }
            } else {
                try {
                    // For later chunks a duplicate index throws IllegalArgumentException, which is
                    // only logged.
                    binaryProcessData.get(messageTransferProcess).addChunk(dataInputStream, messageTransferHeader);
                    messageTransferProcess.onMessageReceived(messageTransferHeader.getReplyId());
                } catch (IOException exception) {
                    logger.warn("Unable to unpack package");
                } catch (IllegalArgumentException e) {
                    logger.warn(e.getMessage());
                }
            }
            // The transfer is only registered once its first chunk was added
            if (binaryProcessData.containsKey(messageTransferProcess)
                    && binaryProcessData.get(messageTransferProcess).isComplete()) {
                // The finished transfer leaves both structures under the lock so no other thread
                // can still add chunks to it or find its process.
                binaryTransfer = binaryProcessData.remove(messageTransferProcess);
                bTransferFinished = true;
                queuedProcesses.remove(messageTransferProcess);
            }
        }
        if (bTransferFinished) {
            // Runs outside the lock; since the transfer is complete, the connector can read its
            // payload.
            messageTransferProcess.getToolConnector().onBinaryMessageReceived(binaryTransfer);
        }
    }

    /**
     * Finds a ping message that has previously been sent and returns its messageId
     * @param toolConnector The connector to check for pending pong messages for
     * @param pongPayload The buffer containing the pong payload message
     * @return Optional containing a Long reference to an open pong request
     */
    public Optional<Long> findPongMessage(ToolConnector toolConnector, ByteBuffer pongPayload) {
        // ByteBuffer.equals compares only the remaining bytes of both buffers, so the positions of
        // the stored ping payload and the received pong decide whether they match.
        synchronized (queuedProcesses) {
            for (MessageTransferProcess process : queuedProcesses) {
                if (process.getToolConnector().getToolId().equals(toolConnector.getToolId())) {
                    for (Map.Entry<Long, MessageTransferProcess.TransferMessage> msg : process.getTransferMessages().entrySet()) {
                        // Only ping messages of processes of the same tool id are compared, and
                        // the first match wins.
                        if (msg.getValue().isPing() && msg.getValue().getBinaryMessage().equals(pongPayload)) {
                            return Optional.of(msg.getKey());
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    public void onPongMessage(ToolConnector toolConnector, ByteBuffer pongMessage) {
        Optional<Long> pongMessageId = findPongMessage(toolConnector, pongMessage);
        if (pongMessageId.isEmpty()) {
            logger.debug("{} received an unknown pong response {}", toolConnector.getToolId(), pongMessage.array());
        } else {
            MessageTransferProcess process = getTransferProcess(pongMessageId.get());
            if (process != null) {
                logger.debug("Received pong for message {}", pongMessageId.get());
                // Marking the ping received completes its process, which is then removed like any
                // other finished process.
                process.onMessageReceived(pongMessageId.get());
                removeProcess(process);
            } else {
                logger.error("Found ping msgId but process is missing");
            }
        }
    }

    /**
     * Callback from the connector that a tool has just connected to the websocket
     */
    public void onToolConnect(ToolConnector toolConnector) {
        Objects.requireNonNull(toolConnector, "Null cannot connect to the manager");
        logger.debug("{} connected", toolConnector.getToolId());
        // Queued processes of this tool are rebound to the new connector instance so later sends
        // use the current connection, and then the tool's next paused process may start.
        synchronized (queuedProcesses) {
            for (MessageTransferProcess process : queuedProcesses) {
                if (process.getToolConnector().getToolId().equals(toolConnector.getToolId())) {
                    process.setToolConnector(toolConnector);
                }
            }
            startNextProcess(toolConnector);
        }
    }

    public void onToolDisconnect(ToolConnector toolConnector) {
        Objects.requireNonNull(toolConnector, "Null cannot disconnect from manager");
        logger.debug("{} disconnected", toolConnector.getToolId());
        synchronized (queuedProcesses) {
            for (MessageTransferProcess process : queuedProcesses) {
                // This log runs for every queued binary transfer, whatever tool it belongs to;
                // only processes of the disconnecting tool are paused.
                if (binaryProcessData.containsKey(process)) {
                    logger.info("Paused process {} with {} missing chunks", binaryProcessData.get(process).getProcessId(), binaryProcessData.get(process).getMissingChunks().size());
                }
                if (process.getToolConnector().getToolId().equals(toolConnector.getToolId())) {
                    process.pause();
                }
            }
        }
    }

    /**
     * Called by each process on state changes and right after submission; failed processes leave
     * the queue, and a tool that is online and has this process not running gets its next paused
     * process started.
     */
    protected void onProcessUpdate(MessageTransferProcess process) {
        ToolConnector toolConnector = process.getToolConnector();
        synchronized (queuedProcesses) {
            if (process.hasFailed()) {
                queuedProcesses.remove(process);
            }
        }
        if (SelsavelServerConnector.get().isToolConnected(toolConnector.getToolId()) &&
                process.getState() != MessageTransferProcess.ProcessState.Running) {
            startNextProcess(process.getToolConnector());
        }
    }

    /**
     * - Starts the first paused process of the tool
     * - Starts nothing while another process of the tool is running
     */
    protected void startNextProcess(ToolConnector toolConnector) {
        // Example: with a queue of A (tool 1, Paused), B (tool 2, Running) and C (tool 1, Paused),
        // tool 1 has nothing running and A at index 0 is started; had C been running, nothing
        // would start.
        int nextProcessIndex = -1;
        boolean nextProcess = true;
        synchronized (queuedProcesses) {
            for (int i = 0; i < queuedProcesses.size(); i++) {
                MessageTransferProcess process = queuedProcesses.get(i);
                if (process.getToolConnector().getToolId().equals(toolConnector.getToolId())) {
                    // A single running process of the tool blocks starting any other, which keeps
                    // at most one process per tool started by this method at a time.
                    if (process.getState() == MessageTransferProcess.ProcessState.Running) {
                        nextProcess = false;
                        break;
                    } else if (process.getState() == MessageTransferProcess.ProcessState.Paused &&
                            nextProcessIndex == -1) {
                        nextProcessIndex = i;
                    }
                }
            }
            if (nextProcess && nextProcessIndex >= 0) {
                logger.debug("{} process started", toolConnector.getToolId());
                queuedProcesses.get(nextProcessIndex).start();
            }
        }
    }

    /**
     * Returns the MessageTransferHeader if it could be build and has all its required fields set.
     *
     * @param jsonHeaderBody Json string containing the header params
     * @return The parsed header, or null if it is invalid or incomplete
     */
    protected MessageTransferHeader parseJsonResponse(String jsonHeaderBody) {
        try {
            // JsonSyntaxException is a subclass of JsonParseException, so malformed JSON is caught
            // below and yields null like a header with missing required fields.
            Gson gson = new Gson();
            MessageTransferHeader header = gson.fromJson(jsonHeaderBody, MessageTransferHeader.class);
            if (!header.requiredFieldsSet()) {
                return null;
            }
            return header;
        } catch (JsonParseException e) {
            logger.debug("Received an invalid json response: {}", jsonHeaderBody);
            return null;
        }
    }

}
