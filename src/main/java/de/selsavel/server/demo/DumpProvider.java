/*
 * Builds demo projects from JSON chunk dumps. accept opens each file named by a parameter-map
 * value and passes the parsed dump to createProject, using the entry's key as the project name.
 * createProject copies the dump's channel metadata into a new recording and saves it through the
 * realm's mass accessor, with a callback that converts the matching chunk's values. It then merges
 * the project in a transaction and gives the developer role read permission on it. No asset is
 * attached.
 */
package de.selsavel.server.demo;

import de.selsavel.connect.messages.RecordingMetaData;
import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.data.conversion.MetaContentException;
import de.selsavel.server.data.conversion.RawDataConversion;
import de.selsavel.server.data.mass.ChunkDump;
import de.selsavel.server.data.mass.RawDataFormat;
import de.selsavel.server.data.mass.jpa.JpaMassAccessor;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.SelsavelRole;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.security.PermissionCreator;
import de.selsavel.server.security.types.PermissionType;
import de.selsavel.tools.FileTools;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DumpProvider extends DemoDataProvider {
	private static final Logger logger = LoggerFactory.getLogger(DumpProvider.class);

	public DumpProvider() {
	}

	@Override
	public void accept(String pName, CustomerManager realm) {
		logger.warn("no asset chosen!");
		AssetEntity asset = null;
		// Each entry is handled on its own. A missing file, or a parse that yields nothing, is
		// logged and the loop moves on to the next entry.
		for (Map.Entry<String, Object> entry : mapStringParameters.entrySet()) {
			try {
				Optional<ChunkDump> dump = FileTools.loadJson(
						new FileInputStream(entry.getValue().toString()),
						ChunkDump.class);
				if (dump.isPresent()) {
					createProject(entry.getKey(), realm, asset, dump.get());
				} else {
					logger.error("could not read dump {} ", entry);
				}
			} catch (FileNotFoundException e) {
				logger.error("could not read dump {} ", entry, e);
			}
		}
	}

	/**
	 * Returns false when a project of that name already exists in the realm, when the dump has no
	 * channels, or when saving yields no project. Otherwise it returns true after the permission
	 * step.
	 */
	public boolean createProject(String pName, CustomerManager realm, AssetEntity asset, ChunkDump dump) {
		if (DAOs.with(CustomerProjectDAO.class, realm, dao -> dao.getByName(pName)) != null) {
			// Projekt existiert bereits.
			return false;
		}
		//TODO: Hole "logged on" user
		SelsavelUser kingSelsavel = DAOs.with(UserDAO.class, udao -> udao.findByLogin("selsavel"));
		// The recording starts with the dump's own project name and is then renamed, so pName
		// replaces the name stored in the dump.
		RecordingMetaData recording = new RecordingMetaData(dump.getProject().getName());
		recording.setName(pName);

		List<SignalMetaData> channels = dump.getRecMeta().getChannels();
		// Channels aus dem ChunkDump erstellen
		if (channels != null && !channels.isEmpty()) {
			// When RAWFORMAT is held as a String, it is replaced by the RawDataFormat constant of
			// that name. A name with no matching constant makes valueOf throw
			// IllegalArgumentException. Each channel is cloned before it is added to the
			// recording.
			channels.stream().map(chMeta -> {
				Optional<?> rawFormat = chMeta.getPropertyParameter(SignalMetaData.MetaParameter.RAWFORMAT,
						String.class);
				if (rawFormat.isPresent()) {
					Object f = rawFormat.get();
					if (f instanceof String) {
						chMeta.addPropertyParameters(SignalMetaData.MetaParameter.RAWFORMAT,
								RawDataFormat.valueOf(f.toString()));
					}
				}
				return chMeta;
			}).forEach(chMeta -> recording.addChannel(chMeta.clone()));

			// Erstelle die konkrete Aufzeichnung auf Basis der bestückten Metadaten.
			JpaMassAccessor accessor = JpaMassAccessor.getAccessor(realm);

			// The callback receives channel metadata and an index i, and converts the values of
			// chunk i of the dump. On a MetaContentException it logs the error and returns null.
			Optional<CustomerProject> optProject = accessor.saveRecording(recording, kingSelsavel, asset, -1/*Puffer*/,
					(smd, i) -> {
						try {
							return RawDataConversion.convertToRawDataCollection(smd, dump.getChunks().get(i).values());
						} catch (MetaContentException e) {
							logger.error("error");
						}
						return null;
					}, null);

			if (optProject.isPresent()) {
				// The saved project is merged inside the transaction. The developer role then
				// gains the read permission built from the realm and the merged project.
				accessor.inTransaction(acc -> {
					CustomerProject mergedProject = acc.merge(optProject.get());
					SelsavelRole devRole = DAOs.with(UserDAO.class, udao -> udao.getRole("developer"));
					String projectReadPermission = PermissionCreator.createForProject(
							PermissionCreator.PermissionIntermediate.using(realm),
							PermissionCreator.PermissionIntermediate.using(mergedProject)
					).toPermissionString(PermissionType.READ);
					devRole.addPermission(projectReadPermission);
				});
			} else {
				logger.error("could not find saved project: {} ", pName);
				return false;
			}

		} else {
			logger.error("no channels!");
			return false;
		}

		return true;
	}
}
