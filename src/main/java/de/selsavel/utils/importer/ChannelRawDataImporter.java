package de.selsavel.utils.importer;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * This interface defines a new plugin to store raw data
 */
public interface ChannelRawDataImporter {

    /**
     * Store raw data.
     *
     * @param ieperatorRawDataMetaDataDTO the meta data of the channel data
     * @param toolId                      the measuring system id
     */
    void storeRawData(InputStream channelData, JSONObject ieperatorRawDataMetaDataDTO, String toolId) throws Exception;

    /**
     * Returns the data importer id.
     *
     * @return the importer id
     */
    int getImporterId();
}
