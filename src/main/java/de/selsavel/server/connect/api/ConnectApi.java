package de.selsavel.server.connect.api;

import de.selsavel.connect.messages.StartRecordingParams;
import de.selsavel.server.connect.SendCallback;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;

/**
 * Interface to adapt to selsavel messages
 * 
 * request methods return unique id to identify last request.
 * 
 */
public interface ConnectApi {

	/**
	 * sends hello message
	 */
	public long sendHello();
	
	/**
	 * sends hello message
	 */
	public long sendHello(SendCallback callback);
	
	/**
	 * requests to start recording for given project and asset with given parameters
	 * 
	 * @param project project
	 * @param asset asset
	 * @param params recording parameters
	 */
	public long requestStartRecording(CustomerProject project, AssetEntity asset, StartRecordingParams params);
	
	/**
	 * requests to start recording for given project and asset with given parameters
	 * 
	 * @param project project
	 * @param asset asset
	 * @param params recording parameters
	 */
	public long requestStartRecording(CustomerProject project, AssetEntity asset, StartRecordingParams params, SendCallback callback);
	
	/**
	 * requests to stop running recording
	 */
	public long requestStopRecording();
	
	/**
	 * requests to stop running recording
	 */
	public long requestStopRecording(SendCallback callback);
	
	/**
	 * lists available recordings
	 */
	public long requestListRecordings();
	
	/**
	 * lists available recordings 
	 */
	public long requestListRecordings(SendCallback callback);
	
	/**
	 * lists available recordings with meta data
	 */
	public long requestListRecordingsMeta();
	
	/**
	 * lists available recordings with meta data
	 */
	public long requestListRecordingsMeta(SendCallback callback);
	
	/**
	 * requests to start transfer of given recording
	 * 
	 * @param recId recording id
	 * @param project project
	 * @param asset asset 
	 */
	public long requestStartTransferRecording(String recId, CustomerProject project, AssetEntity asset);
	
	/**
	 * requests to start transfer of given recording id
	 * 
	 * @param recId recording id
	 * @param project project
	 * @param asset asset 
	 */
	public long requestStartTransferRecording(String recId, CustomerProject project, AssetEntity asset, SendCallback callback);
	
	/**
	 * requests meta data for given recording id
	 * 
	 * @param recId recording id
	 */
	public long requestRecordingMeta(String recId);
	
	/**
	 * requests meta data for given recording id
	 * 
	 * @param recId recording id
	 */
	public long requestRecordingMeta(String recId, SendCallback callback);
	
	/**
	 * requests raw data blocks for given parameters
	 * 
	 * @param recId recording id
	 * @param channelNr channel number
	 * @param startSample start sample index
	 * @param startTime timestamp of first sample
	 */
	public long requestRecordingBlock(String recId, int channelNr, int startSample, double startTime);
	
	/**
	 * requests raw data blocks for given parameters
	 * 
	 * @param recId recording id
	 * @param channelNr channel number
	 * @param startSample start sample index
	 * @param startTime timestamp of first sample
	 */
	public long requestRecordingBlock(String recId, int channelNr, int startSample, double startTime, SendCallback callback);
	
	/**
	 * aborts a message transfer process
	 * 
	 * @param processId process to abort
	 * @param reason reason for abort request
	 */
	public long abortProcess(long processId, String reason);
	
	/**
	 * aborts a message transfer process
	 * 
	 * @param processId process to abort
	 * @param reason reason for abort request
	 */
	public long abortProcess(long processId, String reason, SendCallback callback);
	
}
