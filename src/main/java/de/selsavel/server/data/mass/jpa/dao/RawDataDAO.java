/*
 * Stores a channel's sampled signal as a RawDataEntity split into blocks of RAW_DATA_BLOCK_SIZE
 * samples, each block holding sample bytes, a sample count, its number, a start index and
 * optionally compressed indices. appendDataToChannel checks incoming data against the channel's
 * metadata, then appendDataToEntity tops up the last block and adds new ones. encodeIndices
 * compresses indices, which are nanosecond positions derived as 1e9·n/sampleRate, into run lengths
 * against the sample-rate grid. The remaining methods look up raw data and blocks, and bulk-delete
 * recordings or single channels child table first.
 */
package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.connect.messages.SignalMetaData.MetaParameter;
import de.selsavel.server.SelsavelPersistence;
import de.selsavel.server.data.conversion.JpaBackedSignal;
import de.selsavel.server.data.conversion.RawDataConversion;
import de.selsavel.server.data.mass.RawAdcCollection;
import de.selsavel.server.data.mass.RawDataFormat;
import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.dao.RawDataDAO.AppendResult.ResultType;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RawDataBlockEntity;
import de.selsavel.server.data.mass.jpa.entities.RawDataEntity;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.SignalMetaDataEntity;
import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.server.data.types.LinearScaling;
import de.selsavel.type.LinearScalingParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.LongStream;

import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RawDataDAO extends AbstractRealmDAO<RawDataEntity> {

    private static final Logger logger = LoggerFactory.getLogger(RawDataDAO.class);
    
    /**
     * Number of samples per block; every entity created here gets this block size, and appending
     * fills the last block up to it before starting a new one.
     */
    public static final int RAW_DATA_BLOCK_SIZE = (16*1024);
    
    /**
     * Largest sample-rate difference, in the rate's own unit, tolerated when appending to existing
     * data.
     */
    private static final double APPEND_SAMPLERATE_DIFF_THRESHOLD = 1.0E-6;
    
	
	public RawDataDAO(CustomerManager custMan) {
		super(custMan);
	}


	public RawDataDAO(CustomerManager realm, SelsavelEntityManager em) {
		super(realm, em);
	}



    /**
     * Builds a fresh entity for the recording's channel metadata and appends all samples with
     * indices stored; an append error yields a null entity, since error results carry none.
     */
    @Deprecated
    public static RawDataEntity createEntityFromCollection(RecordingMetaDataEntity rmd, RawAdcCollection<? extends Serializable> data) {
    	Objects.requireNonNull(rmd.getAsset());
        RawDataEntity entity = createNewRawDataEntity();
        entity.setMetaData(rmd, data.getMetaData());
        // check if we can append the data
        return appendDataToEntity(entity,data).getDataEntity();
    }


	/**
	 * The new entity starts with an empty, mutable block list and the default block size; it is
	 * not persisted here.
	 */
	private static RawDataEntity createNewRawDataEntity() {
		RawDataEntity entity = new RawDataEntity();
        entity.setData(new ArrayList<RawDataBlockEntity>());
        entity.setBlockSize(RAW_DATA_BLOCK_SIZE);
		return entity;
	}


    

    /**
     * Convenience form that always stores explicit indices.
     */
    public static AppendResult appendDataToEntity(RawDataEntity entity, RawAdcCollection<? extends Serializable> data) {
    	return appendDataToEntity(entity, data, true);
    }
    
    /**
     * copy data to new DataBlockEntities
     * @param storedDataEntity
     * @param newSignalData
     * @param storeIndices
     * @return
     */
    public static AppendResult appendDataToEntity(RawDataEntity storedDataEntity, RawAdcCollection<? extends Serializable> newSignalData, boolean storeIndices) {
    	Objects.requireNonNull(storedDataEntity);
		Objects.requireNonNull(newSignalData);
	
		
		RawDataEntity dataEntity = storedDataEntity;


		// convert
		double sampleRate = newSignalData.getMetaData().getSampleRate();
		// sourceOffset is the position in the new data already written and blockNr the number the
		// next new block gets; both start at zero for an entity without blocks.
		int remainingSamples = newSignalData.size();
		int sourceOffset = 0;
		int blockNr = 0;
		// for long index defined by the samplerate
		long firstBlockOffset = newSignalData.isEmpty()?0:newSignalData.getIndex(0);
		
		// test if the block has space and continue to write to it
		if (!dataEntity.getData().isEmpty()) {
			// Appending only ever tops up the last block; earlier blocks are left untouched.
			RawDataBlockEntity lastBlockObject  = dataEntity.getData().get(dataEntity.getData().size()-1);

			int samplesInBlock = lastBlockObject.getSampleCountInBlock();
			// A negative count marks stored data whose last block cannot be extended, so the
			// append is refused before anything changes.
			if( samplesInBlock < 0) {
				logger.error("stored data does not support appending");
				return AppendResult.error(ResultType.APPEND_NOT_SUPPORTED);
			}
			
			// add data to the new block, fill current block first
			int remainingSamplesForBlock = Math.min(newSignalData.size(), storedDataEntity.getBlockSize() - samplesInBlock);
			
			// Example with block size 16384: a last block holding 16000 samples and 1000 new ones
			// gives min(1000, 384) = 384 samples to fill it; the other 616 go to a new block
			// below. Those 384 samples are taken from the start of the new data.
			byte[] remainingBlockData = newSignalData.array(0, remainingSamplesForBlock);
	
			
			// write data to block
			byte[] mergedBlockValues;
			try {
				// The merged array is built first and only assigned to the block after the index
				// checks pass, so a rejected append leaves the block values unchanged.
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream(lastBlockObject.getBlockValues().length + remainingBlockData.length);
				
				// copy existing data
				outputStream.write(lastBlockObject.getBlockValues());
				// append new data, because only the output stream is accessible, 
				// we must write them explicitly using output stream  
				outputStream.write(remainingBlockData);
	
				mergedBlockValues = outputStream.toByteArray();
			} catch(IOException ex) {
				logger.error("append failed",ex);
				return AppendResult.error(ResultType.APPEND_SIGNAL_FAILED,ex);
			}
	
	
			// Stored indices are decoded, checked and re-encoded only when the caller wants
			// indices and the block already has them; otherwise the first new index is checked
			// against the sample-rate grid instead.
			if (storeIndices && lastBlockObject.getBlockIndexes() != null) {

				
				// Sized for the old samples plus the part of the new data that fits in this block.
				long[] newIndices = new long[samplesInBlock+remainingSamplesForBlock];  

				RawDataConversion.decodeIndices(newIndices, lastBlockObject.getBlockIndexes(), 
														lastBlockObject.getBlockStartIndex(), sampleRate);
				// The last stored index must be strictly below the first new index; equal or
				// earlier values are rejected as an invalid sequence.
				if ((samplesInBlock) > 0 && ( newIndices[samplesInBlock-1] >= newSignalData.getIndex(0) ) ) {
					logger.error("indices dont match while appending new: {} <= last: {}", newSignalData.getIndex(0),  newIndices[samplesInBlock-1]);
					return AppendResult.error(AppendResult.ResultType.INVALID_INDEX_SEQUENCE);
				} 
				
				// New indices go right after the decoded ones, and the whole block is encoded
				// again from its original start index.
				System.arraycopy(newSignalData.getIndexes(), 0, newIndices, samplesInBlock	, remainingSamplesForBlock);

				lastBlockObject.setBlockIndexes(encodeIndices(LongStream.of(newIndices).iterator(), sampleRate, lastBlockObject.getBlockStartIndex(), newIndices.length));

			} else {
				// get first index
				firstBlockOffset = lastBlockObject.getRawEntity().getData().get(0).getBlockStartIndex();
				// firstBlockOffset has just been replaced by the first block's start index, which
				// the loop below also uses for new block starts. sampleNr is the absolute position
				// of the first new sample. Example: block 1, size 16384, 100 samples, 1000 Hz
				// gives 16484 and an expected index of firstBlockOffset + 16,484,000,000.
				long sampleNr = ((long)(lastBlockObject.getBlockNumber()) * lastBlockObject.getRawEntity().getBlockSize()) + lastBlockObject.getSampleCountInBlock();
				
				long expectedIndex =  firstBlockOffset + Math.round((1.0e9 * sampleNr) / sampleRate);
				// The first new index must equal the rounded grid value exactly.
				if ( expectedIndex != newSignalData.getIndex(0)) {
					logger.error("indices dont match while appending new: {} != expected: {}", newSignalData.getIndex(0), expectedIndex);
					return AppendResult.error(AppendResult.ResultType.INVALID_INDEX_SEQUENCE);
				} 
			}
	
	
			lastBlockObject.setBlockValues(mergedBlockValues);

			// adjust loop
			sourceOffset += remainingSamplesForBlock;
			remainingSamples -= remainingSamplesForBlock;
			// Further blocks are numbered after the last stored block.
			blockNr = lastBlockObject.getBlockNumber()+1;
			
			// The count is raised only now, after sampleNr above was computed from the old count.
			lastBlockObject.setSampleCountInBlock(lastBlockObject.getSampleCountInBlock()+remainingSamplesForBlock);
			
			
		}
		//all remaining samples will be written to new blocks
		
		// add data in blocks to dedicated storage
		while (remainingSamples > 0) {
	
			// Equals remainingSamples, so the last new block may be shorter than the block size.
			int blockSampleCount = Math.min(storedDataEntity.getBlockSize(),newSignalData.size()-sourceOffset);
			// encode optional compressed indices in byte array
			
			byte[] indices = null;
			long blockStartIdx;
			// With indices, the block starts at its first sample's own index and the indices are
			// compressed; without, the start comes from firstBlockOffset and the block number, and
			// no index bytes are stored.
			if (storeIndices) {
				blockStartIdx = newSignalData.getIndex(sourceOffset);
				indices = encodeIndices(newSignalData.iterateIndex(sourceOffset, blockSampleCount), sampleRate, blockStartIdx, storedDataEntity.getBlockSize());
			} else {
			    // get next index
			    long sampleNr = ((long)(blockNr)*storedDataEntity.getBlockSize());
			    // Example: block 2, size 16384, 1000 Hz gives sampleNr 32768 and a start of
			    // firstBlockOffset + 32,768,000,000.
			    blockStartIdx =  firstBlockOffset + Math.round((1.0e9 * sampleNr) / sampleRate);
			}
			
			// block data storage in extra storage
			byte[] blockData = newSignalData.array(sourceOffset,blockSampleCount);
			
			// Each new block records its owning entity, sample count, optional indices, sample
			// bytes, start index and number.
			RawDataBlockEntity blockObject = new RawDataBlockEntity(storedDataEntity,blockSampleCount,indices,blockData,blockStartIdx,blockNr);
	
			storedDataEntity.getData().add(blockObject);
	
			// adjust loop variables
			blockNr++;
			sourceOffset += blockSampleCount;
			remainingSamples -= blockSampleCount;
		}
		// The total size grows only after all checks have passed.
		storedDataEntity.setSize(storedDataEntity.getSize() + newSignalData.size());
		return AppendResult.ok(storedDataEntity);
		
	}


	/**
	 * Compresses indices against the grid blockStartIdx + 1e9·i/sampleRate: an index within half a
	 * unit of its grid value only raises a counter; any other index writes the negated counter
	 * followed by that index, then resets the counter. A final negated counter ends the list, and
	 * values are packed as big-endian longs. Example at 1000 Hz from 0: indices 0, 1e6, 2e6, 5e6
	 * give -3, 5000000, 0, which is 24 bytes. blockSampleCount only sizes the list.
	 */
	public static byte[] encodeIndices(Iterator<Long> indexIterator, double sampleRate, long blockStartIdx, int blockSampleCount ) {
		List<Long> encodedIdxs = new ArrayList<>(blockSampleCount);
		int iInBlock = 0;
		long countExpected = 0;
		while(indexIterator.hasNext()) {
			// The grid stays anchored at blockStartIdx, so after an off-grid index later samples
			// count as expected only if they lie on that original grid.
			double expectedIndex = blockStartIdx + ((1.0e9 * iInBlock) / sampleRate); 
			long idxI = indexIterator.next();
			
			
			double diff = Math.abs(expectedIndex - idxI);
			if (diff < 0.5) { // set threshold to half a nanosecond
				countExpected++;
			} else {
				// Writes the run of on-grid samples seen so far as a non-positive number, then the
				// off-grid index itself.
				encodedIdxs.add(-countExpected);
				encodedIdxs.add(idxI); 
				countExpected = 0; // reset count
			}
			iInBlock++;
		}
		// add last encoded index as empty one to indicate end of compressed
		encodedIdxs.add(-countExpected);
		
		// Eight bytes per long value.
		ByteBuffer indBuf = ByteBuffer.allocate(8*encodedIdxs.size());
		long[] arrEncoded = new long[encodedIdxs.size()];
		for(int i = 0; i < encodedIdxs.size(); i++) {
			arrEncoded[i] = encodedIdxs.get(i);
		}
		indBuf.asLongBuffer().put(arrEncoded);
		return indBuf.array();
	}
	

    /**
     * A scaling function is returned only when the channel metadata carries linear-scaling
     * parameters and a raw format is given; every listed numeric format maps to the same
     * number-to-double scaling, and any other format or missing input gives an empty Optional.
     */
    public static Optional<Function<? extends Number,? extends Number>> getScalingFunction(SignalMetaDataEntity smde, Optional<RawDataFormat> rawDataFormat) {
        // check format and optional scaling
        SignalMetaData smd = SignalMetaDataEntity.getMetaData(smde);
        Optional<LinearScalingParameters> optParams = smd.getPropertyParameter(MetaParameter.LINEARSCALING, LinearScalingParameters.class);
        if(optParams.isPresent() && rawDataFormat.isPresent()) {
            LinearScalingParameters params = optParams.get();
            switch(rawDataFormat.get()) {
            case FormatFloat:
            case FormatDouble:
            case Format24BitSigned:
            case FormatByte:
            case FormatShort:
            case FormatInt:
            case FormatLong:
                return Optional.ofNullable(new LinearScaling.NumberToDoubleLinearScaling(params));
        	default:
        		break;
        	}
        }
        return Optional.empty();
    }
    
    /**
     * Returns null when no raw data belongs to the channel metadata; with several matches a
     * warning is logged and the first result is used.
     */
    public static RawDataEntity get(SelsavelEntityManager em, SignalMetaDataEntity smd) {
        TypedQuery<RawDataEntity> q = em.createQuery("select entity from RawDataEntity entity where entity.metaData=:smd",RawDataEntity.class);
        q.setParameter("smd", smd);
        List<RawDataEntity> resList = q.getResultList();
        
        if(resList.isEmpty()) {
            return null;
        } else if(resList.size()>1) {
            logger.warn("data access not unique! channels scrambled?!");
        }
        return resList.get(0);
    }

	/**
	 * Looks up one block by number through the named query, returning null when the entity has no
	 * block with that number.
	 */
	public RawDataBlockEntity getBlock(RawDataEntity entity, int blockNr) {
        TypedQuery<RawDataBlockEntity> q = em.createNamedQuery("blockByNumber",RawDataBlockEntity.class);
        q.setParameter("raw", entity);
        q.setParameter("blockNumber", blockNr);
        q.setMaxResults(1);
		return q.getResultStream().findFirst().orElse(null);
	}


    // provide list of rawdata entity ids that have a valid id in metaData
    public List<Long> listAllRawDataEntityIds(boolean metaNotNull, boolean recNotNull) {
        // recNotNull only narrows the result when metaNotNull is set; with both false every entity
        // id is returned.
        String where = "";
        if (metaNotNull) {
        		where = " WHERE NOT res.metaData IS NULL";
        		if (recNotNull) {
        			where += " AND NOT res.metaData.recordingMeta IS NULL";
        		}
        }
        
        TypedQuery<Long> q = em.createQuery("SELECT res.id FROM RawDataEntity res " + where, Long.class);
        return q.getResultList();
    }


	/**
	 * Deletes all recordings of the asset in the project with bulk queries: blocks, raw data
	 * entities, channel metadata, then the recordings. Bulk JPQL deletes do not cascade, so each
	 * level is deleted before the rows it refers to. The returned count is the number of recording
	 * rows removed.
	 */
	public int removeAssetRecordings(AssetEntity asset, CustomerProject project) {
		Objects.requireNonNull(asset);
		Objects.requireNonNull(project);
	 
		// first remove any reference of the asset in settings
		CustomerProjectDAO pDao = new CustomerProjectDAO(getRealm(), getEm());
		pDao.removeRecordingsReferenceFromSettings(asset);
		 
        Query q = em.createQuery("DELETE FROM RawDataBlockEntity block  WHERE block.rawEntity.metaData.recordingMeta.asset=:asset AND block.rawEntity.metaData.recordingMeta.project=:project");
		q.setParameter("asset",asset);
		q.setParameter("project",project);
		q.executeUpdate();
		
        q = em.createQuery("DELETE FROM RawDataEntity raw  WHERE raw.metaData.recordingMeta.asset=:asset AND raw.metaData.recordingMeta.project=:project");
		q.setParameter("asset",asset);
		q.setParameter("project",project);
        q.executeUpdate();
		
        q = em.createQuery("DELETE FROM SignalMetaDataEntity smd  WHERE smd.recordingMeta.asset=:asset AND smd.recordingMeta.project=:project");
		q.setParameter("asset",asset);
		q.setParameter("project",project);
        q.executeUpdate();
		
        q = em.createQuery("DELETE FROM RecordingMetaDataEntity rec  WHERE rec.asset=:asset AND rec.project=:project");
		q.setParameter("asset",asset);
		q.setParameter("project",project);
		return q.executeUpdate();
		
	}
	
    /**
     * Everything runs in one transaction. The recording is reloaded so its attribute values can be
     * removed and it can be passed to remove. Blocks, raw data and channel metadata of that
     * recording id are bulk-deleted before the recording itself.
     */
    public void removeMeasurementTransactional(RecordingMetaDataEntity inputRecording) {
        Objects.requireNonNull(inputRecording);
        // The project is read from the passed instance before the transaction and bound into every
        // delete, restricting them to that project.
        final CustomerProject project = inputRecording.getProject();
		logger.info("removeMeasurement: {}",inputRecording.getRecordingDate());
		AttributeDAO aDao = new AttributeDAO(realm, em);
		
		inTransaction(em -> {
			RecordingMetaDataEntity recording = aDao.reload(inputRecording);
			aDao.removeAttributeValues(recording,project.getProjectConfiguration());
			
			Query q = em.createQuery("DELETE FROM RawDataBlockEntity block  WHERE block.rawEntity.metaData.recordingMeta.id=:id AND block.rawEntity.metaData.recordingMeta.project=:project");
			q.setParameter("id",recording.getId());
			q.setParameter("project",project);
			q.executeUpdate();
			
	        q = em.createQuery("DELETE FROM RawDataEntity raw  WHERE raw.metaData.recordingMeta.id=:id AND raw.metaData.recordingMeta.project=:project");
			q.setParameter("id",recording.getId());
			q.setParameter("project",project);
	        q.executeUpdate();
			
	        q = em.createQuery("DELETE FROM SignalMetaDataEntity smd  WHERE smd.recordingMeta.id=:id AND smd.recordingMeta.project=:project");
			q.setParameter("id",recording.getId());
			q.setParameter("project",project);
	        q.executeUpdate();

	        em.remove(recording);
		});
    }
	
    
    /**
     * removeSignalMetaDataTransactional removes a channel metadata of a specific recording
     * @param signalMetaDataEntity
     */
    public void removeSignalMetaDataTransactional(SignalMetaDataEntity signalMetaDataEntity) {
        Objects.requireNonNull(signalMetaDataEntity);
        final CustomerProject project = signalMetaDataEntity.getRecordingMeta().getProject();
		logger.info("remove SignalMetaDataEntity {} of recording {}",signalMetaDataEntity,signalMetaDataEntity.getRecordingMeta());
		AttributeDAO aDao = new AttributeDAO(realm, em);
		
		inTransaction(em -> {
			SignalMetaDataEntity signal = aDao.reload(signalMetaDataEntity);
			aDao.removeAttributeValues(signal,project.getProjectConfiguration());
			
			Query q = em.createQuery("DELETE FROM RawDataBlockEntity block  WHERE block.rawEntity.metaData.id=:id AND block.rawEntity.metaData.recordingMeta.project=:project");
			q.setParameter("id",signal.getId());
			q.setParameter("project",project);
			q.executeUpdate();
			
	        q = em.createQuery("DELETE FROM RawDataEntity raw  WHERE raw.metaData.id=:id AND raw.metaData.recordingMeta.project=:project");
			q.setParameter("id",signal.getId());
			q.setParameter("project",project);
	        q.executeUpdate();
			
	        q = em.createQuery("DELETE FROM SignalMetaDataEntity smd  WHERE smd.id=:id AND smd.recordingMeta.project=:project");
			q.setParameter("id",signal.getId());
			q.setParameter("project",project);
	        q.executeUpdate();
		});

		// clean up
		RecordingMetaDataEntity recordingMetaDataEntity = signalMetaDataEntity.getRecordingMeta();
		if (!recordingMetaDataEntity.getChannelMetas().remove(signalMetaDataEntity)) {
			logger.error("Could not delete SignalMetaDataEntity {} out of the channelMetas of RecordingMetaDataEntity {}", signalMetaDataEntity, recordingMetaDataEntity);
		}
    }



	/**
	 * Channels with the geo-coordinate sensor property are wrapped in a JpaBackedSignal over the
	 * entity; all others are converted into a numeric collection using this DAO's entity manager.
	 */
	public DataCollection2D<Long, Number> getSignalData(SignalMetaDataEntity channelMeta) {
        RawDataEntity dataEntity = get(new SelsavelEntityManager(SelsavelPersistence.getEmFactory()),channelMeta);
		switch (channelMeta.getSensorPropertyValue()) {
		case HasGeoCoordinate:			
			return new JpaBackedSignal<>(dataEntity);
		default:
			return RawDataConversion.entityToCollectionNumeric(em, dataEntity);
		}
	}
	
	/**
	 * Outcome of an append: either OK with the updated entity, or an error type with optional
	 * message parameters and no entity.
	 */
	public static class AppendResult {
		
		public enum ResultType {
			INVALID_CHANNEL_NUMBER,
			OK,
			INVALID_CHANNEL_ASSET,
			INVALID_SAMPLERATE,
			MISSING_RAWFORMAT,
			INVALID_RAWFORMAT,
			APPEND_NOT_SUPPORTED,
			APPEND_SIGNAL_FAILED,
			INVALID_INDEX_SEQUENCE,
			NEGATIVE_FIRST_INDEX, 
		}
		
		private RawDataEntity dataEntity;
		private ResultType resultType;
		private Object[] messageParameters;

		private AppendResult() {
		}
		/**
		 * Error results have a null entity, so callers check getResultType before getDataEntity.
		 */
		public static AppendResult error(ResultType resultType, Object...messageParameters) {
			AppendResult result = new AppendResult();
			result.resultType = resultType;
			result.messageParameters = messageParameters;
			return result;
		}
		 /**
		  * Package-private; an OK result always carries a non-null entity and no message
		  * parameters.
		  */
		 static AppendResult ok(RawDataEntity dataEntity) {
			Objects.requireNonNull(dataEntity);
			AppendResult result = new AppendResult();
			result.resultType = ResultType.OK;
			result.dataEntity = dataEntity;
			return result;
		}
		public RawDataEntity getDataEntity() {
			return dataEntity;
		}
		public Object[] getMessageParameters() {
			return messageParameters;
		}
		
		public ResultType getResultType() {
			return resultType;
		}
	}
    
	/**
	 * Validates the data against the 1-based channel in the recording before appending. Channel
	 * number, asset URL and the presence of a raw format are always checked; sample rate and raw
	 * format equality are checked only when the channel already has data. Each failed check is
	 * logged and returned as an error result.
	 */
	public AppendResult appendDataToChannel(RecordingMetaDataEntity recordingMeta, RawAdcCollection<? extends Serializable> signalData, boolean storeIndices) {
		Objects.requireNonNull(recordingMeta);
		Objects.requireNonNull(signalData);
		// search for the correct channel and append data
		int channelNumber = signalData.getMetaData(false).getChannelNumber();
		// Only an upper bound is checked; channel N maps to list position N-1.
		if (channelNumber > recordingMeta.getChannelMetas().size()) {
			logger.error("could not find channel number <{}>; size <{}>", channelNumber, recordingMeta.getChannelMetas().size());
			return   AppendResult.error(ResultType.INVALID_CHANNEL_NUMBER,channelNumber, recordingMeta.getChannelMetas().size() );
		}
		SignalMetaDataEntity channelMetaEntity = recordingMeta.getChannelMeta(channelNumber-1); // list starts at 0, channel at 1
		
		// compare assets
		if (!Objects.equals(signalData.getMetaData(false).getAssetUrl(), channelMetaEntity.getMeasurementLocation().getUrl())) {
			logger.error("channel assets don't match. given: <{}> / stored: <{}>", signalData.getMetaData(false).getAssetUrl(), channelMetaEntity.getMeasurementLocation().getUrl());
			return   AppendResult.error(ResultType.INVALID_CHANNEL_ASSET, signalData.getMetaData(false).getAssetUrl(), channelMetaEntity.getMeasurementLocation().getUrl() );
		}
		
		// compare rawformat
		Optional<RawDataFormat> optSignalFormat = signalData.getMetaData(false).getPropertyParameter(MetaParameter.RAWFORMAT, RawDataFormat.class);
		if(optSignalFormat.isEmpty()) {
			logger.error("raw format is missing");
			return   AppendResult.error(ResultType.MISSING_RAWFORMAT);
		}
		RawDataEntity data = getSignalDataByChannelMeta(channelMetaEntity);
		// A channel without data gets a new entity, and explicit indices must then not start below
		// zero.
		if (data==null) {
			// test explicit indexes to be greater than zero
			if (storeIndices && !signalData.isEmpty() && signalData.getIndex(0) < 0) {
				long firstIndex = signalData.getIndex(0);
				logger.error("Can not store explicit index <{}> < 0", firstIndex);
				return   AppendResult.error(ResultType.NEGATIVE_FIRST_INDEX, firstIndex);
			}
			// no data yet, create new entity and return it
			RawDataEntity result = em.merge(createNewRawDataEntity());
			result.setMetaData(channelMetaEntity);
			return appendDataToEntity(em.merge(result), signalData, storeIndices);
		} 
		
		// Rates within 1e-6 of each other count as equal, allowing for floating-point noise.
		if (Math.abs(data.getMetaData().getSampleRate() - signalData.getMetaData(false).getSampleRate())>APPEND_SAMPLERATE_DIFF_THRESHOLD) {
			logger.error("signal samplerate doesnt match. given: <{}> / stored: <{}>", signalData.getMetaData(false).getSampleRate(), data.getMetaData().getSampleRate());
			return   AppendResult.error(ResultType.INVALID_SAMPLERATE, signalData.getMetaData(false).getSampleRate(),data.getMetaData().getSampleRate());
		}
		
		SignalMetaData storedMetaData = SignalMetaDataEntity.getMetaData(data.getMetaData());
		Optional<RawDataFormat> optStoredFormat = storedMetaData.getPropertyParameter(MetaParameter.RAWFORMAT, RawDataFormat.class);
		// Optional equality compares the contained formats; the incoming format is known to be
		// present here.
		if(!Objects.equals(optStoredFormat,optSignalFormat)) {
			logger.error("signal raw format doesnt match. given: <{}> / stored: <{}>", optStoredFormat, optSignalFormat);
			return   AppendResult.error(ResultType.INVALID_RAWFORMAT, optStoredFormat, optSignalFormat);
		}
		
		AppendResult result = appendDataToEntity(data, signalData, storeIndices);
		
		return result;
	}


	/**
	 * Uses this DAO's entity manager; returns null when the channel has no raw data.
	 */
	public RawDataEntity getSignalDataByChannelMeta(SignalMetaDataEntity channelMetaEntity) {
		return get(em,channelMetaEntity);
	}
	

	
	
}
