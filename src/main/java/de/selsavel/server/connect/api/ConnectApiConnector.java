/*
 * Turns ConnectApi requests into ControlMessages, each with a type string and an optional
 * Gson-built payload. It registers the caller's SendCallback under the message id in the inherited
 * requestCallbacks map, then submits the message through the MessageTransferManager held by the
 * SelsavelServerConnector singleton. Each overload without a callback delegates to its counterpart
 * with a fresh DefaultSendCallback. Every submitted process reports back to onProcessUpdate, which
 * matches transfer message ids against requestCallbacks and completes the callback once the
 * process is finished. When the process failed and the tool has a project, it also publishes a
 * ConfigurationErrorMessage. The returned long is the message id, which the caller can use to
 * correlate the request.
 */
package de.selsavel.server.connect.api;

import com.google.gson.Gson;

import de.selsavel.connect.messages.ControlMessage;
import de.selsavel.connect.messages.RecordingChunkRequest;
import de.selsavel.connect.messages.StartRecordingParams;
import de.selsavel.server.connect.SelsavelServerConnector;
import de.selsavel.server.connect.DefaultSendCallback;
import de.selsavel.server.connect.SendCallback;
import de.selsavel.server.connect.ToolConnector;
import de.selsavel.server.connect.event.ConfigurationErrorMessage;
import de.selsavel.server.connect.transfer.MessageTransferManager;
import de.selsavel.server.connect.transfer.MessageTransferProcess;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.services.ToolConnectorService;
import de.selsavel.server.events.Events;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import websocketclient.ConimonBinaryObject;

/**
 * Controller class for handling websocket remote end points according to selsavel-connect.
 *
 */
public abstract class ConnectApiConnector extends ToolConnector implements ConnectApi {

	private static final Logger logger = LoggerFactory.getLogger(ConnectApiConnector.class);
	
	/**
	 * Shared serializer that turns request parameters into JSON trees for ControlMessage payloads.
	 */
	protected final Gson gson;
	
	public ConnectApiConnector(String toolId, Gson gson) {
		super(toolId);
		this.gson = gson;
		// Routes incoming binary messages labelled recording_chunk to onRecordingReceived; this is
		// the same type string that requestRecordingBlock sends.
		this.registerBinaryMessageConsumer("recording_chunk", this::onRecordingReceived);
	}

	@Override
	public long requestStartRecording(CustomerProject project, AssetEntity asset, StartRecordingParams params) {
		return requestStartRecording(project, asset, params, new DefaultSendCallback());
	}

	@Override
	public long requestStartRecording(CustomerProject project, AssetEntity asset, StartRecordingParams params, SendCallback callback) {
		// project must be non-null, since its id and name are read for this log line; the
		// recording parameters are only logged at trace level.
		logger.info("requestStartRecording @ {} project: {}-{}", toolId, project.getId(), project.getName());
		logger.trace("	rec params: {}", params);
		ControlMessage message = new ControlMessage("rec_start", gson.toJsonTree(params));
		// Registering before submitting keeps the id present when onProcessUpdate runs, and that
		// method skips any message id not found in requestCallbacks.
		this.requestCallbacks.put(message.getMsgId(), callback);
		MessageTransferManager mtm = SelsavelServerConnector.get().getMessageTransferManager();
		// Passes false as the third argument, 3 as the fourth and a zero duration, as most
		// requests here do; the listener sends every state change of the process to
		// onProcessUpdate.
		mtm.submitMessage(this, message, false, 3, Duration.ofMillis(0)).addUpdateListener(this::onProcessUpdate);
		return message.getMsgId();
	}
	
	@Override
	public long requestStopRecording() {
		return requestStopRecording(new DefaultSendCallback());
	}
	
	@Override
	public long requestStopRecording(SendCallback callback) {
		logger.info("requestStopRecording @ {}", toolId);
		ControlMessage message = new ControlMessage("rec_stop");
		this.requestCallbacks.put(message.getMsgId(), callback);
		MessageTransferManager mtm = SelsavelServerConnector.get().getMessageTransferManager();
		mtm.submitMessage(this, message, false, 3, Duration.ofMillis(0)).addUpdateListener(this::onProcessUpdate);
		return message.getMsgId();
	}

	@Override
	public long requestListRecordings() {
		return requestListRecordings(new DefaultSendCallback());
	}
	
	@Override
	public long requestListRecordings(SendCallback callback) {
		ControlMessage controlMessage = new ControlMessage("list_recordings");
		this.requestCallbacks.put(controlMessage.getMsgId(), callback);
		MessageTransferManager mtm = SelsavelServerConnector.get().getMessageTransferManager();
		mtm.submitMessage(this, controlMessage, false, 3, Duration.ofMillis(0)).addUpdateListener(this::onProcessUpdate);
		return controlMessage.getMsgId();
	}
	
	@Override
	public long requestListRecordingsMeta() {
		return requestListRecordingsMeta(new DefaultSendCallback());
	}
	
	@Override
	public long requestListRecordingsMeta(SendCallback callback) {
		ControlMessage controlMessage = new ControlMessage("list_recordings_meta");
		this.requestCallbacks.put(controlMessage.getMsgId(), callback);
		MessageTransferManager mtm = SelsavelServerConnector.get().getMessageTransferManager();
		mtm.submitMessage(this, controlMessage, false, 3, Duration.ofMillis(0)).addUpdateListener(this::onProcessUpdate);
		return controlMessage.getMsgId();
	}
	
	@Override
	public long requestStartTransferRecording(String recId, CustomerProject project, AssetEntity asset) {
		return requestStartTransferRecording(recId, project, asset, new DefaultSendCallback());
	}
	
	@Override
	public long requestStartTransferRecording(String recId, CustomerProject project, AssetEntity asset, SendCallback callback) {
		return 0;
	}
	
	@Override
	public long requestRecordingMeta(String recId) {
		return requestRecordingMeta(recId, new DefaultSendCallback());
	}

	@Override
	public long requestRecordingMeta(String recId, SendCallback callback) {
		// The recording id alone is serialized as a JSON string payload, and unlike the other
		// requests this one passes a 3000 ms duration to submitMessage.
		ControlMessage ctrlMessage = new ControlMessage("recording_meta", gson.toJsonTree(recId));
		this.requestCallbacks.put(ctrlMessage.getMsgId(), callback);
		MessageTransferManager mtm = SelsavelServerConnector.get().getMessageTransferManager();
		mtm.submitMessage(this, ctrlMessage, false, 3, Duration.ofMillis(3000)).addUpdateListener(this::onProcessUpdate);
		return ctrlMessage.getMsgId();
	}
	
	@Override
	public long requestRecordingBlock(String recId, int channelNr, int startSample, double startTime) {
		return requestRecordingBlock(recId, channelNr, startSample, startTime, new DefaultSendCallback());
	}

	@Override
	public long requestRecordingBlock(String recId, int channelNr, int startSample, double startTime, SendCallback callback) {
		// The four block coordinates are bundled into one RecordingChunkRequest so they travel as
		// a single JSON object.
		ControlMessage message = new ControlMessage("recording_chunk",
				gson.toJsonTree(new RecordingChunkRequest(recId, channelNr, startSample, startTime)));
		this.requestCallbacks.put(message.getMsgId(), callback);
		MessageTransferManager mtm = SelsavelServerConnector.get().getMessageTransferManager();
		mtm.submitMessage(this, message, false, 3, Duration.ofMillis(0)).addUpdateListener(this::onProcessUpdate);
		return message.getMsgId();
	}
	
	@Override
	public long sendHello() {
		return sendHello(new DefaultSendCallback());
	}
	
	@Override
	public long sendHello(SendCallback callback) {
		ControlMessage message = new ControlMessage("hello");
		this.requestCallbacks.put(message.getMsgId(), callback);
		MessageTransferManager mtm = SelsavelServerConnector.get().getMessageTransferManager();
		// hello passes true as the third submitMessage argument, as abortProcess does, where the
		// other requests pass false.
		mtm.submitMessage(this, message, true, 3, Duration.ofMillis(0)).addUpdateListener(this::onProcessUpdate);
		return message.getMsgId();
	}
	
	@Override
	public long abortProcess(long processId, String reason) {
		return abortProcess(processId, reason, new DefaultSendCallback());
	}
	
	@Override
	public long abortProcess(long processId, String reason, SendCallback callback) {
		// The payload becomes a two-key JSON object; for example, processId 42 and reason
		// "timeout" serialize to an object with processId 42 and reason "timeout".
		Map<String, Object> properties = new HashMap<>();
		properties.put("processId", processId);
		properties.put("reason", reason);
		ControlMessage message = new ControlMessage("abort_process", gson.toJsonTree(properties));
		this.requestCallbacks.put(message.getMsgId(), callback);
		MessageTransferManager mtm = SelsavelServerConnector.get().getMessageTransferManager();
		mtm.submitMessage(this, message, true, 3, Duration.ofMillis(0)).addUpdateListener(this::onProcessUpdate);
		return message.getMsgId();
	}
	
	private void onRecordingReceived(ConimonBinaryObject recording) {
	}
	
	/**
	 * A process may carry several transfer messages, and only those whose ids are still registered
	 * in requestCallbacks are handled here.
	 */
	protected void onProcessUpdate(MessageTransferProcess process) {
		for(Map.Entry<Long, MessageTransferProcess.TransferMessage> message : process.getTransferMessages().entrySet()) {
			if(requestCallbacks.containsKey(message.getKey())) {
				logger.debug("{} process update {}", getToolId(), process.getState().toString());
				// Non-final states only log, and the callback stays registered until a Finished
				// update arrives; a finished process that has neither succeeded nor failed also
				// leaves it registered.
				if(process.getState() == MessageTransferProcess.ProcessState.Finished) {
					if(process.hasSucceeded()) {
						// remove both fetches and unregisters the callback, so it fires once and
						// later updates for the same id fail the containsKey check.
						requestCallbacks.remove(message.getKey()).writeSuccess();
					} else if(process.hasFailed()) {
						requestCallbacks.remove(message.getKey()).writeFailed(null);
						// The error event is published only when the tool is linked to a project,
						// because the event reads the project and realm ids.
						Optional<CustomerProject> optProject = ToolConnectorService.getToolProject(toolId);
						logger.info("Adhoc report should be triggered.");
						if(optProject.isPresent()) {
							logger.info("Tool process update triggered, but request failed! Sending Adhoc Report event");
							// The event's tool id comes from the process's own connector, not from
							// this connector's toolId field.
							Events.getInstance().publishGenericEvent(ConfigurationErrorMessage.generateEventTopic(), 
									new ConfigurationErrorMessage(
											new Exception("Request failed."), optProject.get(), process.getToolConnector().getToolId()));
							logger.info("Adhoc report is triggered.");
						}
					} 
				}
			}
		}
	}
}
