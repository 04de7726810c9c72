/*
 * Pairs a control message type with a payload for listeners that need data. It is needed because
 * the bare InteractionControlMessage constants throw on getPayload. The payload is stored as given
 * and may be null.
 */
package de.selsavel.server.userinteraction;

public class InteractionControlPayloadMessage<T> implements UserInteractionController.UserInteractionControlMessage<T> {

    final UserInteractionController.InteractionControlMessage messageType;
    final T payload;

    public InteractionControlPayloadMessage(UserInteractionController.InteractionControlMessage messageType, T payload) {
        this.messageType = messageType;
        this.payload = payload;
    }

    @Override
    public UserInteractionController.InteractionControlMessage getMessageType() {
        return messageType;
    }

    @Override
    public T getPayload() {
        return payload;
    }
}
