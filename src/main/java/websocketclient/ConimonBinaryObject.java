package websocketclient;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * A binary websocket message: a JSON header, read into the object, followed by a payload that the
 * object reads from the stream itself.
 */
public interface ConimonBinaryObject {

	/**
	 * @return the header fields of the message
	 */
	Map<String, Object> getHeaders();

	/**
	 * Reads the payload following the header.
	 */
	void payloadFromStream(DataInputStream dis) throws IOException;
}
