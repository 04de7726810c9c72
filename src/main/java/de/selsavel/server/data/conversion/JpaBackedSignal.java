/*
 * Exposes a stored signal as an index-addressed collection whose samples are loaded lazily, block
 * by block, from the block repository and converted into in-memory block collections. Sample i
 * lives in block i / blockSize at position i % blockSize. get, the iterator and copyAsDoubleTo
 * load through cacheBlock, while prepareAccess fetches a range of missing blocks in one repository
 * call. Cached blocks sit in an insertion-ordered map capped at maxCacheBlocks, and eviction drops
 * the earliest-loaded blocks first.
 */
package de.selsavel.server.data.conversion;

import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.SpringContext;
import de.selsavel.server.data.mass.jpa.entities.RawDataBlockEntity;
import de.selsavel.server.data.mass.jpa.entities.RawDataEntity;
import de.selsavel.server.data.mass.jpa.entities.SignalMetaDataEntity;
import de.selsavel.server.data.mass.jpa.repositories.RawDataBlockRepository;
import de.selsavel.server.data.types.AbstractDataCollection;
import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.server.data.types.GenericDataPoint;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * access a {@link RawDataEntity} via JPA. Uses a cache to avoid single point access
 *
 * @param <T>
 */
public class JpaBackedSignal<T extends Serializable> extends AbstractDataCollection<Long, T> implements DataCollection2D<Long, T> {

	public static final int DEFAULT_MAX_CACHE_BLOCKS = 1000;

	/**
	 * Changing this through setMaxCacheBlocks only affects later loads; nothing is evicted at
	 * once.
	 */
	private int maxCacheBlocks = DEFAULT_MAX_CACHE_BLOCKS;
	/**
	 * Entity and repository are transient, so a deserialized instance has neither. The null checks
	 * in get and copyAsDoubleTo turn a missing entity into IllegalStateException.
	 */
	private final transient RawDataEntity entity;
	/**
	 * Insertion-ordered, so iterating from the start visits the earliest-loaded blocks first,
	 * which eviction relies on.
	 */
	private final LinkedHashMap<Integer, DataCollection2D<Long, T>> mapBlocks = new LinkedHashMap<Integer, DataCollection2D<Long, T>>();
	private final transient RawDataBlockRepository blockRepo;

	/**
	 * Walks the signal in index order, reusing one block's iterator until offset crosses into the
	 * next block. With block size 100, offsets 0 to 99 come from block 0, and offset 100 opens a
	 * fresh iterator on block 1.
	 */
	private class JpaBackedIterator implements Iterator<GenericDataPoint<Long, T>> {

		int offset = 0;
		private Iterator<?> blockIterator;
		private int currentBlockNr = 0;

		@Override
		public boolean hasNext() {
			return offset<size();
		}

		@Override
		public GenericDataPoint<Long, T> next() {
			int blockNr = offset/entity.getBlockSize();
			// A false result means the block was just loaded, so a new iterator is taken on the
			// freshly stored collection.
			if (!cacheBlock(blockNr)) {
				DataCollection2D<Long, T> blockCollection = mapBlocks.get(blockNr);
				blockIterator = blockCollection.iterator();
			} else if(currentBlockNr!=blockNr || blockIterator==null) {
				blockIterator = mapBlocks.get(blockNr).iterator();
			}
			currentBlockNr = blockNr;
			offset++;
			@SuppressWarnings("unchecked")
			GenericDataPoint<Long, T> next = (GenericDataPoint<Long, T>) blockIterator.next();
			return next;
		}
	}

	/**
	 * Returns true only if the block was already cached. False covers both a fresh load and a
	 * block the repository lacks, in which case nothing is stored.
	 */
	private synchronized boolean cacheBlock(int blockNr) {
		if(!mapBlocks.containsKey(blockNr)) {
			// load the new block
			RawDataBlockEntity block = blockRepo.findByRawEntityIdAndBlockNumber(entity.getId(), blockNr);
			if(block!=null) {
				DataCollection2D<Long, T> blockCollection = convertBlock(block);
				mapBlocks.put(blockNr, blockCollection);

				// and make sure we are not too big
				removeExcessBlocks(blockNr);
			}
			return false;
		}

		// block is already cached
		return true;
	}

	protected DataCollection2D<Long, T> convertBlock(RawDataBlockEntity block) {
		return RawDataConversion.convertBlock(block);
	}

	/**
	 * Removes entries from the oldest end until the map fits maxCacheBlocks, skipping the block
	 * just loaded.
	 */
	private void removeExcessBlocks(int blockNr) {
		Iterator<Map.Entry<Integer, DataCollection2D<Long, T>>> iterator = mapBlocks.entrySet().iterator();
		while(mapBlocks.size() > maxCacheBlocks && iterator.hasNext()) {
			Map.Entry<Integer, DataCollection2D<Long, T>> nextBlock = iterator.next();
			if(nextBlock.getKey()!=blockNr) {
				iterator.remove();
			}
		}
	}

	public JpaBackedSignal(RawDataEntity entity) {
		this.entity = entity;

		// The repository comes from the Spring context, so construction needs a running
		// application context.
		this.blockRepo = SpringContext.getBean(RawDataBlockRepository.class);
		metaData = SignalMetaDataEntity.getMetaData(entity.getMetaData());
	}

	@Override
	public int size() {
		return entity.getSize();
	}

	@Override
	public GenericDataPoint<Long, T> get(int i) {
		if (entity == null)
			throw new IllegalStateException("invalid signal entity!");

		// With block size 1000, index 2500 maps to block 2, position 500.
		int blockNr = i / entity.getBlockSize();
		cacheBlock(blockNr);

		DataCollection2D<Long, T> block = mapBlocks.get(blockNr);

		// A null block means the load found nothing; one more load is tried before logging and
		// returning null.
		if (block == null) {
			mapBlocks.remove(blockNr);
			cacheBlock(blockNr);
			block = mapBlocks.get(blockNr);
			if (block == null) {
				logger.error("error caching block {} of {} ", i, entity.getId());
				return null;
			}
		}

		return block.get(i % entity.getBlockSize());
	}

	@Override
	public boolean isEmpty() {
		return size()<=0;
	}

	@Override
	public SignalMetaData getMetaData(boolean clone) {
		if(metaData!=null) {
			return metaData;
		}
		setMetaData(SignalMetaDataEntity.getMetaData(entity.getMetaData()));
		metaData.setWriteable(false);
		return metaData;
	}

	@Override
	public double getLengthMs() {
		// 5000 samples at sample rate 1000 give 5000 ms.
		return 1000. * size() / getMetaData().getSampleRate();
	}

	@Override
	public Iterator<GenericDataPoint<Long, T>> iterator() {
		return new JpaBackedIterator();
	}

	@Override
	public synchronized void copyAsDoubleTo(double[] dest, int srcOffset, int desOffs, int len) {
		if (entity == null)
			throw new IllegalStateException("invalic signal entity!");

		DataCollection2D<Long, T> block = null;
		int lastBlcokNr = -1;
		int j = 0;
		// Only the first block is read from an inner offset; later blocks start at 0. With block
		// size 100, srcOffset 250 and len 120, 50 values come from block 2 starting at 50, then 70
		// from block 3.
		int blockSrcOffset = srcOffset%entity.getBlockSize();
		int destOffset = desOffs;
		while(j<len) {
			int i = srcOffset+j;
			int blockNr = i/ entity.getBlockSize();

			if(blockNr > lastBlcokNr) {
				cacheBlock(blockNr);
				block = mapBlocks.get(blockNr);
				lastBlcokNr = blockNr;
			}
			// A block that could not be loaded is null, fails this check and ends the copy with
			// UnsupportedOperationException.
			if (block instanceof AbstractDataCollection<?,?>) {
				int lenInBlock = Math.min(len - j, block.size()-blockSrcOffset);
				@SuppressWarnings("unchecked")
				AbstractDataCollection<Long, T> castBlock = (AbstractDataCollection<Long, T>) block;
				castBlock.copyAsDoubleTo(dest, blockSrcOffset, destOffset, lenInBlock);
				destOffset += lenInBlock;
				j += lenInBlock;
				blockSrcOffset = 0;
			} else {
				throw new UnsupportedOperationException();
			}
		}
	}

	@Override
	public void prepareAccess(int fromIndex, int toIndex) {
		if (fromIndex < 0 || toIndex < fromIndex) {
			throw new IllegalArgumentException("Invalid indices!");
		}
		if (isEmpty()) {
			return;
		}

		// 1. do bounds checking
		toIndex = Math.min(fromIndex + size(), toIndex);
		int startBlockNr = fromIndex / entity.getBlockSize();
		// lastBlockNr is exclusive: block size 100, fromIndex 150 and toIndex 450 give blocks 1, 2
		// and 3, capped at maxCacheBlocks blocks.
		int lastBlockNr = Math.min(toIndex, size()) / entity.getBlockSize();

		// check if this is too many blocks
		int blockCount = Math.min(maxCacheBlocks, lastBlockNr - startBlockNr);
		lastBlockNr = startBlockNr + blockCount;

		// 2. find block numbers we have to cache
		int[] blockNumbersToLoad = IntStream.range(startBlockNr, lastBlockNr).filter(blockNr -> !mapBlocks.containsKey(blockNr)).toArray();
		if (blockNumbersToLoad.length > 0) {

			// 3. remove excess blocks (keep currently requested blocks)
			Iterator<Map.Entry<Integer, DataCollection2D<Long, T>>> iterator = mapBlocks.entrySet().iterator();
			// Only blocks outside the requested range are evicted, so if the range alone fills the
			// cap, the map can exceed it after the bulk load.
			while (iterator.hasNext() && mapBlocks.size() + blockNumbersToLoad.length > maxCacheBlocks) {
				Map.Entry<Integer, DataCollection2D<Long, T>> nextBlock = iterator.next();
				if (nextBlock.getKey() >= startBlockNr && nextBlock.getKey() < lastBlockNr) {
					continue;
				}
				iterator.remove();
			}

			// 4. cache required blocks
			blockRepo.findByRawEntityIdAndBlockNumber(entity.getId(), blockNumbersToLoad)
					.forEach(block -> mapBlocks.put(block.getBlockNumber(), convertBlock(block)));
		}
	}

	// -------------------------------------------------------------------
	// Getter/Setter
	// -------------------------------------------------------------------

	public void setMaxCacheBlocks(int maxCacheBlocks) {
		this.maxCacheBlocks = maxCacheBlocks;
	}

	protected final int getCacheSize() {
		return mapBlocks.size();
	}

	protected final boolean blockIsCached(int blockIndex) {
		return mapBlocks.containsKey(blockIndex);
	}
}
