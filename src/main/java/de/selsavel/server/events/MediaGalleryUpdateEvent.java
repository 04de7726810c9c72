package de.selsavel.server.events;

import de.selsavel.server.eventbus.SelsavelServerMessage;

/**
 * The media galleries have been updated.
 *
 */
public class MediaGalleryUpdateEvent extends SelsavelServerMessage {
}
