/*
 * Connects the server to an InnoBeamer tool through text control messages and binary messages,
 * while the transport comes from a subclass through sendAsText. Each request method builds a
 * ControlMessage from a command name and an optional JSON parameter, sends it and returns its
 * message id, and the tool's replies arrive later. Incoming control messages go to consumers
 * registered by command name in the constructor. Binary messages go to a handler chosen by their
 * first byte. Recording transfer jobs are kept by recording id. The two saveRecording variants
 * persist metadata either through DAOs or, together with the converted channel data, in one
 * accessor transaction.
 */
package de.selsavel.server.connect.tool.innobeamer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import config.AppConfig;

import de.selsavel.connect.messages.SelsavelRecordingChunk;
import de.selsavel.connect.messages.ControlMessage;
import de.selsavel.connect.messages.RecordingChunkRequest;
import de.selsavel.connect.messages.RecordingMetaData;
import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.connect.messages.StartRecordingParams;
import de.selsavel.server.connect.SelsavelServerConnector;
import de.selsavel.server.connect.DefaultSendCallback;
import de.selsavel.server.connect.RecordingTransferJob;
import de.selsavel.server.connect.RecordingTransferJob.JobError;
import de.selsavel.server.connect.SendCallback;
import de.selsavel.server.connect.ToolConnector;
import de.selsavel.server.connect.api.ConnectApi;
import de.selsavel.server.connect.event.RecordingsAvailableMessage;
import de.selsavel.server.connect.event.ToolCommunication;
import de.selsavel.server.connect.event.ToolCommunication.CommunicationTopic;
import de.selsavel.server.connect.transfer.MessageTransferProcess;
import de.selsavel.server.connect.transfer.MessageTransferProcess.TransferMessage;
import de.selsavel.server.connect.transfer.MessageTransferProcess.TransferState;
import de.selsavel.server.data.conversion.MetaContentException;
import de.selsavel.server.data.conversion.RawDataConversion;
import de.selsavel.server.data.mass.ChunkDump;
import de.selsavel.server.data.mass.RawAdcCollection;
import de.selsavel.server.data.mass.jpa.JpaMassAccessor;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.CustomerManagerDAO;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.tools.DebugTools;
import de.selsavel.tools.FileTools;
import de.selsavel.tools.SerializationTools;
import de.selsavel.type.ClientRecording;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.Subjects;

import websocketclient.ConimonBinaryObject;

/**
 * 
 * connector for InnoBeamer tools
 *
 *
 */
public abstract class InnoBeamerConnector extends ToolConnector implements ConnectApi {

	private static final Logger logger = LoggerFactory.getLogger(InnoBeamerConnector.class);
	// note: maybe we want a generic job here...
	private Map<String, RecordingTransferJob> transferJobs = new HashMap<>();
	/**
	 * Used both to write request parameters and to parse the parameters of incoming list replies;
	 * the no-argument constructor supplies a default Gson.
	 */
	protected final Gson gson;

	/**
	 * Starts as "rec_stop"; in this class it is only read, by getStatus.
	 */
	protected String status = "rec_stop";

	/**
	 * Maps the type byte of a binary message to its handler; registering the same type byte again
	 * replaces the earlier handler.
	 */
	private final Map<Integer, Consumer<InputStream>> mapBinFunctions = new HashMap<>();

	/**
	 * Passes a null tool id to ToolConnector.
	 */
	public InnoBeamerConnector() {
		this(null, new GsonBuilder().create());
	}

	/**
	 * Consumers are registered here, so they are in place before any message can be dispatched.
	 * The command names match those sent by the request methods below, and binary type 1 is bound
	 * to unpacking a SelsavelRecordingChunk.
	 */
	public InnoBeamerConnector(String toolId, Gson gson) {
		super(toolId);
		this.gson = gson;
		// control message handling
		registerControlMessageConsumer("rec_start", this::onUpdateStatus);
		registerControlMessageConsumer("rec_start_failed", this::onUpdateStatus);
		registerControlMessageConsumer("rec_stop", this::onUpdateStatus);
		registerControlMessageConsumer("rec_stop_failed", this::onUpdateStatus);
		// The parameter is a JSON string array, e.g. ["r1","r2"], which becomes
		// String[]{"r1","r2"} and is published as a RECORDINGS_LIST event.
		registerControlMessageConsumer("list_recordings",
				ctrl -> updateRecordings(gson.fromJson(ctrl.getJsonParameter(), String[].class)));
		// The parameter is parsed into ClientRecording[] and passed on as a List to
		// onUpdateRecordingsMeta.
		registerControlMessageConsumer("list_recordings_meta",
				ctrl -> updateRecordingsMeta(gson.fromJson(ctrl.getJsonParameter(), ClientRecording[].class)));
		
		registerControlMessageConsumer("recording_meta", this::onReceiveMeta);
		// binary message handling
		registerBinaryConsumer(1, str -> this.onReceiveRecordingChunk(this, unpack(str, SelsavelRecordingChunk.class)));
	}

	public void registerBinaryConsumer(int command, Consumer<InputStream> action) {
		this.mapBinFunctions.put(command, action);
	}

	/**
	 * Unknown type ids throw IllegalArgumentException, which executeBinaryCommand does not catch
	 * because it handles only IOException.
	 */
	protected void executeCommand(int command, InputStream str) {
		logger.debug("execute command: " + command);
		if (this.mapBinFunctions.containsKey(command)) {
			Consumer<InputStream> c = this.mapBinFunctions.get(command);
			c.accept(str);
		} else {
			throw new IllegalArgumentException("unknown command: " + command);
		}
	}

	/**
	 * Reads one byte as the type id and hands the same stream, now positioned after that byte, to
	 * the handler. At end of stream read() returns -1, which is never registered, so it ends in
	 * the unknown-command exception.
	 */
	protected final void executeBinaryCommand(InputStream stream) {
		logger.debug("execute command...");
		try {
			int typeId = stream.read();
			this.executeCommand(typeId, stream);
		} catch (IOException e) {
			logger.error("error deserializing", e);
		}
	}

	@Override
	public long sendHello() {
		return sendHello(new DefaultSendCallback());		
	}
	
	/**
	 * Unlike the other requests, hello goes through the server's message transfer manager instead
	 * of sendAsText. The callback is stored under the message id before submitting, so
	 * onProcessUpdate can resolve it when the transfer reports Succeeded or Failed.
	 */
	@Override
	public long sendHello(SendCallback callback) {
		ControlMessage message = new ControlMessage("hello");
		requestCallbacks.put(message.getMsgId(), callback);

		SelsavelServerConnector.get().getMessageTransferManager()
				.submitMessage(this, message, true, 3, Duration.ofMillis(0))
				.addUpdateListener(this::onProcessUpdate);
		return message.getMsgId();
	}
	
	/**
	 * request start recording. request will only be sent - no information is
	 * available if the request succeeded or failed - that info will be updated asynchronous..
	 * 
	 * @param project
	 * @param asset
	 * @param params
	 * @return message id 
	 */
	@Override
	public long requestStartRecording(CustomerProject project, AssetEntity asset, StartRecordingParams params) {
		return requestStartRecording(project, asset, params, new DefaultSendCallback());
	}

	/**
	 * The job is created, stored under params.localId and started before rec_start is sent, so it
	 * exists when the tool's replies arrive. A second call with the same localId overwrites the
	 * map entry.
	 */
	@Override
	public long requestStartRecording(CustomerProject project, AssetEntity asset, StartRecordingParams params, SendCallback callback) {
		logger.info("requestStartRecording @ {} project: {}-{}", toolId, project.getId(), project.getName());
		logger.trace("\trec params: {}", params);

		RecordingTransferJob job = new RecordingTransferJob(this, params.localId, project, asset, Subjects.getSubject());
		transferJobs.put(params.localId, job);
		job.start();

		ControlMessage message = new ControlMessage("rec_start", gson.toJsonTree(params));
		sendAsText(message, callback);
		return message.getMsgId();
	}
	
	@Override
	public long requestStopRecording() {
		return requestStopRecording(new DefaultSendCallback());
	}

	/**
	 * Only sends rec_stop; transfer jobs are not touched here.
	 */
	@Override
	public long requestStopRecording(SendCallback callback) {
		logger.info("requestStopRecording @ {}", toolId);
		ControlMessage message = new ControlMessage("rec_stop");
		sendAsText(message, callback);
		return message.getMsgId();
	}
	
	/**
	 * send request list recordings - as with start record - this is asynchronous!
	 * @return message id
	 */
	@Override
	public long requestListRecordings() {
		return requestListRecordings(new DefaultSendCallback());
	}
	
	@Override
	public long requestListRecordings(SendCallback callback) {
		ControlMessage messgae = new ControlMessage("list_recordings");
		sendAsText(messgae, callback);
		return messgae.getMsgId();
	}
	
	@Override
	public long requestListRecordingsMeta() {
		return requestListRecordingsMeta(new DefaultSendCallback());			
	}
	
	/**
	 * The tool's reply arrives as list_recordings_meta and is handled by the consumer registered
	 * in the constructor.
	 */
	@Override
	public long requestListRecordingsMeta(SendCallback callback) {
		ControlMessage messgae = new ControlMessage("list_recordings_meta");
		sendAsText(messgae, callback);
		return messgae.getMsgId();
	}

	@Override
	public long requestStartTransferRecording(String recId, CustomerProject project, AssetEntity asset) {
		return requestStartTransferRecording(recId, project, asset, new DefaultSendCallback());
	}

	/**
	 * A second transfer for the same recId throws before anything is sent. The meta request is
	 * sent first so that its message id can become the job's start id, which updateJobMeta later
	 * compares against reply ids.
	 */
	@Override
	public long requestStartTransferRecording(String recId, CustomerProject project, AssetEntity asset, SendCallback callback) {
		if (transferJobs.containsKey(recId))
			throw new IllegalStateException("job already exists!");
		RecordingTransferJob job = new RecordingTransferJob(this, recId, project, asset, Subjects.getSubject());
		long msgId = requestRecordingMeta(recId, callback);
		job.setStartMessageId(msgId);
		transferJobs.put(recId, job);
		job.start();
		return job.getStartMessageId();		
	}

	@Override
	public long requestRecordingMeta(String recId) {
		return requestRecordingMeta(recId, new DefaultSendCallback());
	}

	@Override
	public long requestRecordingMeta(String recId, SendCallback callback) {
		// The recording id is sent as a JSON string.
		ControlMessage message = new ControlMessage("recording_meta", gson.toJsonTree(recId));
		sendAsText(message, callback);
		return message.getMsgId();
	}
	
	@Override
	public long requestRecordingBlock(String recId, int channelNr, int startSample, double startTime) {
		return requestRecordingBlock(recId, channelNr, startSample, startTime, new DefaultSendCallback());
	}
	
	@Override
	public long requestRecordingBlock(String recId, int channelNr, int startSample, double startTime, SendCallback callback) {
		// recId, channel, start sample and start time are bundled into one RecordingChunkRequest
		// parameter.
		ControlMessage message = new ControlMessage("recording_chunk", gson.toJsonTree(new RecordingChunkRequest(recId, channelNr, startSample, startTime)));
		sendAsText(message, callback);
		return message.getMsgId();		
	}

	public String getStatus() {
		return status;
	}

	/**
	 * close the tool connection or being closed.
	 */
	@Override
	public void close() {
		// Cancels every job with the same reason but leaves them in the map.
		for (RecordingTransferJob job : transferJobs.values())
			job.cancel("connection was closed");
	}

	@Override
	public long abortProcess(long processId, String reason) {
		// Innobeamer cannot handle this
		throw new UnsupportedOperationException("Innobeamer cannot handle this functionality");
	}

	@Override
	public long abortProcess(long processId, String reason, SendCallback callback) {
		// Innobeamer cannot handle this
		throw new UnsupportedOperationException("Innobeamer cannot handle this functionality");
	}

	/**
	 * save a recording read from the tools. does not read the chunks
	 * 
	 * @param clientRec
	 * @param toolId
	 * @return error object
	 */
	public static JobError saveRecording(ClientRecording clientRec, String toolId) {
		// Returns null on success, or a JobError for the first check that fails, in this order:
		// project by name within the realm, asset by URL, no existing recording for asset, project
		// and start time.
		if (clientRec == null) {
			return new JobError("no meta data!");
		}

		// check realm
		CustomerManager realm = null;
		// Both DAOs are closed by try-with-resources, and the realm lookup finishes before the
		// project DAO is opened with that realm.
		try (CustomerManagerDAO realmDao = new CustomerManagerDAO()) {
			realm = realmDao.getByName(clientRec.getRealmName());
		}
		try (CustomerProjectDAO pDao = new CustomerProjectDAO(realm)) {
			// check project
			CustomerProject project = pDao.getByName(clientRec.getProjectName());
			if (project == null)
				return new JobError(String.format("unknown project %s", clientRec.getProjectName()));
			// check asset
			AssetEntity assetEntity = new ConfigurationDAO(realm, pDao.getEm())
					.getAsset(clientRec.getAssetUrl()).orElse(null);
			if (assetEntity == null)
				return new JobError(String.format("unknown asset %s", clientRec.getAssetUrl()));
			// check for existing recording
			boolean existingRec = pDao.getAssetRecording(assetEntity, project, clientRec.getRecordingStartDateTime())
					.isPresent();
			if (existingRec)
				return new JobError(
						String.format("recording already exists %s - %s", clientRec.getAssetUrl(), clientRec.getRecordingStartDateTime()));
			String recName = clientRec.getName();
			// Without a name the fallback joins asset URL and start time, e.g. asset "line1/motor"
			// with start T gives "line1/motor/T".
			if (recName == null)
				recName = String.format("%s/%s", clientRec.getAssetUrl(), clientRec.getRecordingStartDateTime());

			RecordingMetaDataEntity rmdEntity = new RecordingMetaDataEntity(
					clientRec.getRecordingStartDateTime(),
					assetEntity);
			rmdEntity.setDescription(clientRec.getDescription());
			rmdEntity.setName(recName);
			// The recording is linked to the project inside a transaction of the project DAO,
			// whose entity manager also served the asset lookup.
			pDao.inTransaction(em -> project.addRecordingMeta(rmdEntity));

		}
		return null;
	}

	// handles ControlMessages


	private void updateRecordings(String[] rec) {
		ToolCommunication.publishEvent(this, CommunicationTopic.RECORDINGS_LIST,
				new RecordingsAvailableMessage(rec));
	}

	private void updateRecordingsMeta(ClientRecording[] recs) {
		onUpdateRecordingsMeta(Arrays.asList(recs));
	}

	/**
	 * result for saving the recording
	 *
	 */
	public static class SaveRecResult {

		/**
		 * Package-private and initialised to an empty Optional.
		 */
		Optional<JobError> optError = Optional.empty();

	}

	// Recording chunks and meta is stored as raw data
	public Optional<JobError> saveRecording(JpaMassAccessor accessor, CustomerProject project, RecordingMetaData recMeta,
			AssetEntity asset, Map<Integer, Map<Integer, SelsavelRecordingChunk>> chunks) {
		// Delegates with a fresh future that the caller never sees.
		return saveRecording(accessor, project, recMeta, asset, chunks, new CompletableFuture<>());
	}
	
	/**
	 * save a recording.
	 * 
	 * @param accessor
	 * @param project
	 * @param recMeta
	 * @param asset
	 * @param chunks
	 * @return error object
	 */
	public Optional<JobError> saveRecording(JpaMassAccessor accessor, CustomerProject project, RecordingMetaData recMeta,
			AssetEntity asset, Map<Integer, Map<Integer, SelsavelRecordingChunk>> chunks, CompletableFuture<RecordingMetaDataEntity> futMetaResult) {
		// A null asset throws at once, while missing metadata or an empty channel list is returned
		// as a JobError instead.
		Objects.requireNonNull(asset);
		if (recMeta == null) {
			return Optional.of(new JobError("no meta data!"));
		}

		List<SignalMetaData> channels = recMeta.getChannels();
		if (channels == null || channels.isEmpty()) {
			return Optional.of(new JobError("no channels!"));
		}
		
		// The recording time comes from the first channel. With project "P" and recording "R",
		// recInfo is "P_R_" followed by that time; it is used for logging and the debug dump.
		DateTime recTime = channels.get(0).getDateTimeUTC();
		String recInfo = project.getName() + "_" + recMeta.getName() + "_" + recTime;
		
		SelsavelUser user = Subjects.getCurrentUser();
		
		logger.info("saveRecording name={}/{} for asset {} as user {}", 
				recInfo, recMeta.getName(), asset, user);
		
		//check for debug..
		if (AppConfig.get().get("debug.connect.savechunks", false)) {
			saveChunks(project, recMeta, recInfo, chunks);
		}
		

		RecordingMetaDataEntity rmd = RecordingMetaDataEntity.from(recMeta, asset);

		// Merges the project before the transaction so addRecordingMeta works on the accessor's
		// managed instance.
		CustomerProject mergedProject = accessor.merge(project);

		// The lambda returns null once every channel is stored, and stops at the first channel
		// whose conversion or append fails, returning that JobError.
		Optional<JobError> optError = accessor.getInTransaction(acc -> {
			mergedProject.addRecordingMeta(rmd);
			// chI pairs the i-th channel of the metadata with key i of the outer chunk map; only
			// the inner map's values are converted.
			int chI = 0;
			for (SignalMetaData chMeta : channels) {
				try {		
					RawAdcCollection<Serializable> collection = RawDataConversion.convertToRawDataCollection(chMeta,
							chunks.get(chI).values()
							);
					if (collection == null) {
						return new JobError("error converting data");
					}
					if (!acc.appendRawValues(rmd, collection, null)) {
						return new JobError("error saving data");
					}
				} catch (MetaContentException e) {
					logger.error("exeption converting data", e);
					return new JobError("exception converting data", e);
				}
				chI++;
			}	
			return null;
		});
		
		// Only on success is the entity refreshed and the future completed; after a failure the
		// future stays incomplete.
		if (!optError.isPresent()) {
			accessor.refresh(rmd);
			futMetaResult.complete(rmd);
		}

		return optError;
	}

	/**
	 * Writes "dump_<projectId>.json", so dumps from the same project overwrite each other; an
	 * IOException is printed, not thrown.
	 */
	private static void saveChunks(CustomerProject project, RecordingMetaData recMeta, String recName,
			Map<Integer, Map<Integer, SelsavelRecordingChunk>> chunks) {
		try {
			FileTools.saveToJson("dump_" + project.getId() + ".json",
					new ChunkDump(project, recMeta, recName, chunks));
		} catch (IOException e) {
			System.out.println("error saving dump!");
		}
	}
	
	/**
	 * A null key throws, and an unknown key logs the available keys and returns null.
	 */
	public RecordingTransferJob getJob(String rec) {
		
		if (rec == null)
			throw new IllegalArgumentException();
		if (!this.transferJobs.containsKey(rec)) {
			logger.warn("job <{}> not found!\tavailable: {}", rec, transferJobs.keySet());
			return null;
		}
		return this.transferJobs.get(rec);
	}

	/**
	 * Metadata is accepted only for a job whose start message id equals replyId. If
	 * requestStartTransferRecording returned 42, a reply with id 42 sets the meta, while 43 is
	 * only logged. Synchronized on the connector.
	 */
	public synchronized void updateJobMeta(RecordingMetaData recMeta, long replyId) {
		Objects.requireNonNull(recMeta);
		RecordingTransferJob job = getJob(recMeta.getLocalKey());
		if (job != null && replyId == job.getStartMessageId()) {
			logger.debug("set job meta: {}", job.getRecId());
			job.setMeta(recMeta);
		} else {
			logger.debug("no job running for {}", recMeta.getLocalKey());
		}		
	}
	
	public boolean addJobChunk(SelsavelRecordingChunk chunk) {
		throw new UnsupportedOperationException("too old. too ugly. refactor on demand.");
	}
	
	private synchronized void removeJob(SelsavelRecordingChunk chunk) {
		if (!this.transferJobs.containsKey(this.getToolId()))
			return;
		if (!this.transferJobs.containsKey(chunk.getLocalRecKey()))
			return;
		RecordingTransferJob job = this.transferJobs.get(chunk.getLocalRecKey());
		job.cancel("Job was removed");
		this.transferJobs.remove(job.getRecId());		
	}

	/**
	 * The frame is a 4-byte big-endian header length, then that many UTF-8 bytes of JSON parsed
	 * into clazz, then a payload read by the object itself. On IOException the result is null if
	 * the header was not yet parsed, otherwise the object built so far.
	 */
	private final <T extends ConimonBinaryObject> T unpack(InputStream stream, Class<T> clazz) {
		if (logger.isDebugEnabled())
			logger.debug(DebugTools.entry());
		T result = null;
		DataInputStream dis = new DataInputStream(stream);
		try {
			int hLen = dis.readInt();
			logger.debug("read header len: {}", hLen);
			byte[] bHeader = readHeaderBytes(dis, hLen);
			String header = new String(bHeader, StandardCharsets.UTF_8);
			logger.debug("read header: {}", header);
			result = SerializationTools.getMessageGson().fromJson(header, clazz);
			result.payloadFromStream(dis);
		} catch (IOException e) {
			logger.error("error unpacking! {}", e.toString());
		}
		if (logger.isDebugEnabled())
			logger.debug(DebugTools.exit());

		return result;
	}

	/**
	 * Reads in blocks of at most 8192 bytes so a large announced length does not allocate its full
	 * size up front. For len 10000 the buffer is 8192, and if the stream delivers fully it reads
	 * 8192 then 1808. A negative length is rejected, and a stream that ends early raises
	 * EOFException.
	 */
	private static byte[] readHeaderBytes(DataInputStream dis, int len) throws IOException {
		if (len < 0)
			throw new IOException("invalid header length: " + len);
		byte[] buf = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
		int remaining = len;
		while (remaining > 0) {
			int n = dis.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0)
				throw new EOFException("header shorter than announced length " + len);
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	private static String getByteDataExtract(byte[] data) {
		if (data == null)
			return "null";
		if (data.length < 50) {
			return Arrays.toString(data);
		}
		byte[] start = new byte[20];
		System.arraycopy(data, 0, start, 0, 20);
		byte[] end = new byte[20];
		System.arraycopy(data, data.length - 20, end, 0, 20);

		return Arrays.toString(start) + "..." + Arrays.toString(end);
	}
	
	private boolean onReceiveRecordingChunk(ToolConnector toolConnector, SelsavelRecordingChunk chunk) {
		throw new UnsupportedOperationException("too old. too ugly. refactor on demand.");
	}	

	public void onReceiveMeta(RecordingMetaData meta, long replyId) {
		throw new UnsupportedOperationException("too old. too ugly. refactor on demand.");
	}
	
	public void onUpdateStatus(ControlMessage msg) {
		throw new UnsupportedOperationException("too old. too ugly. refactor on demand.");
	}
	
	private void onReceiveMeta(ControlMessage ctrl) {
		throw new UnsupportedOperationException("too old. too ugly. refactor on demand.");
	}

	public synchronized boolean onRecordingTransferFinished(RecordingTransferJob job) {
		throw new UnsupportedOperationException("too old. too ugly. refactor on demand.");
	}

	public synchronized boolean onRecordingTransferFailed(RecordingTransferJob job) {
		throw new UnsupportedOperationException("too old. too ugly. refactor on demand.");
	}

	public void onUpdateRecordingsMeta(Collection<ClientRecording> recs) {
		throw new UnsupportedOperationException("too old. too ugly. refactor on demand.");
	}

	/**
	 * Every transfer message is logged. For messages with a registered callback, Succeeded or
	 * Failed removes the callback and notifies it once, while other states leave it for a later
	 * update.
	 */
	public void onProcessUpdate(MessageTransferProcess process) {
		if (process.hasSucceeded()) {
			logger.info("Process complete");
		}

		for (Entry<Long, TransferMessage> message : process.getTransferMessages().entrySet()) {
			logger.info("Message {} {}", message.getValue().getMessage().getCommand(),
					message.getValue().getTransferState());
			if (this.requestCallbacks.containsKey(message.getKey())) {
				if (message.getValue().getTransferState() == TransferState.Succeeded) {
					logger.info("Message {} {}", message.getValue().getMessage().getCommand(),
							message.getValue().getTransferState());
					this.requestCallbacks.remove(message.getKey()).writeSuccess();
					continue;
				}
				if (message.getValue().getTransferState() == TransferState.Failed) {
					logger.info("Message {} {}", message.getValue().getMessage().getCommand(),
							message.getValue().getTransferState());
					this.requestCallbacks.remove(message.getKey()).writeFailed(null);
				}
			}

		}
	}

}
