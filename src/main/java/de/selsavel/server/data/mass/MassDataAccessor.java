package de.selsavel.server.data.mass;

import de.selsavel.server.OpProgressListener;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;

import java.io.Serializable;

/**
 * Access to the mass data (recordings and their raw signal values) of one realm.
 */
public interface MassDataAccessor {

	/**
	 * Appends raw values to the channel of the given recording that the values' metadata names.
	 *
	 * @param rmd the recording to append to
	 * @param values the raw values, carrying their signal metadata
	 * @param opListener optional progress listener, may be null
	 * @return true if the values were stored
	 */
	public boolean appendRawValues(RecordingMetaDataEntity rmd, RawAdcCollection<? extends Serializable> values, OpProgressListener opListener);

	/**
	 * Releases the resources of this accessor; it must not be used afterwards.
	 */
	public void closeConnection();
}
