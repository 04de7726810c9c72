/*
 * Callback for typed control messages, registered through addExtendedListener.
 */
package de.selsavel.server.userinteraction;

@FunctionalInterface
public interface UserInteractionListener<T> {
    void accept(UserInteractionController.UserInteractionControlMessage<T> message);
}
