/*
 * Looks up a target URL for a signal in a map read once from a JSON resource, trying the signal's
 * system id first and its channel name second, and returns empty when no map was loaded or neither
 * key matches.
 */
package de.selsavel.server.data.dataimport;

import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.data.mass.jpa.JpaMassAccessor;
import de.selsavel.tools.FileTools;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Translates a SystemId (or, if not mapped, the channel name) into a property URL given in the file 'channelUrlMapping.json'.
 */
public class DefaultChannelMapper {
	
	public static class ChannelMap {
		private final Map<String, String> mapBySystemId = Collections.emptyMap();
	}
	
	/**
	 * Loaded once, when the class is initialized; when this Optional is empty, map() always
	 * returns empty.
	 */
	private static final Optional<ChannelMap> optChannelUrlMapping = FileTools.loadJson(
			JpaMassAccessor.class.getResourceAsStream("/channelUrlMapping.json"),
			ChannelMap.class);
	
	public static Optional<String> map(SignalMetaData signalMetaData) {
		Objects.requireNonNull(signalMetaData);
		String targetUrl = null;
		if (optChannelUrlMapping.isPresent()) {
			// The system id wins: if both it and the channel name are keys, the system id's URL is
			// returned.
			if (optChannelUrlMapping.get().mapBySystemId.containsKey(signalMetaData.getSystemId())) {
				targetUrl = optChannelUrlMapping.get().mapBySystemId.get(signalMetaData.getSystemId());
			} else if (optChannelUrlMapping.get().mapBySystemId.containsKey(signalMetaData.getChannelName())) {
				targetUrl = optChannelUrlMapping.get().mapBySystemId.get(signalMetaData.getChannelName());
			}
		}
		// A key present but mapped to null also ends here as empty.
		if (targetUrl != null) {
			return Optional.of(targetUrl);
		} else {
			return Optional.empty();
		}
		
	}
	
}
