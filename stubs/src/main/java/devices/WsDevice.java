/*
 * Shared part of the websocket device stand-ins (VlxDevice, SonaphoneDevice): not a device itself.
 * It connects to the server's tool endpoint with the handshake headers, speaks the wire format the
 * server's transfer layer reads (MessageTransferManager, BinaryTransfer) and answers get_chunk.
 *
 * Text: Gson JSON of a control message {msgId, replyId, command, jsonParameter}.
 * Binary: 4-byte big-endian header length, UTF-8 JSON header {msgId, replyId, payloadLength,
 * chunkIndex, chunkCount, command, jsonParameter}, then the payload bytes of that chunk.
 */
package devices;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public abstract class WsDevice implements WebSocket.Listener {

	protected static final Gson GSON = new Gson();

	/**
	 * Largest payload part sent in one binary message; longer payloads are fetched chunk by chunk.
	 */
	private final int chunkSize;

	private final AtomicLong msgIds = new AtomicLong(1_000_000);
	/** Chunks of multi-chunk replies, by the id of the request they answer (the process id). */
	private final Map<Long, List<byte[]>> pendingChunks = new ConcurrentHashMap<>();
	private final Map<Long, JsonObject> pendingHeaders = new ConcurrentHashMap<>();
	private final CompletableFuture<String> closed = new CompletableFuture<>();

	private WebSocket webSocket;
	private StringBuilder text = new StringBuilder();
	private ByteBuffer binary = ByteBuffer.allocate(0);

	protected WsDevice(int chunkSize) {
		this.chunkSize = chunkSize;
	}

	/**
	 * Connects and blocks until the server closes the connection. Returns the process exit code: 1
	 * when the handshake is refused, 0 otherwise.
	 */
	public int run(String url, Map<String, String> headers) {
		final WebSocket.Builder builder = HttpClient.newHttpClient().newWebSocketBuilder();
		headers.forEach(builder::header);
		try {
			webSocket = builder.buildAsync(URI.create(url), this).join();
		} catch (CompletionException e) {
			if (e.getCause() instanceof WebSocketHandshakeException) {
				log("handshake refused by the server: HTTP "
						+ ((WebSocketHandshakeException) e.getCause()).getResponse().statusCode());
			} else {
				log("could not connect: " + e.getCause());
			}
			return 1;
		}
		log("connected to " + url + " as " + headers.get("toolid"));
		log("closed: " + closed.join());
		return 0;
	}

	/** Handles a text control message from the server. */
	protected abstract void onCommand(String command, JsonElement parameter, JsonObject message);

	/** Handles a binary message from the server; the header is already decoded. */
	protected void onBinaryCommand(JsonObject header, byte[] payload) {
		log("binary message ignored: " + header);
	}

	protected static void log(String text) {
		System.out.println(LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " " + text);
	}

	protected long nextMsgId() {
		return msgIds.incrementAndGet();
	}

	/** Answers a request with a text message. */
	protected synchronized void replyText(JsonObject request, String command, JsonElement parameter) {
		final JsonObject reply = new JsonObject();
		reply.addProperty("msgId", nextMsgId());
		reply.addProperty("replyId", request.get("msgId").getAsLong());
		reply.addProperty("command", command);
		reply.add("jsonParameter", parameter);
		webSocket.sendText(GSON.toJson(reply), true).join();
	}

	/**
	 * Answers a request with a binary payload: the first chunk now, the others when the server asks
	 * for them with get_chunk.
	 */
	protected void replyBinary(JsonObject request, String command, JsonElement parameter, byte[] payload) {
		final long processId = request.get("msgId").getAsLong();
		final List<byte[]> chunks = new ArrayList<>();
		for (int from = 0; from < payload.length || chunks.isEmpty(); from += chunkSize) {
			chunks.add(Arrays.copyOfRange(payload, from, Math.min(payload.length, from + chunkSize)));
		}
		final JsonObject header = new JsonObject();
		header.addProperty("command", command);
		header.add("jsonParameter", parameter);
		header.addProperty("chunkCount", chunks.size());
		if (chunks.size() > 1) {
			pendingChunks.put(processId, chunks);
			pendingHeaders.put(processId, header);
			log(command + ": " + payload.length + " bytes in " + chunks.size() + " chunks");
		}
		sendChunk(processId, header, chunks.get(0), 0);
	}

	private synchronized void sendChunk(long replyId, JsonObject header, byte[] chunk, int chunkIndex) {
		final JsonObject chunkHeader = header.deepCopy();
		chunkHeader.addProperty("msgId", nextMsgId());
		chunkHeader.addProperty("replyId", replyId);
		chunkHeader.addProperty("payloadLength", chunk.length);
		chunkHeader.addProperty("chunkIndex", chunkIndex);
		final byte[] headerBytes = GSON.toJson(chunkHeader).getBytes(StandardCharsets.UTF_8);
		final ByteBuffer message = ByteBuffer.allocate(4 + headerBytes.length + chunk.length);
		message.putInt(headerBytes.length).put(headerBytes).put(chunk).flip();
		webSocket.sendBinary(message, true).join();
	}

	/** get_chunk {processId, chunkIndex}: the chunk goes back as the reply to the get_chunk message. */
	private void onGetChunk(JsonObject message) {
		final JsonObject parameter = message.getAsJsonObject("jsonParameter");
		final long processId = parameter.get("processId").getAsLong();
		final int chunkIndex = parameter.get("chunkIndex").getAsInt();
		final List<byte[]> chunks = pendingChunks.get(processId);
		if (chunks == null || chunkIndex >= chunks.size()) {
			log("get_chunk for unknown chunk " + processId + "/" + chunkIndex);
			return;
		}
		sendChunk(message.get("msgId").getAsLong(), pendingHeaders.get(processId), chunks.get(chunkIndex), chunkIndex);
		if (chunkIndex == chunks.size() - 1) {
			pendingChunks.remove(processId);
			pendingHeaders.remove(processId);
		}
	}

	@Override
	public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
		text.append(data);
		if (last) {
			final String json = text.toString();
			text = new StringBuilder();
			try {
				final JsonObject message = GSON.fromJson(json, JsonObject.class);
				final String command = message.get("command").getAsString();
				if ("get_chunk".equals(command)) {
					onGetChunk(message);
				} else if (!"remove_chunk".equals(command)) {
					onCommand(command, message.get("jsonParameter"), message);
				}
			} catch (RuntimeException e) {
				log("could not handle " + json + ": " + e);
			}
		}
		ws.request(1);
		return null;
	}

	@Override
	public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
		final ByteBuffer joined = ByteBuffer.allocate(binary.remaining() + data.remaining());
		joined.put(binary).put(data).flip();
		binary = joined;
		if (last) {
			final ByteBuffer message = binary;
			binary = ByteBuffer.allocate(0);
			try {
				final byte[] headerBytes = new byte[message.getInt()];
				message.get(headerBytes);
				final byte[] payload = new byte[message.remaining()];
				message.get(payload);
				onBinaryCommand(GSON.fromJson(new String(headerBytes, StandardCharsets.UTF_8), JsonObject.class), payload);
			} catch (RuntimeException e) {
				log("could not handle a binary message: " + e);
			}
		}
		ws.request(1);
		return null;
	}

	/** The JDK answers each ping with a pong by itself; this only shows the heartbeat. */
	@Override
	public CompletionStage<?> onPing(WebSocket ws, ByteBuffer message) {
		log("ping");
		ws.request(1);
		return null;
	}

	@Override
	public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
		closed.complete(statusCode + " " + reason);
		return null;
	}

	@Override
	public void onError(WebSocket ws, Throwable error) {
		closed.complete("error " + error);
	}
}
