/*
 * Send callback tied to one tool connector. A failed write is published as a tool error event for
 * that connector. A successful write does nothing while publishSuccess keeps the false value the
 * constructor sets.
 */
package de.selsavel.server.connect;

import de.selsavel.server.connect.event.ToolCommunication;
import de.selsavel.server.connect.event.ToolErrorMessage;

public class PublishedSendCallback implements SendCallback {

    /**
     * Connector that each error event from this callback is published for.
     */
    private final ToolConnector toolConnector;

    private boolean publishSuccess;

    public PublishedSendCallback(final ToolConnector toolConnector) {
        this.toolConnector = toolConnector;

        publishSuccess = false;
    }

    @Override
    public void writeFailed(final Throwable exception) {
        ToolCommunication.publishEvent(this.toolConnector,
                ToolCommunication.CommunicationTopic.TOOL_ERROR, new ToolErrorMessage(exception));
    }

    @Override
    public void writeSuccess() {
        if (publishSuccess == true) {
            throw new UnsupportedOperationException();
        }
    }

}
