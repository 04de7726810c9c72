/*
 * Maps a channel's metadata to an optional URL string for that channel.
 */
package de.selsavel.server.data.dataimport;

import de.selsavel.connect.messages.SignalMetaData;

import java.util.Optional;

@FunctionalInterface
public interface ChannelUrlMapper {
	
	public Optional<String> map(SignalMetaData meta);
}
