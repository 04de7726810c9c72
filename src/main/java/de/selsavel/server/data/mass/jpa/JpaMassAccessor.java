/*
 * Gives realm-scoped access to recording and raw signal data through one SelsavelEntityManager. An
 * accessor comes either from the swappable JpaAccessorFactory function or from an existing DAO.
 * The factory's default runs openConnection, which checks the current subject's READ permission
 * and opens a fresh entity manager. A DAO-built accessor shares that DAO's entity manager and
 * skips those checks. saveRecording and saveRecordingToProject attach recording metadata to a
 * project and call appendRawValues once per data channel, all inside one Spring transaction,
 * reporting progress on a single worker thread when one exists. closeConnection releases the
 * worker and the entity manager.
 */
package de.selsavel.server.data.mass.jpa;

import config.AppConfig;

import de.selsavel.connect.messages.RecordingMetaData;
import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.SelsavelPersistence;
import de.selsavel.server.OpProgressListener;
import de.selsavel.server.data.conversion.JpaBackedSignal;
import de.selsavel.server.data.conversion.RawDataConversion;
import de.selsavel.server.data.mass.MassDataAccessor;
import de.selsavel.server.data.mass.RawAdcCollection;
import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.RawDataDAO;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RawDataEntity;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.SignalMetaDataEntity;
import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.server.security.PermissionChecker;
import de.selsavel.server.security.PermissionCreator;
import de.selsavel.server.security.PermissionHelper;
import de.selsavel.server.security.types.PermissionType;
import de.selsavel.tools.DebugTools;
import de.selsavel.type.Property;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

import security.Subjects;

@Deprecated
public class JpaMassAccessor implements MassDataAccessor {

    protected static Logger logger = LoggerFactory.getLogger(JpaMassAccessor.class);
    /**
     * Either created by openConnection or taken from a DAO; every read, write and transaction
     * helper here goes through it.
     */
    private SelsavelEntityManager em;

    /**
     * Created only by openConnection, so it stays null for accessors built from a DAO; it carries
     * progress callbacks and is shut down by closeConnection.
     */
    private ExecutorService executorService;

    private final CustomerManager realm;

    private JpaMassAccessor(CustomerManager realm) {
        this.realm = realm;
    }

    /**
     * Takes the DAO's realm and entity manager without running openConnection, so no permission
     * check, read-only setup or executor happens here.
     */
    public JpaMassAccessor(AbstractRealmDAO<?> dao) {
        this(dao.getRealm());
        em = dao.getEm();
    }

    /**
     * Uses whatever function JpaAccessorFactory currently holds; with nothing set that is
     * defaultFactory, which calls createDefaultAccessor.
     */
    public static JpaMassAccessor getAccessor(CustomerManager realm) {
        return JpaAccessorFactory.get().apply(realm);
    }

    /**
     * Propagates the exceptions from openConnection, so any accessor returned here has already
     * passed the READ check.
     */
    public static JpaMassAccessor createDefaultAccessor(CustomerManager realm) {
        JpaMassAccessor acc = new JpaMassAccessor(realm);
        acc.openConnection();
        return acc;
    }

    /**
     * Order matters: the realm and subject must exist and READ must be granted before an entity
     * manager is created, and the read-only decision is then made on that new manager. Throws
     * IllegalStateException when no subject is bound and SecurityException when READ is denied.
     */
    private synchronized void openConnection() {
        Objects.requireNonNull(realm, "CustomerManager is null!");
        if (executorService == null) {
            executorService = Executors.newSingleThreadExecutor();
        }
        logger.trace(DebugTools.entry());
        logger.trace("open realm: {}", realm);

        final Subject subject = Subjects.getSubject();
        if (subject == null) {
            throw new IllegalStateException("Security config error!");
        }

        // Built once and used both for the denial log message and for the WRITE check further
        // down.
        final PermissionCreator realmPermissionCreator = PermissionCreator.createForRealm(PermissionCreator.PermissionIntermediate.using(realm));
        if (!PermissionChecker.check().forRealm(realm).hasPermission(subject, PermissionType.READ)) {
            logger.error("subject {} of class {} not permitted to realm {}", subject.getPrincipal(), subject.getClass(), realm.getName());
            final SelsavelUser user = Subjects.getCurrentUser();
            logger.error("\tpermission: {}\n\troles: {}", realmPermissionCreator.toPermissionString(PermissionType.READ), user != null ? user.getRoles() : "-");
            throw new SecurityException("Security violation - subject not permitted to read CustomerManager!"
                    + "\n\tauthenticated: " + subject.isAuthenticated() + "; principal: " + (subject.isAuthenticated()
                    ? subject.getPrincipal().toString() : "N/A ")
                    + "; realm: " + realm.getName());
        }
        logger.trace("open permitted.");
        em = new SelsavelEntityManager(SelsavelPersistence.getEmFactory());
        // Writes are blocked if the subject lacks WRITE on the realm or the config flag
        // database.readonly is true; the entity manager's constructor already reads the same flag,
        // so this step can only switch read-only on.
        if (!subject.isPermitted(realmPermissionCreator.toPermissionString(PermissionType.WRITE))
                || AppConfig.get().get("database.readonly", false)) {
            logger.trace("Access realm {} READ-ONLY", realm.getName());
            em.setReadOnly(true);
        }
        logger.trace(DebugTools.exit());
    }

    @Override
    public synchronized boolean appendRawValues(RecordingMetaDataEntity rmd, RawAdcCollection<? extends Serializable> values, OpProgressListener opListener) {
        Objects.requireNonNull(rmd.getAsset());
        if (!TransactionSynchronizationManager.isActualTransactionActive()) {
            throw new IllegalStateException("begin transaction before appending data!");
        }
        if (values.getMetaData() == null) {
            throw new IllegalArgumentException("Signal meta data");
        }
        Property sensorProperty = values.getMetaData().getSensorProperty();
        logger.debug("appendRawValues: prop=" + sensorProperty.getId() + ";\n\tmeta: " + values.getMetaData(false));

        if (values.getMetaData().getDateTimeUTC() == null) {
            throw new IllegalArgumentException("date not set!");
        }

        new RawDataDAO(realm, em);
        // Static helper: the entity is built from the recording and the collection alone.
        final RawDataEntity entity = RawDataDAO.createEntityFromCollection(rmd, values);
        // persist joins the caller's transaction through SelsavelEntityManager and throws
        // SecurityException on a read-only manager.
        em.persist(entity);

        // Flushing here runs the insert now, so database errors surface inside the caller's
        // per-channel try block rather than at commit.
        em.flush();

        return true;
    }

    /**
     * Returns null when the metadata has no asset URL or the URL matches no asset; the lookup uses
     * ConfigurationDAO with this accessor's realm and entity manager.
     */
    private AssetEntity getAsset(SignalMetaData smd) {
        if (smd.getAssetUrl() == null) {
            return null;
        }
        final Optional<AssetEntity> optAsset = DAOs.with(ConfigurationDAO.class, getRealm(), getEm(), dao -> {
            return dao.getAsset(smd.getAssetUrl());
        });
        if (!optAsset.isPresent()) {
            logger.warn("unknown asset url: {}", smd.getAssetUrl());
            return null;
        }
        return optAsset.get();
    }

    @Override
    public synchronized void closeConnection() {
        if (executorService != null) {
            executorService.shutdown();
        }
        if (em != null) {
            em.clear();
            em.close();
        }
    }

    public SelsavelEntityManager getEm() {
        return em;
    }

    /**
     * Same as the DAO constructor; unlike getAccessor(CustomerManager) it bypasses
     * JpaAccessorFactory.
     */
    public static JpaMassAccessor getAccessor(AbstractRealmDAO<?> dao) {
        return new JpaMassAccessor(dao);
    }

    /**
     * Loads the raw data row for the signal and returns null when there is none. HasGeoCoordinate
     * signals are wrapped in JpaBackedSignal over that row, and all others are converted into a
     * numeric collection. The casts do not check T, so the caller must choose it to match.
     */
    public <T extends Serializable> DataCollection2D<Long, T> getMeasurements(SignalMetaDataEntity smd) {
        Objects.requireNonNull(smd);

        final RawDataEntity entity = RawDataDAO.get(em, smd);
        if (entity == null) {
            logger.error("no data found for signal {}", smd);
            return null;
        }

        switch (smd.getSensorPropertyValue()) {

            case HasGeoCoordinate:
                return (DataCollection2D<Long, T>) new JpaBackedSignal<>(entity);
            default:
                return (DataCollection2D<Long, T>) RawDataConversion.entityToCollectionNumeric(em, entity);
        }

    }

    /**
     * Persists a new project in this realm and, when an owner is given, makes that user its owner.
     * A failed persist is logged and yields null; a null owner still yields the project, only
     * without an owner.
     */
    public CustomerProject createProjectAndOwn(String name, SelsavelUser owner) {
        if (!em.contains(realm)) {
            em.merge(realm);
        }
        final CustomerProject project = new CustomerProject(name, realm);
        try {
            em.persist(project);
        } catch (Exception ex) {
            logger.error("error persist {}", name, ex);
            return null;
        }
        if (owner != null) {
            PermissionHelper.makeOwner(project, owner, realm);
        } else {
            logger.warn("no project owner given for {}", name);
        }
        return project;
    }

    /**
     * Resolves the current user through UserDAO and returns null without creating anything when
     * none is authenticated.
     */
    public CustomerProject createProjectAndOwn(String name) {
        logger.info("createProjectAndOwn <{}>", name);
        final SelsavelUser user = DAOs.with(UserDAO.class, UserDAO::getCurrentUser);
        if (user == null) {
            logger.error("create project failed: not authenticated!");
            return null;
        }
        logger.info("... for user <{}> in realm <{}>", user, realm);
        return createProjectAndOwn(name, user);
    }

    /**
     * Runs the function in a Spring transaction, joining one already active on this thread; a null
     * result becomes an empty Optional, and a runtime exception rolls back and propagates.
     */
    public <T> Optional<T> getInTransaction(Function<JpaMassAccessor, T> c) {
        final TransactionTemplate template = new TransactionTemplate(SelsavelPersistence.getTransactionManager());
        return template.execute((s) -> {
            T result = c.apply(this);
            return Optional.ofNullable(result);
        });
    }

    /**
     * Like getInTransaction, but also hands the TransactionStatus to the callback, so it can mark
     * rollback-only and return null to give an empty Optional.
     */
    private <T> Optional<T> getInTransactionWithStatus(BiFunction<JpaMassAccessor, TransactionStatus, T> c) {
        final TransactionTemplate template = new TransactionTemplate(SelsavelPersistence.getTransactionManager());
        return template.execute((s) -> Optional.ofNullable(c.apply(this, s)));
    }

    /**
     * Flushes first so pending changes are written before refresh reloads the entity's state from
     * the database over them.
     */
    public void refresh(AbstractEntity e) {
        em.flush();
        em.refresh(e);
    }

    /**
     * Same transaction handling as getInTransaction, for callbacks without a result.
     */
    public void inTransaction(final Consumer<JpaMassAccessor> c) {
        logger.debug("begin transaction");
        final TransactionTemplate template = new TransactionTemplate(SelsavelPersistence.getTransactionManager());
        template.executeWithoutResult((s) -> {
            c.accept(this);
        });
        logger.debug("commited transaction");
    }

    public void persist(AbstractEntity e) {
        em.persist(e);
    }

    /**
     * Returns the managed copy; callers must go on using the returned instance, not the argument.
     */
    public <T> T merge(T e) {
        return e = em.merge(e);
    }

    public boolean isReadOnly() {
        return em.isReadOnly();
    }

    public CustomerManager getRealm() {
        return realm;
    }

    /**
     * Creates a project named after the recording and owned by owner, attaches the recording
     * metadata and appends each data channel, all in one transaction. Returns the project, or
     * empty when the project could not be created or any channel failed. The data function
     * receives each channel's metadata and its index in rmd.getChannels().
     */
    public Optional<CustomerProject> saveRecording(RecordingMetaData rmd, SelsavelUser owner, AssetEntity recAsset, int timestampColumn,
            BiFunction<SignalMetaData, Integer, RawAdcCollection<? extends Number>> data,
            OpProgressListener opListener) {
        Objects.requireNonNull(recAsset);
        // The asset is merged so the metadata entity refers to a managed instance.
        final RecordingMetaDataEntity rmdEntity = RecordingMetaDataEntity.from(rmd, merge(recAsset));
        // Checked before the transaction opens, so no project or data is written for a read-only
        // accessor.
        if (isReadOnly()) {
            throw new IllegalStateException("Accessor " + this.getRealm() + " is read-only for " + Subjects.getSubject().getPrincipal());
        }
        return getInTransactionWithStatus((acc, status) -> {
            acc.merge(realm);
            final CustomerProject newProject = acc.createProjectAndOwn(rmd.getName(), owner);
            // Project creation failure is reported through opFailed, and returning null gives the
            // caller an empty Optional.
            if (newProject == null) {
                if (opListener != null) {
                    opListener.opFailed();
                }
                return null;
            }

            newProject.addRecordingMeta(rmdEntity);

            // i counts every channel, skipped ones included, so it stays equal to the column index
            // passed to data and compared with timestampColumn.
            int i = -1;
            for (SignalMetaData meta : rmd.getChannels()) {
                i++;
                if (meta == null || meta.getSensorProperty(false) == null) {
                    continue;
                }
                if (i == timestampColumn) {
                    continue;
                }

                try {
                    acc.appendRawValues(rmdEntity, data.apply(meta, i), null);
                } catch (Exception e) {
                    logger.error("error importing data", e);
                    // Marking the transaction rollback-only discards whatever was already written;
                    // the caller gets an empty Optional.
                    status.setRollbackOnly();
                    return null;
                }
                if (opListener != null) {
                    // Example: four channels with timestampColumn 0 append channels 1, 2 and 3 and
                    // report progress 2/4, 3/4 and 4/4, that is 0.5, 0.75 and 1.0; skipped
                    // channels report nothing.
                    int currentProgress = i + 1;
                    // Callbacks run on the single executor thread, off the transaction, in
                    // submission order; a connection opened through the DAO constructor has no
                    // executor here, so callbacks run directly.
                    if (executorService != null) {
                        executorService.submit(() -> opListener.opProgress((float) currentProgress / rmd.getChannels().size(), ""));
                    } else {
                        opListener.opProgress((float) currentProgress / rmd.getChannels().size(), "");
                    }
                }
            }

            // Reloads the recording metadata after every channel has been flushed, then flushes
            // again before the project is returned.
            acc.getEm().refresh(rmdEntity);
            acc.getEm().flush();

            return newProject;
        });
    }

    /**
     * Runs the same channel loop as saveRecording, but adds the recording to an existing project
     * instead of creating one. A null asset is only logged here.
     */
    public Optional<RecordingMetaDataEntity> saveRecordingToProject(RecordingMetaData rmd, CustomerProject project, AssetEntity recAsset, int timestampColumn,
            BiFunction<SignalMetaData, Integer, RawAdcCollection<? extends Number>> data, OpProgressListener opListener) {
        if (recAsset == null) {
            logger.warn("null asset!");
        }
        final RecordingMetaDataEntity rmdEntity = RecordingMetaDataEntity.from(rmd, recAsset);
        if (isReadOnly()) {
            throw new IllegalStateException("Accessor " + this.getRealm() + " is read-only for " + Subjects.getSubject().getPrincipal());
        }
        final Optional<Boolean> optSucesss = getInTransactionWithStatus((acc, status) -> {
            // The project passed in may be detached, so the recording is attached to the managed
            // copy returned by merge.
            final CustomerProject mergedProject = acc.merge(project);
            mergedProject.addRecordingMeta(rmdEntity);

            // Index and progress work as in saveRecording.
            int i = -1;
            for (SignalMetaData meta : rmd.getChannels()) {
                i++;
                if (meta == null || meta.getSensorProperty(false) == null) {
                    continue;
                }
                if (i == timestampColumn) {
                    continue;
                }

                try {
                    acc.appendRawValues(rmdEntity, data.apply(meta, i), null);
                } catch (Exception e) {
                    logger.error("error importing data", e);
                    // Marking the transaction rollback-only discards the channels appended so far;
                    // the final result reports the failure.
                    status.setRollbackOnly();
                    return false;
                }
                if (opListener != null) {
                    int currentProgress = i + 1;
                    if (executorService != null) {
                        executorService.submit(() -> opListener.opProgress((float) currentProgress / rmd.getChannels().size(), ""));
                    } else {
                        opListener.opProgress((float) currentProgress / rmd.getChannels().size(), "");
                    }
                }
            }

            // Flush and refresh inside the transaction, as saveRecording does; the shared entity
            // manager cannot flush without one. The refresh reloads the stored channel metadata.
            acc.getEm().flush();
            acc.getEm().refresh(rmdEntity);
            return true;
        });

        // Only a body that returned true yields the metadata entity; false from a failed channel
        // or an absent result gives empty. The entity returned is the instance built before the
        // transaction.
        if (optSucesss.isPresent() && optSucesss.get()) {
            return Optional.of(rmdEntity);
        }

        return Optional.empty();
    }
}
