/*
 * Imports a bundled CSV file as a vibration recording. The importer guesses the format, and a
 * freestyle parser is set up with line limit, header setting, sampling rate and start time.
 * Channels 1 to 23 then receive fixed names, numbers and the vibration acceleration property
 * before the recording is saved to the realm. setParameters has to run before accept for maxLines
 * to take effect.
 */
package de.selsavel.server.demo;

import de.selsavel.connect.messages.RecordingMetaData;
import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.data.dataimport.FreestyleParser;
import de.selsavel.server.data.dataimport.UrlImporter;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.importer.ProgressAdapter;
import de.selsavel.type.PropertyUnit;
import de.selsavel.type.PropertyValue;

import java.util.Map;

import org.joda.time.DateTime;

public class VwDataProvider extends DemoDataProvider {
	private static final String VW_EXAMPLE = "vw-example.csv";
	/**
	 * Line limit handed to the parser. It stays 0 unless setParameters finds a maxLines entry.
	 */
	private int maxLines = 0;

	@Override
	public void accept(String proName, CustomerManager realm) {
		UrlImporter imp = new UrlImporter(proName,
				getClass().getResource("/textimport/" + VW_EXAMPLE));

		imp.guessFormat();
		RecordingMetaData recordingMeta = imp.getMeta();
		FreestyleParser parser = imp.createFreestyle();
		parser.setMaxLines(maxLines);
		parser.setHeaders(2);

		recordingMeta = imp.getMeta();
		recordingMeta.setName(proName);

		// At 24005 samples per second, one sample spans about 41.7 microseconds.
		parser.setSamplingRate(24005.0); // 24kHz Sample
		// Fixed start time for the recording. Since the string has no offset, Joda parses it in
		// the default time zone.
		parser.setDatetime(DateTime.parse("2018-01-27T19:10:10").toDate());

		// Column 0 is read as timestamps in nanoseconds. The channel renaming below leaves index 0
		// untouched.
		imp.getParser().setTimestampColumn(0, PropertyUnit.NanoSecond);
		// Each channel number equals its list index, from 1 to 23, and each chained setter returns
		// the same channel. The list needs at least 24 entries, or get throws
		// IndexOutOfBoundsException.
		recordingMeta.getChannels().get(1)
				.setChannelName("Sektion 1 Sensor 10 MDSPACAX")
				.setChannelNumber(1)
				.setSensorProperty(PropertyValue.VibrationAcceleration);
		recordingMeta.getChannels().get(2)
				.setChannelName("Sektion 1 Sensor 11 HOULAC90R")
				.setChannelNumber(2)
				.setSensorProperty(PropertyValue.VibrationAcceleration);
		recordingMeta.getChannels().get(3)
				.setChannelName("Sektion 1 Sensor 12 HOURAC90R")
				.setChannelNumber(3)
				.setSensorProperty(PropertyValue.VibrationAcceleration);
		recordingMeta.getChannels().get(4)
				.setChannelName("Sektion 2 Sensor 13 MDSAACAX")
				.setChannelNumber(4)
				.setSensorProperty(PropertyValue.VibrationAcceleration);
		recordingMeta.getChannels().get(5)
				.setChannelName("Sektion 2 Sensor 14 MDSPACAX")
				.setChannelNumber(5)
				.setSensorProperty(PropertyValue.VibrationAcceleration);
		recordingMeta.getChannels().get(6)
				.setChannelName("Sektion 2 Sensor 15 HOULAC90R")
				.setChannelNumber(6)
				.setSensorProperty(PropertyValue.VibrationAcceleration);
		recordingMeta.getChannels().get(7)
				.setChannelName("Sektion 2 Sensor 16 HOURAC90R")
				.setChannelNumber(7)
				.setSensorProperty(PropertyValue.VibrationAcceleration);
		recordingMeta.getChannels().get(8)
				.setChannelName("Sektion 3 Sensor 19 MDSAACAX")
				.setChannelNumber(8)
				.setSensorProperty(PropertyValue.VibrationAcceleration);
		recordingMeta.getChannels().get(9)
				.setChannelName("Sektion 3 Sensor 20 MDSPACAX")
				.setChannelNumber(9)
				.setSensorProperty(PropertyValue.VibrationAcceleration);
		recordingMeta.getChannels().get(10)
				.setChannelName("Sektion 3 Sensor 21 HOULAC90R")
				.setChannelNumber(10)
				.setSensorProperty(PropertyValue.VibrationAcceleration);
		recordingMeta.getChannels().get(11)
				.setChannelName("Sektion 3 Sensor 22 HOURAC90R")
				.setChannelNumber(11)
				.setSensorProperty(PropertyValue.VibrationAcceleration);
		recordingMeta.getChannels().get(12)
				.setChannelName("Sektion 4 Sensor 25 MDSAACAX")
				.setChannelNumber(12)
				.setSensorProperty(PropertyValue.VibrationAcceleration);
		recordingMeta.getChannels().get(13)
				.setChannelName("Sektion 4 Sensor 26 MDSPACAX")
				.setChannelNumber(13)
				.setSensorProperty(PropertyValue.VibrationAcceleration);
		recordingMeta.getChannels().get(14)
				.setChannelName("Sektion 4 Sensor 27 HOULAC90R")
				.setChannelNumber(14)
				.setSensorProperty(PropertyValue.VibrationAcceleration);
		recordingMeta.getChannels().get(15)
				.setChannelName("Sektion 4 Sensor 28 HOURAC90R")
				.setChannelNumber(15)
				.setSensorProperty(PropertyValue.VibrationAcceleration);
		recordingMeta.getChannels().get(16)
				.setChannelName("Sektion 5 Sensor 31 MDSAACAX")
				.setChannelNumber(16)
				.setSensorProperty(PropertyValue.VibrationAcceleration);
		recordingMeta.getChannels().get(17)
				.setChannelName("Sektion 5 Sensor 32 MDSPACAX")
				.setChannelNumber(17)
				.setSensorProperty(PropertyValue.VibrationAcceleration);
		recordingMeta.getChannels().get(18)
				.setChannelName("Sektion 5 Sensor 33 HOULAC90R")
				.setChannelNumber(18)
				.setSensorProperty(PropertyValue.VibrationAcceleration);
		recordingMeta.getChannels().get(19)
				.setChannelName("Sektion 5 Sensor 34 HOURAC90R")
				.setChannelNumber(19)
				.setSensorProperty(PropertyValue.VibrationAcceleration);
		recordingMeta.getChannels().get(20)
				.setChannelName("Sektion 6 Sensor 37 MDSAACAX")
				.setChannelNumber(20)
				.setSensorProperty(PropertyValue.VibrationAcceleration);
		recordingMeta.getChannels().get(21)
				.setChannelName("Sektion 6 Sensor 38 MDSPACAX")
				.setChannelNumber(21)
				.setSensorProperty(PropertyValue.VibrationAcceleration);
		recordingMeta.getChannels().get(22)
				.setChannelName("Sektion 6 Sensor 39 HOULAC90R")
				.setChannelNumber(22)
				.setSensorProperty(PropertyValue.VibrationAcceleration);
		recordingMeta.getChannels().get(23)
				.setChannelName("Sektion 6 Sensor 40 HOURAC90R")
				.setChannelNumber(23)
				.setSensorProperty(PropertyValue.VibrationAcceleration);

		SignalMetaData ch0 = recordingMeta.getChannels().get(1).clone().setWriteable(true);
		ch0.setSensorProperty(PropertyValue.VibrationAcceleration);
		SignalMetaData ch1 = recordingMeta.getChannels().get(2).clone().setWriteable(true);
		ch1.setSensorProperty(PropertyValue.VibrationAcceleration);
		recordingMeta.getChannels().get(3).clone();

		ProgressAdapter p = new ProgressAdapter();
		imp.addSaveListener(p);

		// Saves with the importer's metadata, with the progress adapter attached as save listener.
		// No project owner is passed.
		imp.saveToDb(realm, imp.getMeta(), null);
	}

	@Override
	public void setParameters(Map<String, Object> params) {
		if (params.containsKey("maxLines"))
			maxLines = ((Number) params.get("maxLines")).intValue();
	}
}
