package de.selsavel.server.connect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callback for callers that do not react to the outcome: success is ignored and a failure only
 * logged at debug level. Subclasses override what they need.
 */
public class DefaultSendCallback implements SendCallback {

	private static final Logger logger = LoggerFactory.getLogger(DefaultSendCallback.class);

	@Override
	public void writeSuccess() {
		// nothing to do
	}

	/**
	 * Debug level keeps routine failures out of normal logs. RecordingTransferJob overrides this
	 * to cancel the job.
	 */
	@Override
	public void writeFailed(Throwable exception) {
		logger.debug("sending to tool failed", exception);
	}
}
