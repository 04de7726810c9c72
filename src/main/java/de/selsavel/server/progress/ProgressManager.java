/*
 * Tracks running progress jobs by key and tells registered listeners when jobs are added,
 * finished, cancelled or updated. Jobs live in an insertion-ordered map, and each job may point to
 * a parent job. Finishing or cancelling a parent also removes all of its descendants, but
 * listeners hear only about the job that was named. Listeners are kept in a set and filtered by
 * the single JobChange each one registered for. The Enum overloads derive the key from the
 * constant's class name and name. For example, RotationalSpeedClass.Slow gives
 * "de.selsavel.server.logic.type.RotationalSpeedClass.Slow".
 */
package de.selsavel.server.progress;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressManager implements Closeable {

    private final static Logger logger = LoggerFactory.getLogger(ProgressManager.class);

    /**
     * Key to job. Insertion order makes getJobs list jobs in the order they were added.
     */
    private Map<String, ProgressJob> jobs = new LinkedHashMap<>();

    public enum JobChange {

        ADD,
        FINISH,
        CANCEL,
        PROGRESS;

    }

    /**
     * Pairs one change kind with a callback. The instance returned by addListener is the handle
     * needed later to remove it.
     */
    public static final class JobStateListener {

        private static long listenerId = 0;

        /**
         * Each instance takes the next counter value, so no two listeners created in one run share
         * an id.
         */
        private final long id = listenerId++;

        final JobChange change;

        final Consumer<ProgressJob> consumer;

        public JobStateListener(JobChange change, Consumer<ProgressJob> consumer) {
            super();
            this.change = change;
            this.consumer = consumer;
        }

        /**
         * Identity rests on id alone. Two listeners built with the same change and consumer are
         * still distinct entries, and both get called.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (int) (id ^ (id >>> 32));
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            JobStateListener other = (JobStateListener) obj;
            if (id != other.id)
                return false;
            return true;
        }

    }

    private final Set<JobStateListener> listeners = new LinkedHashSet<>();

    public synchronized ProgressJob addJob(String key) {
        return addJob(key, null);
    }

    /**
     * A key that is already present is not replaced. The existing job comes back, its parent stays
     * as it was, and no ADD notification is sent.
     */
    public synchronized ProgressJob addJob(String key, ProgressJob parent) {
        Objects.requireNonNull(key);
        logger.debug("update job {}: {}", key);

        if (jobs.containsKey(key)) {
            logger.error("job already added: {}", key);
            return jobs.get(key);
        }

        ProgressJob job = new ProgressJob(key, parent);
        jobs.put(key, job);
        notify(job, JobChange.ADD);
        return job;

    }

    public synchronized ProgressJob finishJob(String key) {
        return finishJob(key, false, false);
    }

    public synchronized ProgressJob cancelJob(String key) {
        return finishJob(key, true, false);
    }

    /**
     * The auto flag marks the recursive removal of children. It suppresses their notifications and
     * keeps the parent's cancelled flag for them. An unknown key returns null.
     */
    private synchronized ProgressJob finishJob(String key, boolean cancelled, boolean auto) {
        Objects.requireNonNull(key);
        logger.debug("finish job {}: cancelled: {}; auto: {}", key, cancelled, auto);

        if (!jobs.containsKey(key)) {
            logger.error("unknown job: {}", key);
            return null;
        }

        ProgressJob job = jobs.remove(key);

        // Iterates over a copy because the recursive calls remove entries from jobs. Iterating the
        // live map would fail. Children are matched by reference to the removed job, and each
        // recursive call then removes that child's own children.
        for (ProgressJob childJob : new ArrayList<>(jobs.values())) {
            if (childJob.getParent() == job) {
                finishJob(childJob.getKey(), cancelled, true);
            }
        }

        if (!auto) {
            // Automatic finish of child jobs should not be notified
            notify(job, cancelled ? JobChange.CANCEL : JobChange.FINISH);
        }

        return job;

    }

    public void updateJob(String key, double fraction) {
        updateJob(key, null, fraction);
    }

    /**
     * Either update or fraction may be null to leave that part unchanged. A PROGRESS notification
     * is still sent. An unknown key only logs an error.
     */
    public void updateJob(String key, String update, Double fraction) {
        Objects.requireNonNull(key);
        logger.debug("update job {}: {}", key, fraction);

        if (!jobs.containsKey(key)) {
            logger.error("unknown job: {}", key);
            return;
        }

        ProgressJob job = jobs.get(key);
        job.setProgress(update, fraction);
        notify(job, JobChange.PROGRESS);
    }

    public void updateJob(String key, String update) {
        updateJob(key, update, null);
    }

    /**
     * Only listeners registered for exactly this change are called, in registration order, on the
     * calling thread.
     */
    private void notify(ProgressJob job, JobChange change) {
        Objects.requireNonNull(job);
        logger.debug("notify {} listeners", listeners.size());
        listeners.stream().filter(action -> action.change == change).forEach(action -> action.consumer.accept(job));
    }

    /**
     * Returns the handle that removeListener needs.
     */
    public JobStateListener addListener(JobChange change, Consumer<ProgressJob> consumer) {

        JobStateListener l = new JobStateListener(change, consumer);
        listeners.add(l);

        return l;

    }

    public boolean removeListener(JobStateListener l) {
        return listeners.remove(l);
    }

    /**
     * Only listeners are dropped. Jobs stay in the map.
     */
    @Override
    public void close() {
        this.listeners.clear();
    }

    /**
     * Builds the same key format that the other Enum overloads use, so a job added this way can be
     * updated, finished or cancelled with the same constant.
     */
    public ProgressJob addJob(Enum<?> val) {
        return addJob(val.getClass().getName() + "." + val.name());
    }

    public ProgressJob cancelJob(Enum<?> val) {
        return cancelJob(val.getClass().getName() + "." + val.name());
    }

    public ProgressJob finishJob(Enum<?> val) {
        return finishJob(val.getClass().getName() + "." + val.name());
    }

    public void updateJob(Enum<?> val, String update) {
        updateJob(String.format("%s.%s", val.getClass().getName(), val.name()), update);
    }

    public void updateJob(Enum<?> val, String update, double fraction) {
        updateJob(val.getClass().getName() + "." + val.name(), update, fraction);
    }

    /**
     * Read-only live view of the map's values, so it reflects later additions and removals.
     */
    public Collection<ProgressJob> getJobs() {
        return Collections.unmodifiableCollection(jobs.values());
    }

    public void cancelJob(ProgressJob job) {
        Objects.requireNonNull(job);
        cancelJob(job.getKey());
    }

    public void finishJob(ProgressJob job) {
        Objects.requireNonNull(job);
        finishJob(job.getKey());
    }

}
