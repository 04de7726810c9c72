package de.selsavel.server.data.conversion;

import de.selsavel.connect.messages.SelsavelRecordingChunk;
import de.selsavel.server.data.mass.RawAdcCollection;

import java.io.Serializable;

public interface ChunkConverter<T extends Serializable> {

	/**
	 * start a new chunk conversion. all data is stored in the converter.
	 * @param chunk
	 * @return true if chunk was successfully added.
	 */
	public boolean add(SelsavelRecordingChunk chunk);

	/**
	 * convert all chunks into a large collection
	 * @return
	 */
	public RawAdcCollection<T> convert();

	/**
	 * Must be called before add or convert, since it creates the result collection that both use;
	 * throws if the metadata does not fit this converter.
	 */
	public void init(int samples) throws MetaContentException;
}
