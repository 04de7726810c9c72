/*
 * Stands in for a device on the tool websocket. Three dynamic proxies make up a Session. Its async
 * remote records every text the server sends as JSON and reports the send complete at once. Its
 * basic remote answers each ping by passing the payload to the transfer manager as a pong, on
 * another thread. Tests wait for a command with awaitSent, then build text or chunked binary
 * replies carrying the request's msgId as replyId. These replies go to the running server
 * connector's transfer manager, tagged with the connector supplied at construction.
 */
package de.selsavel.server.connect;

import static org.assertj.core.api.Assertions.fail;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.websocket.RemoteEndpoint;
import javax.websocket.SendHandler;
import javax.websocket.SendResult;
import javax.websocket.Session;

/**
 * The device end of a tool's websocket session, in process: a {@link Session} whose sent texts the
 * test reads, and replies built in the wire format and handed to the server's transfer manager as
 * the endpoint would. Pings are answered with pongs.
 */
public class FakeToolSession {

	private static final Gson GSON = new Gson();
	/**
	 * Device message ids start at 5000000 and come from one counter shared by all fake sessions,
	 * so no two replies get the same id.
	 */
	private static final AtomicLong DEVICE_MSG_IDS = new AtomicLong(5_000_000);

	/**
	 * A copy-on-write list, because the server appends from its own threads while the test thread
	 * reads.
	 */
	private final List<JsonObject> sent = new CopyOnWriteArrayList<>();
	/**
	 * Index of the first sent message that awaitSent has not yet examined; everything before it
	 * counts as consumed.
	 */
	private final AtomicInteger read = new AtomicInteger();
	/**
	 * A supplier, because the connector exists only after this session has been handed to the
	 * server.
	 */
	private final Supplier<ToolConnector> connector;
	private final Session session;

	/**
	 * @param connector the connector the session belongs to, once created
	 */
	public FakeToolSession(Supplier<ToolConnector> connector) {
		this.connector = connector;
		final RemoteEndpoint.Async async = (RemoteEndpoint.Async) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { RemoteEndpoint.Async.class }, (proxy, method, args) -> {
					// Only the two-argument sendText with a SendHandler is recorded; the handler
					// is told of success right away, so the server treats every send as done.
					if ("sendText".equals(method.getName()) && args.length == 2) {
						sent.add(GSON.fromJson((String) args[0], JsonObject.class));
						((SendHandler) args[1]).onResult(new SendResult());
					}
					return null;
				});
		final RemoteEndpoint.Basic basic = (RemoteEndpoint.Basic) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { RemoteEndpoint.Basic.class }, (proxy, method, args) -> {
					if ("sendPing".equals(method.getName())) {
						final ByteBuffer payload = (ByteBuffer) args[0];
						// The pong is delivered asynchronously, so it never arrives while the
						// server is still inside sendPing.
						CompletableFuture.runAsync(() -> manager().onPongMessage(connector.get(), payload));
					}
					return null;
				});
		session = (Session) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Session.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "isOpen":
						return true;
					case "getId":
						return "fake-" + System.identityHashCode(proxy);
					case "getAsyncRemote":
						return async;
					case "getBasicRemote":
						return basic;
					case "equals":
						// equals and hashCode go by proxy identity, so each fake session counts as
						// distinct from every other.
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					case "toString":
						return "FakeToolSession";
					default:
						// Any other Session method returns null.
						return null;
					}
				});
	}

	public Session getSession() {
		return session;
	}

	/**
	 * The next message the server sends with this command (earlier ones with other commands are
	 * skipped); fails after 10 seconds.
	 */
	public JsonObject awaitSent(String command) throws InterruptedException {
		final long end = System.currentTimeMillis() + 10_000;
		while (System.currentTimeMillis() < end) {
			// Messages with other commands are consumed as they are skipped, so a later awaitSent
			// for that command will not find them.
			while (read.get() < sent.size()) {
				final JsonObject message = sent.get(read.getAndIncrement());
				if (command.equals(message.get("command").getAsString())) {
					return message;
				}
			}
			// Polls every 20 ms until the 10-second deadline passes.
			Thread.sleep(20);
		}
		// fail throws an AssertionError, so this return is never reached and only satisfies the
		// compiler.
		return fail("the server sent no " + command);
	}

	/** A text reply to the request, as the device sends it. */
	public void replyText(JsonObject request, JsonElement parameter) {
		final JsonObject reply = new JsonObject();
		reply.addProperty("msgId", DEVICE_MSG_IDS.incrementAndGet());
		// replyId ties the reply to its request, so the request must carry a numeric msgId.
		reply.addProperty("replyId", request.get("msgId").getAsLong());
		reply.add("command", request.get("command"));
		reply.add("jsonParameter", parameter);
		manager().onTextMessage(connector.get(), GSON.toJson(reply));
	}

	/**
	 * One chunk of a binary reply: 4-byte header length, JSON header, payload.
	 */
	public void replyBinary(JsonObject request, String command, JsonElement parameter, byte[] chunk, int chunkIndex,
			int chunkCount) {
		final JsonObject header = new JsonObject();
		header.addProperty("msgId", DEVICE_MSG_IDS.incrementAndGet());
		header.addProperty("replyId", request.get("msgId").getAsLong());
		header.addProperty("payloadLength", chunk.length);
		header.addProperty("chunkIndex", chunkIndex);
		header.addProperty("chunkCount", chunkCount);
		header.addProperty("command", command);
		header.add("jsonParameter", parameter);
		final byte[] headerBytes = GSON.toJson(header).getBytes(StandardCharsets.UTF_8);
		// Example: a 50-byte header and a 1000-byte chunk give a 1054-byte message whose first 4
		// bytes hold 50 in ByteBuffer's default big-endian order.
		final ByteBuffer message = ByteBuffer.allocate(4 + headerBytes.length + chunk.length);
		message.putInt(headerBytes.length).put(headerBytes).put(chunk);
		// The backing array is exactly as long as the message, so the stream ends right after the
		// chunk.
		final InputStream in = new ByteArrayInputStream(message.array());
		manager().onBinaryMessage(connector.get(), in);
	}

	private static de.selsavel.server.connect.transfer.MessageTransferManager manager() {
		// The transfer manager comes from the running server connector, so the server must be
		// started before any reply is sent.
		return SelsavelServerConnector.get().getMessageTransferManager();
	}
}
