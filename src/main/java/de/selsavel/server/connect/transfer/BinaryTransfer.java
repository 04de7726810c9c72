package de.selsavel.server.connect.transfer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import de.selsavel.connect.messages.ControlMessage;
import de.selsavel.server.connect.SelsavelServerConnector;
import de.selsavel.server.connect.ToolConnector;
import de.selsavel.server.connect.transfer.header.BinaryTransferHeader;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.NotImplementedException;

import websocketclient.ConimonBinaryObject;

/**
 * Collects the chunks of a binary transfer and reassembles them into one payload
 * <p>
 * - Can close the transfer and request the removal of its chunks
 */
public class BinaryTransfer implements ConimonBinaryObject {

    private long processId = 0;
    protected List<byte[]> chunks = null;
    protected BinaryTransferHeader transferHeader = null;
    protected ToolConnector owner = null;
    protected static Gson gson = new GsonBuilder().create();

    public static final String GET_CHUNK = "get_chunk";
    public static final String REMOVE_CHUNK = "remove_chunk";

    public void setOwner(ToolConnector owner) {
        this.owner = owner;
    }

    public long getProcessId() {
        return processId;
    }

    /**
     * Returns a list of indexes of missing chunks in ascending order
     * @return List of integers where missing packages are stored
     */
    public List<Integer> getMissingChunks() {
        Objects.requireNonNull(chunks, "Add a chunk with the initial data first");
        List<Integer> missingChunks = new ArrayList<>();
        for (int i = 0; i < chunks.size(); i++) {
            if (chunks.get(i) == null) {
                missingChunks.add(i);
            }
        }
        return missingChunks;
    }

    /**
     * Adds a chunk to the transfer process
     * @param chunk Chunk data streamed from the input
     * @return true if it was possible to add the chunk successfully
     * @throws IOException Caused when the InputStream cannot be read correctly
     */
    public boolean addChunk(DataInputStream chunk) throws IOException {
        BinaryTransferHeader transferHeader = decodeMessageHeader(chunk);
        return addChunk(chunk, transferHeader);
    }

    /**
     * Adds a chunk to the transfer process
     * @param chunk Buffer to load the payload from
     * @param transferHeader Transfer header included in the messages
     * @return true if it was possible to add the chunk successfully
     * @throws IOException Caused when the InputStream cannot be read correctly
     */
    public boolean addChunk(DataInputStream chunk, BinaryTransferHeader transferHeader) throws IOException {
        if (transferHeader.getChunkIndex() < 0 || transferHeader.getPayloadLength() < 0) {
            throw new IllegalArgumentException("Invalid chunk index or payload length");
        }
        if (this.chunks == null) {
            if (transferHeader.getChunkIndex() != 0) {
                throw new IllegalArgumentException("Can only start a package transfer with the first chunk");
            }
            processId = transferHeader.getReplyId();
            chunks = new ArrayList<>(transferHeader.getChunkCount());
            for (int i = 0; i < transferHeader.getChunkCount(); i++) {
                chunks.add(null);
            }
            this.transferHeader = transferHeader;
        }
        if (transferHeader.getChunkIndex() < this.transferHeader.getChunkCount()) {
            // Wait while we read the bytes
            byte[] bytes = chunk.readNBytes(transferHeader.getPayloadLength());
            if (bytes.length != transferHeader.getPayloadLength()) {
                throw new EOFException("Chunk payload is shorter than announced");
            }
            if (chunks.get(transferHeader.getChunkIndex()) != null) {
                throw new IllegalArgumentException("Target chunk already received");
            }
            chunks.set(transferHeader.getChunkIndex(), bytes);
            return true;
        }
        return false;
    }

    /**
     * Returns the header and its readable properties included in the first bytes from a chunk object
     * @param chunk The chunk stream containing the required data
     * @return BinaryTransferHeader if the build header is valid and has all its fields filled
     */
    public static BinaryTransferHeader decodeMessageHeader(DataInputStream chunk) throws IOException {
        int headerLength = chunk.readInt();
        if (headerLength < 0) {
            throw new IOException("Invalid header length " + headerLength);
        }
        byte[] headerArray = chunk.readNBytes(headerLength);
        String headerString = new String(headerArray, StandardCharsets.UTF_8);
        try {
            BinaryTransferHeader transferHeader = gson.fromJson(headerString, BinaryTransferHeader.class);
            if (!transferHeader.requiredFieldsSet()) {
                return null;
            }
            transferHeader.setRaw(headerString);
            return transferHeader;
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    public void close() {
        if (this.chunks != null) {
            if (this.owner != null) {
                for (int i = 0; i < chunks.size(); i++) {
                    requestRemoveChunk(this.owner, processId, i);
                }
            }
            chunks.clear();
        }
    }

    /**
     * Creates the {@link ControlMessage} for requesting the removal of one packet from the client
     * @param connector The connector which holds the binary transfer process on its side
     * @param processId The id of the binary process where data was loaded from
     * @param chunkIndex Index of the {@link BinaryTransfer} package to be removed
     * @return Control message reference id;
     */
    public static long requestRemoveChunk(ToolConnector connector, long processId, int chunkIndex) {
        Objects.requireNonNull(connector);
        if (SelsavelServerConnector.exists()) {
            Map<String, Object> chunkRequestParameters = new HashMap<>();
            chunkRequestParameters.put("processId", processId);
            chunkRequestParameters.put("chunkIndex", chunkIndex);
            ControlMessage controlMessage = new ControlMessage(REMOVE_CHUNK, gson.toJsonTree(chunkRequestParameters));

            MessageTransferManager messageTransferManager = SelsavelServerConnector.get().getMessageTransferManager();
            messageTransferManager.submitMessage(connector, controlMessage, true, 3, Duration.ofSeconds(3));

            return controlMessage.getMsgId();
        }
        throw new IllegalStateException("Init SelsavelServerConnector first");
    }

    /**
     * Appends new control messages to the current transfer process and adds the msgId to the process
     * @param transferProcess The transferProcess where the messages where already added to
     * @param initialMessage The message where the binary process was started
     * @param chunkIndexes List of upcoming integers which should be sent to the client
     * @return List of the msgIds to get notified about failed requests
     */
    public static List<Long> requestChunks(MessageTransferProcess transferProcess, MessageTransferProcess.TransferMessage initialMessage, List<Integer> chunkIndexes) {
        List<ControlMessage> controlMessages = new ArrayList<>();
        for (int chunkIndex : chunkIndexes) {
            Map<String, Object> chunkRequestParameters = new HashMap<>();
            chunkRequestParameters.put("processId", initialMessage.getMessage().getMsgId());
            chunkRequestParameters.put("chunkIndex", chunkIndex);
            controlMessages.add(new ControlMessage(GET_CHUNK, gson.toJsonTree(chunkRequestParameters)));
        }
        transferProcess.addMessages(controlMessages, false, initialMessage.getMaxSendingAttempts(), initialMessage.getTimeout());
        return controlMessages.stream().map(ControlMessage::getMsgId).collect(Collectors.toList());
    }

    boolean isComplete() {
        return getMissingChunks().isEmpty();
    }

    public enum TransferHeader {
        RAW("raw", String.class); // Use raw for binary messages without a defined class for the property

        private String headerKey;
        private Class<?> valueClass;

        TransferHeader(String headerKey, Class<?> valueClass) {
            this.headerKey = headerKey;
            this.valueClass = valueClass;
        }

        public String getHeaderKey() {
            return headerKey;
        }

        public Class<?> getValueClass() {
            return valueClass;
        }
    }

    @Override
    public Map<String, Object> getHeaders() {
        Map<String, Object> headers = new HashMap<>();
        if (TransferHeader.RAW.getValueClass() != transferHeader.getRaw().getClass()) {
            throw new IllegalArgumentException("Expected raw header of type " + TransferHeader.RAW.getDeclaringClass().getSimpleName());
        }
        headers.put(TransferHeader.RAW.getHeaderKey(), transferHeader.getRaw());
        return headers;
    }

    public ByteBuffer getPayload() {
        if (!isComplete()) {
            throw new IllegalStateException("Can only read the payload if the process has finished");
        }
        int payloadLength = 0;
        for (byte[] chunk : chunks) {
            payloadLength += chunk.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(payloadLength);
        for (byte[] chunk : chunks) {
            buffer.put(chunk);
        }
        buffer.flip();
        return buffer;
    }

    public void payloadToStream(ByteArrayOutputStream baos) throws IOException {
        throw new NotImplementedException("No usecase for this method");
    }

    @Override
    public void payloadFromStream(DataInputStream dis) throws IOException {
        addChunk(dis);
    }

}
