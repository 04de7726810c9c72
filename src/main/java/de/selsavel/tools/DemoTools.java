/*
 * Sets up and hands out a demo data set on the server: a demo realm, a viewer role with read
 * permissions, a demo project with its asset configuration, a bearing config, and one recording
 * filled from a bundled JSON sample. checkDemoEntities does this work once per process, guarded by
 * an AtomicBoolean, and keeps the results in static fields. getDemoProject, getDemoBearing1,
 * getDemoViewerRole and getDemoCustomerManager call it before returning those fields, and clean
 * resets the fields and the guard so setup can run again. populateDemoAssets loads an asset tree
 * and configuration sets from a classpath JSON into a project. Other helpers import bundled text
 * recordings into new projects or run the configured DemoDataProvider instances.
 */
package de.selsavel.tools;

import config.AppConfig;

import de.selsavel.connect.messages.RecordingMetaData;
import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.connect.messages.SignalMetaData.MetaParameter;
import de.selsavel.server.SpringContext;
import de.selsavel.server.assetmanagement.sources.DemoCatalogueParser;
import de.selsavel.server.config.GlobalConfig;
import de.selsavel.server.config.GlobalConfig.ServerContextConfig.DemoDataConfig;
import de.selsavel.server.data.dataimport.AbstractRawDataParser;
import de.selsavel.server.data.dataimport.FreestyleParser;
import de.selsavel.server.data.dataimport.UrlImporter;
import de.selsavel.server.data.mass.RawAdcCollection;
import de.selsavel.server.data.mass.jpa.JpaMassAccessor;
import de.selsavel.server.data.mass.jpa.dao.ComponentConfigDao;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.CustomerManagerDAO;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.ReportDAO;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.AbstractConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetToAssetConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.BearingConfigEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.SelsavelRole;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.services.AssetEntityTreeService;
import de.selsavel.server.data.types.NanotimeDoubleArrayCollection;
import de.selsavel.server.demo.DemoDataProvider;
import de.selsavel.server.importer.ProgressAdapter;
import de.selsavel.server.security.PermissionCreator;
import de.selsavel.server.security.PermissionCreator.PermissionIntermediate;
import de.selsavel.server.security.PermissionHelper;
import de.selsavel.server.security.types.PermissionType;
import de.selsavel.server.security.types.PermittablePrefix;
import de.selsavel.type.PropertyUnit;
import de.selsavel.type.PropertyValue;
import de.selsavel.type.VibrationScale;

import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import security.SelsavelRealm;

import tools.TestDataTools;

/**
 * Better not use this for tests! this is not independent enough!
 */
public final class DemoTools {

	/**
	 * Realm and project names used for all name lookups of the demo entities.
	 */
	public static final String DEMO_CUSTOMERMANAGER = "demo";
	public static final String DEMO_PROJECT = "demo";
	/**
	 * URL key that getDemoBearingConfig uses to find the bundled bearing configuration in the demo
	 * realm; checkDemoEntities loads this key from JSON when it is missing.
	 */
	public static final String DEMOBEARINGKEY_6202 = "selsavel:Bearingtype.fag.6202";

	public static final String DEMOBEARINGKEY_6304 = "selsavel:Bearingtype.fag.6304";
	/**
	 * Role that checkDemoEntities grants read access to the demo realm's projects, tools and demo
	 * project.
	 */
	public static final String DEMO_VIEWER_ROLE = "view-demo";

	/**
	 * Channel URL given to the single signal channel that checkDemoEntities writes into the demo
	 * recording.
	 */
	public static final String DEMO_CHANNELURL = "demo:channel_b1_03oclock_acc";

	/**
	 * Time stamp for a demo recording created when none exists, and the start date of the demo
	 * report settings.
	 */
	private static final OffsetDateTime DEMO_DATE = OffsetDateTime
			.parse("2017-01-01T00:00:00Z");

	protected static Logger logger = LoggerFactory.getLogger(DemoTools.class);

	/**
	 * Filled by checkDemoEntities; each stays null until it has run, and again after clean.
	 */
	private static SelsavelRole demoViewerRole;
	private static CustomerProject demoProject;

	private static CustomerManager demoCustMan;

	/**
	 * Once-only guard for checkDemoEntities; a second caller returns at once, even if the first
	 * call has not finished filling the fields.
	 */
	private static AtomicBoolean initialized = new AtomicBoolean(false);
	private static RecordingMetaDataEntity demoRecording;

	/**
	 * create standard realm, project and permission setting for any entity
	 * that is missing
	 */
	public static void checkDemoEntities() {
		logger.debug(DebugTools.entry());
		logger.trace("checkDemoEntities initialized: {}", initialized.get());
		// getAndSet flips the guard before any work, so a call that returns early or throws later
		// still leaves it set; only clean clears it.
		if (initialized.getAndSet(true)) {
			return;
		}
		// In read-only mode all demo fields stay null, and later calls do not retry until clean is
		// called.
		if (AppConfig.get().get("database.readonly", false)) {
			logger.info("database is set to read-only. Not creating any demo entities.");
			return;
		}

		// The default realm users must exist first, because the user found by the fixed login is
		// made owner of the demo project below.
		SelsavelRealm.checkDefaultRealmUsers();

		UserDAO udao = new UserDAO();
		SelsavelUser kingSelsavel = udao.findByLogin("selsavel");

		logger.trace("create demo realm.");
		CustomerManagerDAO realmDao = new CustomerManagerDAO();
		// An existing realm with the demo name is reused; only when none is found is a new one
		// created.
		demoCustMan = realmDao.getByName(DEMO_CUSTOMERMANAGER);
		if (demoCustMan == null) {
			demoCustMan = createDemoRealm();
		}
		realmDao.close();

		demoViewerRole = udao.getOrCreateRole(DEMO_VIEWER_ROLE);

		// Builds prefix, realm id, a wildcard and the READ type, joined by colons; with realm id 7
		// that is the project prefix, then 7, then an asterisk, then READ.
		String demoPermission = String.format("%s:%d:*:%s",
				PermittablePrefix.project, demoCustMan.getId(),
				PermissionType.READ);
		demoViewerRole.addPermission(demoPermission);

		// Second grant: READ on tool resources bound to this realm id, with any value for the
		// other two parts.
		demoViewerRole
				.addPermission(PermissionCreator.createForTool(
						PermissionIntermediate.using(demoCustMan.getId()),
						PermissionIntermediate.any(),
						PermissionIntermediate.any()).toPermissionString(
						PermissionType.READ));

		// Both import names may be null; the pair is validated only after the demo setup below.
		String importRealmName = AppConfig.get().get("assets.importrealm");
		String importProjectName = AppConfig.get().get("assets.importproject");
		String importAssetTreePath = AppConfig.get().get("assets.defaulttree",
				"/demodata/demoassets.json");
		String importConfigKey = AppConfig.get().get("assets.defaultconfig",
				"demo.asset.config");
		CustomerProjectDAO demoProjDAO = new CustomerProjectDAO(demoCustMan);
		// With addDemo the full demo set is built; otherwise the addDemoProject flag only creates
		// the project and its assets.
		if (GlobalConfig.get().addDemo) {
			logger.trace("create demo bearing.");
			Optional<BearingConfigEntity> optDemoBearing6202 = getDemoBearingConfig(DEMOBEARINGKEY_6202);
			logger.trace("read demo bearing: {}", optDemoBearing6202.isPresent());
			// The bearing config is read from the bundled JSON and saved only when the realm has
			// none under this key, so repeated starts do not duplicate it.
			if (!optDemoBearing6202.isPresent() && demoCustMan != null) {
				logger.trace("read demo json");
				BearingConfigEntity demoBearingConfig = FileTools.loadConfigResource(
						DemoTools.class
								.getResourceAsStream("/de/selsavel/bearings/demobearing_6202.json"),
						BearingConfigEntity.class);
				logger.trace("save bearing");
				DAOs.with(ComponentConfigDao.class, demoCustMan,
						dao -> dao.inTransaction(em -> em
								.persist(demoBearingConfig)));
				logger.trace("save bearing done");
				optDemoBearing6202 = getDemoBearingConfig(DEMOBEARINGKEY_6202);
			}

			logger.trace("create demo project");
			// The realm is merged into the project DAO's persistence context before the project is
			// queried or saved against it.
			demoProjDAO.merge(demoCustMan);
			demoProject = demoProjDAO.getByName(DEMO_PROJECT);

			if (demoProject == null) {
				CustomerProject p = new CustomerProject(DEMO_PROJECT, demoCustMan);
				// A new project starts with a configuration set of version "1" until the imported
				// asset configuration replaces it below.
				p.setProjectConfiguration(new ConfigurationSet(p, "1", "old-and-sucks"));
				demoProject = demoProjDAO.save(p);
			}

			// clone is false here, so sets from the JSON are emptied and attached to this project
			// instead of copied.
			Optional<ConfigurationSet> optDemoAssets = populateDemoAssets(
					demoProject, false, importAssetTreePath, importConfigKey);
			AssetEntity asset = null;
			// Without an asset configuration the asset stays null for the recording lookup below.
			if (optDemoAssets.isPresent()) {
				asset = getDemoBearing1();
			}

			// The merged configuration set becomes the project configuration inside a transaction
			// so the change is persisted.
			demoProjDAO
					.inTransaction(em -> optDemoAssets
							.ifPresent(configurationSet -> demoProject
									.setProjectConfiguration(em
											.merge(configurationSet))));

			Optional<RecordingMetaDataEntity> optRec = demoProjDAO
					.getLatestAssetRecording(asset, demoProject);
			// With no stored recording, a new one at DEMO_DATE bound to asset b1 is created and
			// attached to the project in the next transaction.
			demoRecording = optRec.orElseGet(() -> new RecordingMetaDataEntity(
					DEMO_DATE, getDemoBearing1()));
			demoProjDAO.inTransaction(em -> demoProject
					.addRecordingMeta(demoRecording));
			// Reloading gives the persisted project state before ownership and the project-scoped
			// permission are applied.
			demoProject = demoProjDAO.reload(demoProject);
			PermissionHelper.makeOwner(demoProject, kingSelsavel, demoCustMan);

			// Third grant: READ scoped to this single demo project.
			demoViewerRole
					.addPermission(
							PermissionCreator.createForProject(
									PermissionIntermediate.using(demoCustMan),
									PermissionIntermediate.using(demoProject))
									.toPermissionString(PermissionType.READ));
		} else if (AppConfig.get().get("addDemoProject", false)) {
			logger.info("addDemoProject is true");

			// This branch creates no recording, so demoRecording keeps its earlier value, which is
			// null on the first run.
			demoProjDAO.merge(demoCustMan);
			demoProject = demoProjDAO.getByName(DEMO_PROJECT);
			logger.info("old demoproject: {}", demoProject);
			if (demoProject == null) {
				logger.info("create demoproject}");
				CustomerProject p = new CustomerProject(DEMO_PROJECT, demoCustMan);
				demoProjDAO.save(p);
				// The project is read back by name after saving, so demoProject holds the stored
				// instance used for populating assets.
				demoProject = demoProjDAO.getByName(DEMO_PROJECT);
				logger.info("new demoproject: {}", demoProject);
				Optional<ConfigurationSet> optDemoAssets = populateDemoAssets(
						demoProject, false, importAssetTreePath, importConfigKey);
				demoProjDAO
						.inTransaction(em -> optDemoAssets
								.ifPresent(configurationSet -> demoProject
										.setProjectConfiguration(em
												.merge(configurationSet))));
			}
		}

		// Exactly one of the two names set is rejected; both unset skips the import entirely.
		if ((importProjectName != null && importRealmName == null)
				|| (importProjectName == null && importRealmName != null)) {
			throw new IllegalArgumentException(
					"to import and set an asset config, you MUST set both assets.importrealm and assets.importproject!");
		}
		// The import target realm and project must already exist; if either is missing, or no
		// configuration set is found, an IllegalArgumentException is thrown while the guard stays
		// set.
		if (importRealmName != null) {
			CustomerManager realm = DAOs.with(CustomerManagerDAO.class,
					dao -> dao.getByName(importRealmName));
			if (realm == null) {
				throw new IllegalArgumentException("realm " + importRealmName
						+ " does not exist!");
			}
			DAOs.consumeWith(CustomerProjectDAO.class, realm, dao -> {
				CustomerProject proj = dao.getByName(importProjectName);
				if (proj == null) {
					throw new IllegalArgumentException("project "
							+ importProjectName + " does not exist!");
				}
				Optional<ConfigurationSet> optAssets = populateDemoAssets(proj,
						false, importAssetTreePath, importConfigKey);
				if (!optAssets.isPresent()) {
					throw new IllegalArgumentException("assets not readable");
				}
				dao.inTransaction(em -> proj.setProjectConfiguration(em
						.merge(optAssets.get())));
			});
		}

		/**
		 * create demo user and fill data into demo recording
		 */
		udao.inTransaction(em -> {
			logger.trace("create demo user.");
			// The sample JSON is read only in addDemo mode; otherwise demoData is empty and only
			// the user transaction runs.
			Optional<DemoData> demoData = GlobalConfig.get().addDemo ? FileTools
					.loadJson(
							DemoTools.class
									.getResourceAsStream("/demodata/demodata.json"),
							DemoData.class) : Optional.empty();
			if (demoRecording != null) {
				// Merging attaches the recording to this transaction's entity manager before its
				// channels are read.
				demoRecording = em.merge(demoRecording);
			}
			// Samples are appended only while the recording has no channels yet, so later starts
			// do not add the sample again.
			if (demoData.isPresent() && demoRecording.getAsset() != null
					&& demoRecording.getChannelMetas().isEmpty()) {
				Date demoDt = DateTime.parse(demoData.get().date).toDate();
				RecordingMetaData rmd = new RecordingMetaData(DEMO_PROJECT);
				rmd.setName(DEMO_PROJECT);
				SignalMetaData smd = new SignalMetaData(
						PropertyValue.VibrationAcceleration, DEMO_CHANNELURL,
						demoDt, demoData.get().sampleRate);
				smd.setChannelName("channel #1");
				rmd.addChannel(smd);
				NanotimeDoubleArrayCollection raw = new NanotimeDoubleArrayCollection(
						demoData.get().rawData, true);
				// Scales each sample in place; with factor 9.81 a raw value of 0.5 becomes 4.905
				// before scaleChannelToInt turns the channel into integer ADC values.
				for (int i = 0; i < raw.size(); i++) {
					raw.getArray()[i] *= demoData.get().factor;
				}
				raw.setMetaData(smd);
				RawAdcCollection<? extends Number> collection = AbstractRawDataParser
						.scaleChannelToInt(raw);
				// The mass accessor is derived from the project DAO, and the new samples are
				// appended to the demo recording through it.
				JpaMassAccessor acc = JpaMassAccessor.getAccessor(demoProjDAO);
				acc.appendRawValues(demoRecording, collection, null);
				if (demoRecording != null) {
					demoProjDAO.refresh(demoRecording);
				}
			}
			// The demo report settings are written at each start; an existing entry is updated.
			demoData.ifPresent(d -> new ReportDAO(demoCustMan, em).persistReportSettingsConfig(demoProject,
					demoProject.getProjectConfiguration(), d.reportName, DEMO_DATE.toLocalDate(), null,
					d.reportInterval, null, null, LocalTime.parse(d.reportSendingTime), d.reportReceivers, null));
		});
		// Both DAOs opened at the start are closed only here, after all transactions.
		logger.debug(DebugTools.exit());
		demoProjDAO.close();
		udao.close();
	}

	/**
	 * Returns null when the database is read-only or neither demo option created a project.
	 */
	public static CustomerProject getDemoProject() {
		checkDemoEntities();
		return demoProject;
	}

	/**
	 * Finds the asset with URL "demo:b1" in the demo project's current configuration; null when it
	 * is absent.
	 */
	public static AssetEntity getDemoBearing1() {
		checkDemoEntities();
		return SpringContext.getBean(AssetEntityTreeService.class)
				.findAssetInConfiguration(
						EntityId.of(demoProject.getProjectConfiguration()),
						DEMO_PROJECT + ":b1").orElse(null);
	}

	public static SelsavelRole getDemoViewerRole() {
		checkDemoEntities();
		return demoViewerRole;
	}

	public static CustomerManager getDemoCustomerManager() {
		checkDemoEntities();
		return demoCustMan;
	}

	/**
	 * creates a demo customer manager. This method will NOT check for demo
	 * project or attached recordings if realm with the name "demo" already
	 * exists.
	 */
	public static CustomerManager createDemoRealm() {
		// try-with-resources closes the realm DAO; the user DAO shares its entity manager, so both
		// work in one persistence context.
		try (CustomerManagerDAO realmDao = new CustomerManagerDAO()) {
			CustomerManager realm = realmDao.getByName(DEMO_PROJECT);
			if (realm == null) {
				UserDAO uDao = new UserDAO(realmDao.getEm());
				SelsavelUser user = uDao.findByLogin("selsavel");
				CustomerManager newRealm = realmDao.createRealm(DEMO_PROJECT,
						user);
				// The new realm becomes the default realm of the "selsavel" user.
				uDao.inTransaction(em -> user
						.setDefaultCustomerManager(newRealm));
				realm = newRealm;
			}
			return realm;
		}
	}

	/**
	 * Imports four bundled text files as recordings of one project; returns true at once when a
	 * project named proName plus "_0" already exists, and false as soon as a save reports failure,
	 * skipping the remaining files.
	 */
	public static boolean createDemoProjectWithMultipleRecordings(
			String proName, CustomerManager realm, AssetEntity asset) {
		String[] toImport = { "/textimport/Data_1.txt",
				"/textimport/Data_2.txt", "/textimport/Data_3.txt",
				"/textimport/Data_4.txt" };
		DateTime date = DateTime.parse("2018-01-27T19:10:10");
		CustomerProjectDAO realmDao = new CustomerProjectDAO(realm);
		CustomerProject project = realmDao.getByName(proName + "_0");
		realmDao.close();
		if (project != null) {
			return true;
		}

		// The index is used in the importer name and post-incremented in setName, so both get the
		// same suffix: _0 to _3.
		int i = 0;
		for (String recToImport : toImport) {
			UrlImporter imp = new UrlImporter(proName + "_" + i,
					DemoTools.class.getResource(recToImport));
			FreestyleParser parser = imp
					.createFreestyle();

			// Two header lines, a sampling rate of 40000 and column 0 as a timestamp in seconds;
			// channels 1 and 2 are raw vibration voltage with the s_100mVPerG scale.
			parser.setHeaders(2);
			RecordingMetaData recordingMeta = imp.getMeta();
			recordingMeta.setName(proName + "_" + i++);
			parser.setSamplingRate(40000.0);
			parser.setDatetime(date.toDate());
			// Each file is dated two days after the previous one, so the four recordings are
			// spaced two days apart.
			date = date.plusDays(2);

			imp.getParser().setTimestampColumn(0, PropertyUnit.Second);

			recordingMeta
					.getChannels()
					.get(1)
					.setChannelName("Kanal 1")
					.setChannelNumber(1)
					.setSensorProperty(PropertyValue.VibrationRawVoltage)
					.addPropertyParameters(MetaParameter.SCALE,
							VibrationScale.s_100mVPerG);

			recordingMeta
					.getChannels()
					.get(2)
					.setChannelName("Kanal 2")
					.setChannelNumber(2)
					.setSensorProperty(PropertyValue.VibrationRawVoltage)
					.addPropertyParameters(MetaParameter.SCALE,
							VibrationScale.s_100mVPerG);

			ProgressAdapter p = new ProgressAdapter();
			imp.addSaveListener(p);

			// save rec-meta but use existing asset if any
			if (project == null) {
				imp.saveToDb(realm, imp.getMeta(), asset);
				CustomerProjectDAO cpd = new CustomerProjectDAO(realm);
				project = cpd.getByName(proName + "_0");
				cpd.close();
				if (project == null) {
					throw new IllegalStateException(
							"Project is null for whatever reasons!");
				}
			} else {
				imp.appendToProject(realm, project, recordingMeta, asset);
			}
			// The listener's result is checked after each file, so a failed save stops the loop.
			if (!p.result) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Imports one bundled file with two vibration channels and a binary RPM channel with 42
	 * impulses per turn, attached to a random asset of the realm, and returns the save listener's
	 * result.
	 */
	public static boolean createDemoProjectWithBinRPM(String proName,
			CustomerManager realm) {
		UrlImporter imp = new UrlImporter(proName,
				DemoTools.class.getResource("/textimport/raw-20180430.txt"));
		FreestyleParser parser = imp
				.createFreestyle();

		parser.setHeaders(2);
		RecordingMetaData recordingMeta = imp.getMeta();
		recordingMeta.setName(proName);
		parser.setSamplingRate(96000.0);
		parser.setDatetime(DateTime.parse("2018-01-27T19:10:10").toDate());

		imp.getParser().setTimestampColumn(0, PropertyUnit.Second);

		recordingMeta
				.getChannels()
				.get(1)
				.setChannelNumber(1)
				.setSensorProperty(PropertyValue.VibrationRawVoltage)
				.addPropertyParameters(MetaParameter.SCALE,
						VibrationScale.s_100mVPerG);

		recordingMeta
				.getChannels()
				.get(2)
				.setChannelNumber(2)
				.setSensorProperty(PropertyValue.VibrationRawVoltage)
				.addPropertyParameters(MetaParameter.SCALE,
						VibrationScale.s_100mVPerG);

		recordingMeta
				.getChannels()
				.get(3)
				.setChannelDescription("Channel #3 RPM")
				.setChannelName("RPM")
				.setChannelNumber(3)
				.setSensorProperty(PropertyValue.BinaryRotationImpulse)
				.addPropertyParameters(MetaParameter.IMPULSESPERTURN, 42);

		// The default asset catalogue's configuration is loaded when the file is readable; a
		// missing catalogue is ignored.
		Optional<DemoCatalogueParser> assets = DemoCatalogueParser
				.readInventory(AppConfig.get().get("assets.defaulttree",
						"/demodata/demoassets.json"));
		if (assets.isPresent()) {
			assets.get().loadConfig();
		}

		ProgressAdapter p = new ProgressAdapter();
		imp.addSaveListener(p);

		AssetEntity asset = TestDataTools.createRandomAsset(realm);
		imp.saveToDb(realm, imp.getMeta(), asset);
		return p.result;
	}

	/**
	 * Convenience overload: clones the configuration sets and uses the configured tree path and
	 * key, or their defaults.
	 */
	public static Optional<ConfigurationSet> populateDemoAssets(
			CustomerProject project) {
		String importAssetTreePath = AppConfig.get().get("assets.defaulttree",
				"/demodata/demoassets.json");
		String importConfigKey = AppConfig.get().get("assets.defaultconfig",
				"demo.asset.config");
		return populateDemoAssets(project, true, importAssetTreePath,
				importConfigKey);
	}

	/**
	 * Setup demo asset tree and demo asset configuration
	 *
	 * @param assetTreePath
	 *            classpath relative path of a {@link DemoCatalogueParser}
	 *            compatible JSON file
	 * @param assetConfigKey
	 *            key of the latest ConfigurationSet to be returned
	 */
	public static Optional<ConfigurationSet> populateDemoAssets(
			CustomerProject project, boolean clone, String assetTreePath,
			String assetConfigKey) {
		logger.info("populateDemoAssets: {}", assetTreePath);
		// A null or blank path skips the import and only looks up the latest set; an unreadable
		// inventory throws from orElseThrow.
		if (assetTreePath != null && !assetTreePath.trim().isEmpty()) {
			DemoCatalogueParser inventory = DemoCatalogueParser
					.readInventory(assetTreePath).orElseThrow();
			inventory.loadConfig();
			// Old-to-new and new-to-old id maps, filled only in clone mode.
			Map<Long, Long> mapClonedIds = new HashMap<>();
			Map<Long, Long> mapOldIds = new HashMap<>();
			DAOs.consumeWith(ConfigurationDAO.class, project.getRealm(),
					dao -> dao.inTransaction(em -> {
						if (clone) {
							// Clone mode skips sets whose key and version already exist in the
							// realm; for the others the id is forced to 0 so persist inserts a new
							// row, and the id pair is recorded.
							for (ConfigurationSet cs : inventory.getConfigSets()) {
								Optional<ConfigurationSet> optExisting = dao.getOptionalConfigurationSet(
										project.getRealm(), cs.getKey(), cs.getVersion());
								if (optExisting.isPresent()) {
									continue;
								}
								long oldId = cs.getId();
								cs.forceId(0);
								cs.setProject(dao.merge(project));
								em.persist(cs);
								mapClonedIds.put(oldId, cs.getId());
								mapOldIds.put(cs.getId(), oldId);
							}
						} else {
							// Without cloning, each set keeps its id; its items are removed and it
							// is reassigned to the project.
							inventory.getConfigSets().forEach(cs -> {
								dao.removeAllItems(cs);
								cs.setProject(dao.merge(project));
							});
						}
						// Each item's subject and object assets, and its set, are swapped for
						// stored entities with the same URL or id when such entities exist, before
						// the item is persisted.
						for (AbstractConfigurationItem item : inventory
								.getAssetConfigs()) {
							Optional<AssetEntity> subjectAsset = dao
									.getAsset(item.getSubjectAsset().getUrl());
							subjectAsset.ifPresent(item::setSubjectAsset);
							if (item instanceof AssetToAssetConfigurationItem) {
								AssetToAssetConfigurationItem a2a = (AssetToAssetConfigurationItem) item;
								if (a2a.getObjectAsset() != null) {
									Optional<AssetEntity> objectAsset = dao
											.getAsset(a2a.getObjectAsset().getUrl());
									objectAsset.ifPresent(a2a::setObjectAsset);
								}
							}
							Optional<ConfigurationSet> optCs = dao
									.getByIdIfExists(
											ConfigurationSet.class,
											item.getSet()
													.getId());
							optCs.ifPresent(item::setSet);
							em.persist(item);
						}
						CustomerManager mergedRealm = dao.merge(project
								.getRealm());
						// Every non-null asset from the inventory is bound to the realm merged in
						// this transaction.
						for (AssetEntity asset : inventory.getAssets()) {
							if (asset != null) {
								asset.setRealm(mergedRealm);
							}
						}
					}));
		}
		// Runs after the import transaction, so newly persisted sets are visible; empty when no
		// set has this key.
		return DAOs.with(ConfigurationDAO.class, project.getRealm(),
				dao -> dao.getLatestSet(assetConfigKey));
	}

	/**
	 * Empty until checkDemoEntities has found or created the demo realm.
	 */
	public static Optional<BearingConfigEntity> getDemoBearingConfig(String url) {
		if (demoCustMan == null) {
			return Optional.empty();
		}
		return DAOs.with(ComponentConfigDao.class, demoCustMan,
				dao -> dao.getBearingConfigByUrl(url));
	}

	/**
	 * Clears all demo fields and the guard, so the next getter call runs checkDemoEntities again.
	 */
	public static void clean() {
		demoViewerRole = null;
		demoProject = null;
		demoCustMan = null;
		demoRecording = null;
		initialized.set(false);
	}

	/**
	 * Does not trigger initialization; null before checkDemoEntities has run and in read-only
	 * mode.
	 */
	public static RecordingMetaDataEntity getDemoRecording() {
		return demoRecording;
	}

	public static AssetEntity getDemoRecordingMeasurementLocation() {
		// Returns the measurement location of the recording's first channel.
		return demoRecording.getChannelMeta(0).getMeasurementLocation();
	}

	public static void updateDemoData(ApplicationContext applicationContext) {
		// Providers are fetched as Spring beans by class name; an unknown class is logged and
		// yields null, which then fails inside the loop and is logged there.
		updateDemoData(providerClass -> {
			try {
				@SuppressWarnings("unchecked")
				Class<DemoDataProvider> pClass = (Class<DemoDataProvider>) Class
						.forName(providerClass);
				return applicationContext.getBean(pClass);
			} catch (ClassNotFoundException e) {
				logger.error("error creating demo provider", e);
			}
			return null;
		});
	}
	/**
	 * Updates the demo provider specified inside the global config
	 * {@link ServerContextConfig#demoData}
	 */
	public static void updateDemoData(Function<String, DemoDataProvider> providerFactory) {
		checkDemoEntities();
		CustomerManagerDAO cuManDao = new CustomerManagerDAO();
		// Each configured provider runs on its own; any exception is logged and the loop continues
		// with the next entry.
		for (DemoDataConfig demo : GlobalConfig.get().demoData) {
			try {
				DemoDataProvider instance = providerFactory.apply(demo.getProvider());
				Map<String, Object> params = demo.getMapParameters();
				// Without flat parameters, the "production" or "test" sub-map is chosen by
				// productionMode, which defaults to true; if that sub-map is missing, params stays
				// null or empty.
				if (params == null || params.isEmpty()) {
					Map<String, Object> modeParams;
					if (AppConfig.get().get("productionMode", true)) {
						modeParams = demo
								.getParameters().get("production");
					} else {
						modeParams = demo
								.getParameters().get("test");
					}
					if (modeParams != null) {
						params = modeParams;
					}
				}
				instance.setParameters(params);
				if (demo.getOwner() != null) {
					instance.setProjectOwner(demo.getOwner());
				}
				// The realm is looked up by name and handed to the provider even when no realm is
				// found.
				CustomerManager realm = cuManDao.getByName(demo
						.getRealm());

				logger.info("Creating demo project data ...");
				instance.accept(demo.getProject(), realm);
			} catch (Exception e) {
				logger.error("Could not create demo data", e);
			}
		}
		cuManDao.close();
	}

	@Deprecated
	public static void updateDemoData() {
		logger.warn("updateDemoData without passing the app context is deprecated!");
		updateDemoData(providerClass -> {
			try {
				@SuppressWarnings("unchecked")
				Class<DemoDataProvider> pClass = (Class<DemoDataProvider>) Class
						.forName(providerClass);
				return pClass.newInstance();
			} catch (ClassNotFoundException | InstantiationException
					| IllegalAccessException e) {
				logger.error("error creating demo provider", e);
			}
			return null;
		});
	}

	/**
	 * Shape of the bundled demo JSON: samples with their rate, date and scale factor, plus report
	 * settings; reportSendingTime must be parseable by LocalTime.parse, as in "08:30".
	 */
	public static class DemoData {

		public double sampleRate;
		public double[] rawData;
		public String date;
		public double factor;
		public String reportName;
		public String reportInterval;
		public String reportSendingTime;
		public Set<String> reportReceivers;
	}

}
