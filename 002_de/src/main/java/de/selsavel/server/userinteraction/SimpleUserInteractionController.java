package de.selsavel.server.userinteraction;

/**
 * Adds nothing to its superclass; it only makes the abstract controller instantiable.
 */
public class SimpleUserInteractionController extends AbstractUserInteractionController {

}
