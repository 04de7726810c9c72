package de.selsavel.server.events;

import de.selsavel.server.eventbus.SelsavelServerMessage;

/**
 * Reload the configuration stored in the {@link IconThemeRepository}
 *
 */
public class MachineTreeIconsUpdateEvent extends SelsavelServerMessage {
}
