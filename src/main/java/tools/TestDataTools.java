/*
 * Builds test fixtures against the persistence and security layers: users, realms, projects,
 * assets, synthetic signal recordings and KPI aggregate value sets. initPersistence initialises
 * configuration, installs a Shiro security manager and binds a fresh subject to the current
 * thread; createUser and login then log that thread's subject in and out. Recordings are produced
 * by data suppliers, scaled to integer ADC values and stored under a project through DAOs opened
 * per call. The KPI append helpers look up the assignment that is active for a characteristic.
 * Each first moves that assignment's version start back so the back-dated value sets fall inside
 * it, then persists them in one transaction.
 */
package tools;

import de.selsavel.connect.messages.RecordingMetaData;
import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.communication.GlobalMessage;
import de.selsavel.server.config.GlobalConfig;
import de.selsavel.server.data.mass.RawAdcCollection;
import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.JpaMassAccessor;
import de.selsavel.server.data.mass.jpa.dao.ComponentConfigDao;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.CustomerManagerDAO;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.RawDataDAO;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.SelsavelRole;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RawDataEntity;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.IDSAggregateKpiValueSet;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.data.services.KpiToAssetAssignmentService;
import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.server.data.types.IntegerAdcCollection;
import de.selsavel.server.data.types.NanotimeDoubleArrayCollection;
import de.selsavel.server.data.types.RawDataCollection;
import de.selsavel.server.events.Events;
import de.selsavel.server.logic.assetEvaluation.SingleValueKPILimitHelper;
import de.selsavel.server.security.PermissionCreator;
import de.selsavel.server.security.types.PermissionType;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.config.IniSecurityManagerFactory;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.SelsavelRealm;
import security.Subjects;

/**
 * Helper class for unit tests
 */
public class TestDataTools {

    /**
     * Shared password given to every user made by createUser and used by login, so tests only pass
     * the login name around.
     */
    public static final String testPassword = "OnePasswordToLoginThemAll";

    static protected final Logger logger = LoggerFactory.getLogger(TestDataTools.class);
    /**
     * Fixed seed, so the KPI helpers and createDummySet give the same value sequence when they are
     * called in the same order; sinusRecWithDisturbance uses Math.random instead and is not
     * repeatable.
     */
    private static final Random rnd = new Random(1);

    /**
     * The nanoTime suffix gives each call its own realm name, so repeated calls in one run do not
     * collide on the name.
     */
    public static CustomerManager createRealm(SelsavelUser user) {
        try (CustomerManagerDAO dao = new CustomerManagerDAO()) {
            return dao.getInTransaction((em) -> dao.createRealm("realm_" + System.nanoTime(), user));
        }
    }


    /**
     * Makes sure the default realm users exist and logs the thread's subject in with the system
     * credentials before creating the user, and that subject stays logged in afterwards. Any
     * exception is logged and turned into a null return, so callers must check the name before
     * using it.
     */
    public static String createUser() {
        try (UserDAO uDao = new UserDAO();) {
            SelsavelRealm.checkDefaultRealmUsers();
            Subjects.getSubject().login(SelsavelRealm.getSystemAuth());
            String uName = "user_" + System.nanoTime();
            uDao.createCustomerUser(uName, testPassword);
            return uName;
        }
        catch (Exception ex) {
            logger.error("error", ex);
            return null;
        }
    }


    /**
     * Resolves the login to its user entity through a short-lived UserDAO and delegates to the
     * user-based overload.
     */
    public static CustomerManager createRealm(String uName) {
        return createRealm((SelsavelUser) DAOs.with(UserDAO.class,(uDao -> uDao.findByLogin(uName))));
    }

    /**
     * Builds the project with an initial configuration set and saves it inside one transaction;
     * the refresh reloads the saved row before the project is returned.
     */
    public static CustomerProject createRandomProject(CustomerManager realm) {
        String projectName = UUID.randomUUID().toString();
        try (CustomerProjectDAO dao = new CustomerProjectDAO(realm)) {
            return dao.getInTransaction((em) -> {
                CustomerProject project = new CustomerProject(projectName, realm);

                ConfigurationSet set = new ConfigurationSet(project, "1", "1");
                project.setProjectConfiguration(set);
                dao.save(project);
                dao.refresh(project);
                return project;
            });
        }
    }

    /**
     * The asset gets the realm instance returned by the DAO's merge rather than the caller's
     * object, and is then persisted in its own transaction. The returned asset is the instance
     * that was persisted.
     */
    public static AssetEntity createRandomAsset(CustomerManager realm) {
        AssetEntity asset = new AssetEntity();
        try (ComponentConfigDao dao = new ComponentConfigDao(realm)) {
            asset.setRealm(dao.merge(realm));
            dao.inTransaction((em) -> {
                        em.persist(asset);
                    }
            );
        }
        return asset;
    }

    /**
     * Logs out any user already authenticated on this subject first, so the new login replaces it.
     * A failed login is only logged, so the subject may be left unauthenticated without the caller
     * noticing.
     */
    public static void login(String user) {
        logger.info("login {}", user);
        if (Subjects.getSubject().isAuthenticated()){
            logger.info("...logout last user");
            Subjects.getSubject().logout();
        }
        try {
            Subjects.getSubject().login(new UsernamePasswordToken(user, testPassword));
            logger.info("logged in {}", user);

        } catch (Exception ex) {
            logger.error("error", ex);
        }
    }

    /**
     * Order matters: configuration is loaded first, then the Shiro security manager is installed
     * and a new subject is bound to the current thread. The default realm users are checked last.
     */
    public static void initPersistence() {
        GlobalConfig.init();
        org.apache.shiro.mgt.SecurityManager secMan = new IniSecurityManagerFactory()
                .createInstance();
        SecurityUtils.setSecurityManager(secMan);
        ThreadContext.bind(new Subject.Builder().buildSubject());
        SelsavelRealm.checkDefaultRealmUsers();
    }

    /**
     * Produces fullWaves complete sine periods over nrVals samples with amplitude 1. For example,
     * nrVals 48000 and fullWaves 2 gives a value of sin(0.25·2·2π) = sin(π) = 0 at index 12000.
     * The metadata gets nrVals in the slot where the disturbed variant passes nrVals/secs, which
     * matches secs = 1.
     */
    public static NanotimeDoubleArrayCollection sinusRec(int nrVals, double fullWaves) {
        double[] vals = new double[nrVals];
        NanotimeDoubleArrayCollection rec = new NanotimeDoubleArrayCollection(vals, false);
        rec.setMetaData(new de.selsavel.connect.messages.SignalMetaData(de.selsavel.type.PropertyValue.VibrationAcceleration,
                "demo:channel_b1_03oclock_acc", new Date(), nrVals));
        // The values are written into the array after the collection was built from it, and the
        // loop runs over rec.size() rather than nrVals.
        for (int i = 0; i < rec.size(); i++) {
            vals[i] = Math.sin((double) i / nrVals * fullWaves * 2 * Math.PI);
        }
        return rec;
    }

    /**
     * The sample rate is nrVals/secs; for example 48000 samples over 2 s gives 24000. Each sample
     * is mean + amplitude·sin(...) plus a uniform draw in [0, disturbance). Because the noise is
     * never negative, the average sits about disturbance/2 above mean.
     */
    public static NanotimeDoubleArrayCollection sinusRecWithDisturbance(int nrVals, double fullWaves,
                                                                        double secs, double mean, double amplitude, double disturbance) {
        double[] vals = new double[nrVals];
        NanotimeDoubleArrayCollection rec = new NanotimeDoubleArrayCollection(vals, false);
        double sampleRate = nrVals / secs;
        rec.setMetaData(new de.selsavel.connect.messages.SignalMetaData(de.selsavel.type.PropertyValue.VibrationAcceleration,
                "demo:channel_b1_03oclock_acc", new Date(), sampleRate));
        for (int i = 0; i < rec.size(); i++) {
            vals[i] = Math.sin((double) i / nrVals * fullWaves * 2.0 * Math.PI) * amplitude + mean;
            vals[i] += Math.random() * disturbance;
        }
        return rec;
    }

    /**
     * Defaults: mean 0, amplitude 1, disturbance 0.1.
     */
    public static NanotimeDoubleArrayCollection sinusRecWithDisturbance(int nrVals, double fullWaves,
                                                                        double secs) {
        return sinusRecWithDisturbance(nrVals, fullWaves, secs,
                0, 1.0, 0.1);
    }

    /**
     * 48000 samples holding two full sine periods.
     */
    public static NanotimeDoubleArrayCollection sinusRec() {
        return sinusRec( 48000, 2.);
    }

    /**
     * Fills 96000 short samples with a sawtooth i % 32767 that runs 0..32766 and restarts; for
     * example index 32767 gives 0 and index 40000 gives 7233. The samples are then wrapped as a
     * double collection carrying the given metadata.
     */
    public static NanotimeDoubleArrayCollection largeRec(final SignalMetaData meta) {
        RawDataCollection rec = new RawDataCollection( 2 * 48000);
        rec.setMetaData(meta);
        for (int i = 0; i < rec.size(); i++) {
            rec.add(i, (short)(i % 32767));
        }
        return new NanotimeDoubleArrayCollection(rec, false);
    }

    /**
     * Returns empty if a project with that name already exists in the realm or if saving the
     * recording yields nothing; a null asset fails at once with a NullPointerException. The name
     * check, the recording save and the permission grant all run inside one CustomerProjectDAO
     * transaction.
     */
    public static Optional<CustomerProject> createProject(String pName, CustomerManager realm, AssetEntity asset,
                                                         Supplier<DataCollection2D<Long, Double>> dataSupplier) {
        Objects.requireNonNull(asset);
        return DAOs.with(CustomerProjectDAO.class, realm, (projDAO) -> {
            return projDAO.getInTransaction((em) -> {
                if (projDAO.getByName(pName) != null)
                    return Optional.empty();
                JpaMassAccessor acc = JpaMassAccessor.getAccessor(realm);
                RecordingMetaData recording = new RecordingMetaData(pName);
                recording.setName(pName);
                // The owner is always the user with login "selsavel".
                SelsavelUser kingSelsavel = DAOs.with(UserDAO.class, udao -> udao.findByLogin("selsavel"));
                DataCollection2D<Long, Double> rawData = dataSupplier.get();
                // The recording gets exactly one channel, whose metadata comes from the supplied
                // data.
                recording.addChannel(rawData.getMetaData(false));
                // Scales the double values to integer ADC samples over the fixed range -500..500.
                RawAdcCollection<? extends Number> adcData = IntegerAdcCollection.scaleCollectionToInt(rawData, -500.0, 500.0);
                Optional<CustomerProject> optProject = acc.saveRecording(recording, kingSelsavel, asset, -1,
                        (smd, i) -> adcData, null);
                if (optProject.isPresent()) {
                    // If the "developer" role exists it gets READ permission on the new project
                    // within this realm; without that role the project is still returned.
                    SelsavelRole devRole = DAOs.with(UserDAO.class, udao -> udao.getRole("developer"));
                    if (devRole != null) {
                        devRole.addPermission(PermissionCreator.createForProject(
                                PermissionCreator.PermissionIntermediate.using(realm),
                                PermissionCreator.PermissionIntermediate.using(optProject.get())).toPermissionString(PermissionType.READ));
                    }
                    return optProject;
                } else
                    return Optional.empty();
            });
        });
    }

    /**
     * The name lookup and the creation use separate DAO calls, so createProject checks the name
     * again; the result is null when creation yields nothing.
     */
    public static CustomerProject getOrCreateProject(final String pName, final CustomerManager realm) {
        CustomerProject pOld = DAOs.with(CustomerProjectDAO.class,realm,(projDAO ->
                projDAO.getByName(pName)));
        if (pOld != null) return pOld;

        return createProject(pName, realm).orElse(null);
    }

    /**
     * Creates an empty project owned by "selsavel". Returns empty if the name is already taken or
     * creation returns null.
     */
    public static Optional<CustomerProject> createProject(String pName, CustomerManager realm) {
        // Unlike the data-carrying overload, this one stores no recording. It creates and owns the
        // project through the mass accessor, then gives it a configuration set stamped with the
        // current time and version "1.0".
        return DAOs.with(CustomerProjectDAO.class, realm, (projDAO) -> {
            return projDAO.getInTransaction((em) -> {
                if (projDAO.getByName(pName) != null)
                    return Optional.empty();
                JpaMassAccessor acc = JpaMassAccessor.getAccessor(realm);
                de.selsavel.connect.messages.RecordingMetaData recording = new de.selsavel.connect.messages.RecordingMetaData(pName);
                recording.setName(pName);

                SelsavelUser kingSelsavel = DAOs.with(UserDAO.class, udao -> udao.findByLogin("selsavel"));

                CustomerProject project = acc.createProjectAndOwn(pName, kingSelsavel);
                if (project != null) {
                    project.setProjectConfiguration(new ConfigurationSet(project, DateTime.now(), pName, "1.0"));
                    SelsavelRole devRole = DAOs.with(UserDAO.class, udao -> udao.getRole("developer"));
                    if (devRole != null) {
                        devRole.addPermission(PermissionCreator.createForProject(
                                PermissionCreator.PermissionIntermediate.using(realm),
                                PermissionCreator.PermissionIntermediate.using(project)).toPermissionString(PermissionType.READ));
                    }
                    return Optional.of(project);
                }
                return Optional.empty();
            });
        });
    }

    /**
     * adds Data to a project using the same DO, but separate channels
     * each locUrl will be a separate channel
     * @param project
     * @param doAsset
     * @param locations
     * @param dateTime
     * @param dataSupplier
     * @return
     */
    public static CustomerProject appendRecordingToProject(CustomerProject project,
                                                           AssetEntity doAsset,
                                                           Collection<AssetEntity> locations,
                                                           DateTime dateTime,
                                                           Supplier<DataCollection2D<Long, Double>> dataSupplier) {
        // Turns each location into its URL, so each location becomes one channel of the same
        // recording.
        return appendRecordingToProjectByLocUrl(project, doAsset,
                locations.stream().map(loc -> loc.getUrl()).collect(Collectors.toList()),
                dateTime, dataSupplier);
    }

    /**
     * appends a recording asset (all channels) to a project.
     * @param project
     * @param doAsset
     * @param locUrls   locationURL which defines the location of the DO
     * @param dateTime
     * @param dataSupplier
     * @return
     */
    public static CustomerProject appendRecordingToProjectByLocUrl(CustomerProject project,
                                                                   AssetEntity doAsset,
                                                                   Collection<String> locUrls,
                                                                   DateTime dateTime,
                                                                   Supplier<DataCollection2D<Long, Double>> dataSupplier) {
        // Uses the same -500..500 scaling range as createProject.
        return appendRecordingToProjectByLocUrl(project, doAsset, locUrls, dateTime, dataSupplier,-500.0,500.0);
    }

        /**
         * appends a recording asset (all channels) to a project.
         * @param project
         * @param doAsset
         * @param locUrls   locationURL which defines the location of the DO
         * @param dateTime
         * @param dataSupplier
         * @return
         */
    public static CustomerProject appendRecordingToProjectByLocUrl(CustomerProject project,
                                                                   AssetEntity doAsset,
                                                                   Collection<String> locUrls,
                                                                   DateTime dateTime,
                                                                   Supplier<DataCollection2D<Long, Double>> dataSupplier,
                                                                   double channelMin, double channelMax) {
        // Each call creates a new recording with a random UUID. Its name is the timestamp, and its
        // description is the timestamp wrapped in "@" markers, mirrored onto the stored metadata
        // entity.
        de.selsavel.connect.messages.RecordingMetaData recording = new de.selsavel.connect.messages.RecordingMetaData(UUID.randomUUID().toString());
        recording.setName(dateTime.toString());
        recording.setDescription("@" + dateTime.toString() + "@");

        RecordingMetaDataEntity rmdEntity = new RecordingMetaDataEntity(dateTime, doAsset);
        rmdEntity.setDescription(recording.getDescription());
        rmdEntity.setName(recording.getName());

        // The DAO is opened on the project's realm. The merged project, not the caller's instance,
        // gets the recording attached and is returned.
        try (RawDataDAO dao = new RawDataDAO(project.getRealm())) {
            CustomerProject mergedProject = dao.merge(project);
            Boolean result = dao.getInTransaction((em) -> {
                em.persist(rmdEntity);
                int i=1;
                // Calls the supplier once per URL and numbers channels from 1; for example two
                // URLs give channels 1 and 2, each with its own data and URL. An empty URL
                // collection still attaches the recording metadata, just without channels.
                for (String locUrl : locUrls){
                    DataCollection2D<Long, Double> rawData = dataSupplier.get();
                    rawData.getMetaData(false).setDateTimeUTC(dateTime).setChannelNumber(i++).setChannelUrl(locUrl);
                    RawAdcCollection<? extends Number> adcData = IntegerAdcCollection.scaleCollectionToInt(rawData, channelMin, channelMax);
                    recording.addChannel(rawData.getMetaData(false));
                    RawDataEntity entity = RawDataDAO.createEntityFromCollection(rmdEntity, adcData);
                    // A null entity from any channel ends the transaction callback with false,
                    // which makes the whole method return null and skips the event.
                    if (entity == null)
                        return false;
                }

                mergedProject.addRecordingMeta(rmdEntity);
                return true;
            });
            // The result is a boxed Boolean, so it is checked for null before unboxing.
            if ((result != null) && result) {
                //publish to event service
                Events.publishEntityEvent(GlobalMessage.InfoMsgType.RecordingCreated, project, rmdEntity);
                return mergedProject;
            } else
                return null;
        }
    }

    
    public static void startNewDataTask() {
        throw new UnsupportedOperationException();
    }

    /**
     * Moves the assignment's version start, and that of the first range version and first zone
     * version in collection order, to the new date. The change is then merged in its own
     * transaction, separate from the caller's value inserts.
     */
    private static void adjustVersionDates(SelsavelEntityManager em, KpiToAssetAssignmentEntity assignmentEntity, OffsetDateTime newStartDate) {
        assignmentEntity.setVersionStartDate(newStartDate);
        assignmentEntity.getRangesVersions().stream().findFirst().ifPresent(firstRange -> firstRange.setVersionStartDate(newStartDate));
        assignmentEntity.getZonesVersions().stream().findFirst().ifPresent(firstZone -> firstZone.setVersionStartDate(newStartDate));
        em.getTransactionTemplate().executeWithoutResult(status -> em.merge(assignmentEntity));
    }

    /**
     * <p>
     * The project must have a ProjectConfiguration with a KpiToAssetAssignmentEntity active for the given AssetEntity,
     * otherwise an IllegalStateException is thrown. </p>
     *
     * @param em
     * @param project
     * @param characteristic
     * @param values
     * @param minMaxDeviation maximum deviation from mean to max
     */
    public static void appendValuesToCharacteristic(SelsavelEntityManager em, CustomerProject project,
                                                    AssetEntity characteristic, long intervalMs, List<Double> values, double minMaxDeviation) {
        // The timestamp is taken once so that every interval is measured back from the same "now"
        // and consecutive intervals meet without gaps.
        final OffsetDateTime odt = OffsetDateTime.now();
        ConfigurationSet cs=project.getProjectConfiguration();

        logger.info("prepare {} sets", values.size());

        KpiToAssetAssignmentService kpiToAssetAssignmentService = EntityServiceFactory.create(KpiToAssetAssignmentService.class, 
                new ConfigurationDAO(project.getRealm(), em));
        Optional<KpiToAssetAssignmentEntity> optAssignment = kpiToAssetAssignmentService.getCurrentlyActiveVersionForAsset(characteristic, project.getProjectConfiguration());

        if (optAssignment.isEmpty()) {
            throw new IllegalStateException("characteristic has no assignment, can't add values");
        }
        KpiToAssetAssignmentEntity assignmentEntity = optAssignment.get();
        // The warn and error limits come from the latest ranges; orElseThrow raises
        // NoSuchElementException when the assignment has none.
        SingleValueKPILimitHelper.SingleValueKPILimits limits = SingleValueKPILimitHelper.getSingleValueLimits(assignmentEntity.getLatestRanges().orElseThrow());

        //change version date of the assignment entity, otherwise the values can not be added with past times, as they would be lying before the versions
        adjustVersionDates(em, assignmentEntity, odt.minus(values.size()*intervalMs, ChronoUnit.MILLIS));

        em.getTransactionTemplate().executeWithoutResult(
                status -> {
                    for (int i = 0; i < values.size(); i++) {
                        // The list is read from its end, so its last element fills the newest
                        // interval and it must be ordered oldest first. For example, values [1, 2,
                        // 3] at 1000 ms give 3 for [now-1s, now], 2 for [now-2s, now-1s] and 1 for
                        // [now-3s, now-2s].
                        double mean = values.get(values.size()-i-1);
                        // Max lies up to minMaxDeviation above the mean, and min is drawn
                        // independently below it, so the spread is not symmetric.
                        double max = mean+(rnd.nextDouble()*minMaxDeviation);
                        // fill warnings and errors
                        int counterWarn=0;
                        int counterError=0;
                        long timeWarn=0;
                        long timeError=0;

                        // The limits are checked one after the other, so a max at or above the
                        // error limit also sets the warning fields (5 counts and 500), alongside
                        // the error fields (6 counts and 1100).
                        if (max >= limits.getWarn()) { counterWarn=5; timeWarn=500; }
                        if (max >= limits.getError()) { counterError=6; timeError=1100; }

                        OffsetDateTime recordingStart = odt.minus((i+1)*intervalMs, ChronoUnit.MILLIS);
                        OffsetDateTime recordingEnd = odt.minus(i*intervalMs, ChronoUnit.MILLIS);

                        IDSAggregateKpiValueSet newSet = new IDSAggregateKpiValueSet(assignmentEntity, cs, recordingStart, recordingEnd)
                                .setValues(mean - rnd.nextDouble()* minMaxDeviation, max, mean, counterWarn, counterError, timeWarn, timeError);

                        em.persist(newSet);
                    }
                });
    }

    /**
     * Appends {@code size} value sets whose mean values run linearly from startMean (oldest) to endMean (newest).
     * @param em
     * @param project
     * @param characteristic
     * @param size
     * @param startMean startvalue of the mean values
     * @param endMean endvalue of the mean values
     * @param minMaxDeviation
     */
    public static void appendValuesToCharacteristic(SelsavelEntityManager em, CustomerProject project,
                                                    AssetEntity characteristic, int size, long intervalMs, double startMean, double endMean, double minMaxDeviation) {
        // Same flow as the list-based overload, except the means are generated along a line and
        // get a small random jitter.
        final OffsetDateTime odt = OffsetDateTime.now();
        ConfigurationSet cs=project.getProjectConfiguration();

        logger.info("prepare {} sets", size);
        KpiToAssetAssignmentService kpiToAssetAssignmentService = EntityServiceFactory.create(KpiToAssetAssignmentService.class,
                new ConfigurationDAO(project.getRealm(), em));
        Optional<KpiToAssetAssignmentEntity> optAssignment = kpiToAssetAssignmentService.getCurrentlyActiveVersionForAsset(characteristic, project.getProjectConfiguration());

        if (optAssignment.isEmpty()) {
            throw new IllegalStateException("characteristic has no assignment, can't add values");
        }
        KpiToAssetAssignmentEntity assignmentEntity = optAssignment.get();
        SingleValueKPILimitHelper.SingleValueKPILimits limits = SingleValueKPILimitHelper.getSingleValueLimits(assignmentEntity.getLatestRanges().orElseThrow());


        //change version date of the ranges entity, otherwise the values can not be added with past times, as they would be lying before the versions
        adjustVersionDates(em, assignmentEntity, odt.minus(size*intervalMs, ChronoUnit.MILLIS));

        em.getTransactionTemplate().executeWithoutResult(
                status -> {
                    for (long i = 0; i < size; i++) {
                        // Index 0 is the newest interval and gets endMean; each step back
                        // subtracts (endMean-startMean)/size. For example, size 4, start 0 and end
                        // 4 give means 4, 3, 2, 1, so the oldest is one step above startMean
                        // rather than equal to it.
                        double mean = endMean - i * ((endMean-startMean) / size);
                        // Adds uniform jitter in [-0.05, 0.05) to each mean.
                        mean += rnd.nextDouble() * 0.1 - 0.05;
                        double max = mean + (rnd.nextDouble() * minMaxDeviation);
                        // fill warnings and errors
                        int counterWarn=0;
                        int counterError=0;
                        long timeWarn=0;
                        long timeError=0;
                        if (max >= limits.getWarn()) { counterWarn=5; timeWarn=500; }
                        if (max >= limits.getError()) { counterError=6; timeError=1100; }

                        OffsetDateTime recordingStart = odt.minus((i+1)*intervalMs, ChronoUnit.MILLIS);
                        OffsetDateTime recordingEnd = odt.minus(i*intervalMs, ChronoUnit.MILLIS);

                        IDSAggregateKpiValueSet newSet = new IDSAggregateKpiValueSet(assignmentEntity, cs, recordingStart, recordingEnd)
                                .setValues(mean - rnd.nextDouble()* minMaxDeviation, max, mean, counterWarn, counterError, timeWarn, timeError);
                        em.persist(newSet);
                    }
                });
    }

    /**
     * Adds dummy time series to the DB
     * @param em
     * @param project
     * @param characteristic
     * @param timeStart
     * @param amountOfDPs
     * @param dpLength
     * @param dpDistance
     * @param dpOffset
     * @param leavingDPs
     * @return
     */
    public static List<IDSAggregateKpiValueSet> appendValuesToProjectDefiniteTimeStamps(SelsavelEntityManager em,
                                                                                        CustomerProject project, AssetEntity characteristic,
                                                                                        OffsetDateTime timeStart, int amountOfDPs, Duration dpLength,
                                                                                        Duration dpDistance, Duration dpOffset,
                                                                                        int[] leavingDPs) {
        // Unlike the other append helpers, this one uses caller-given times and predictable
        // values, and returns the persisted sets in index order. No limits are read, and every
        // point gets the same fixed counter and time fields.
        ArrayList<IDSAggregateKpiValueSet> timeSerie = new ArrayList<>();

        ConfigurationSet cs = project.getProjectConfiguration();
        KpiToAssetAssignmentService kpiToAssetAssignmentService = EntityServiceFactory.create(KpiToAssetAssignmentService.class,
                new ConfigurationDAO(project.getRealm(), em));
        Optional<KpiToAssetAssignmentEntity> optAssignment = kpiToAssetAssignmentService.getCurrentlyActiveVersionForAsset(characteristic, project.getProjectConfiguration());

        if (optAssignment.isEmpty()) {
            throw new IllegalStateException("characteristic has no assignment, can't add values");
        }
        KpiToAssetAssignmentEntity assignmentEntity = optAssignment.get();

        //change version date of the assignment entity, otherwise the values can not be added with past times, as they would be lying before the versions
        adjustVersionDates(em, assignmentEntity, timeStart.plus(dpOffset).minus(dpLength.dividedBy(2)));

        em.getTransactionTemplate().executeWithoutResult(
                status -> {
            for (int i = 0; i < amountOfDPs; i++) {
                // Indices listed in leavingDPs are skipped to leave gaps; ArrayUtils.contains
                // returns false for a null array, so null skips nothing.
                if (!ArrayUtils.contains(leavingDPs, i)) {
                    // Each point is centred at timeStart + i·dpDistance + dpOffset and spans
                    // dpLength. For example, a 10 min distance, 1 min offset and 2 min length put
                    // point 2 at middle T+21min, from T+20min to T+22min.
                    OffsetDateTime valueMiddleTime = timeStart.plus(dpDistance.multipliedBy(i)).plus(dpOffset);
                    OffsetDateTime valueStartTime = valueMiddleTime.minus(dpLength.dividedBy(2));
                    OffsetDateTime valueEndTime = valueMiddleTime.plus(dpLength.dividedBy(2));
                    IDSAggregateKpiValueSet dp = new IDSAggregateKpiValueSet(assignmentEntity, cs, valueStartTime, valueEndTime);
                    // Point i gets min i, max i+1 and mean i+0.5, so each value in a test shows
                    // which index it came from.
                    double minVal = i;
                    double maxVal = i+1;
                    double avgVal = (minVal + maxVal) / 2.0;
                    dp.setValues(minVal, maxVal, avgVal, 5, 5, 3, 3);
                    em.persist(dp);
                    timeSerie.add(dp);
                }
            }
        });

        return timeSerie;
    }

    /**
     * Builds a set covering the second before odt and does not persist it. The mean is jittered by
     * up to ±0.05, min and max lie up to 0.1 below and above it, and the fixed counter and time
     * fields are 0, 1, 0 and 100.
     */
    public static IDSAggregateKpiValueSet createDummySet(double mean, KpiToAssetAssignmentEntity assignmentEntity,
                                                         ConfigurationSet cs,  KpiEntity kpi, OffsetDateTime odt)
    {
        mean += rnd.nextDouble()*0.1-0.05;
        return new IDSAggregateKpiValueSet(assignmentEntity, cs, odt.minusSeconds(1), odt)
                        .setValues(mean - rnd.nextDouble()*0.1 ,mean + rnd.nextDouble()*0.1 ,mean,
                                0,1,0,100);
    }



}
