/*
 * Pulls one recording from a tool connection, one block at a time and one channel after another.
 * start() stamps the start time and submits a worker that waits for setMeta to supply the channel
 * list. It then loops over step(), which asks the connector for the next block and waits on
 * chunkFuture until addChunk completes it with the reply. addChunk files each chunk by channel and
 * start sample and moves the read position on. When all channels are done, resultFuture completes
 * and postProcess hands the job to the connector. Any failure goes through cancel, which marks the
 * job broken, records a JobError, ends pending futures and shuts down the executor.
 */
package de.selsavel.server.connect;

import de.selsavel.connect.messages.SelsavelRecordingChunk;
import de.selsavel.connect.messages.RecordingMetaData;
import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.connect.tool.innobeamer.InnoBeamerConnector;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.tools.DebugTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.shiro.subject.Subject;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.SubjectDependentCallable;
import security.Subjects;

public class RecordingTransferJob {
    /**
     * 1000 * 60 * 60 ms is one hour; it bounds both the wait for metadata and each chunk wait
     * unless setTimeout replaces it before start.
     */
    private static final Duration DEFAULT_TIMOUT = new Duration(1000 * 60 * 60);
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    private final String toolId;
    /**
     * Sent with every block request and written as the name of the job's metadata copy.
     */
    protected String recId;
    private final CustomerProject project;
    protected InnoBeamerConnector toolConnector;
    /**
     * Sample offset within currentChannel of the next block to request; reset to 0 when that
     * channel's last chunk arrives.
     */
    protected int currentStartSample;
    protected int currentChannel = 0;
    protected SignalMetaData currentChannelMeta = null;
    /**
     * Channel number to (start sample to chunk); both levels are TreeMaps so they iterate in
     * order, and a repeated start sample replaces the earlier chunk.
     */
    private TreeMap<Integer, TreeMap<Integer, SelsavelRecordingChunk>> chunks = new TreeMap<>();
    /**
     * Completed by setMeta and cancelled by cancel or by resumeTransfer before metadata arrived;
     * isCompleted and isBroken both read it.
     */
    protected final CompletableFuture<RecordingMetaData> recMetaFuture = new CompletableFuture<>();
    /**
     * Only handed out through getMetaResultFuture; nothing in this class completes it.
     */
    protected final CompletableFuture<RecordingMetaDataEntity> recMetaEntityFuture = new CompletableFuture<>();
    /**
     * currentStartSample divided by the current channel's sample rate, passed along with each
     * block request.
     */
    protected double nextStartTime;
    private final AssetEntity asset;
    /**
     * Completed with this job by the worker once every channel is done, or cancelled by cancel;
     * postProcess is chained on it.
     */
    private final CompletableFuture<RecordingTransferJob> resultFuture = new CompletableFuture<>();
    /**
     * Null until setStarted; being non-null is what makes isRunning true and start refuse a second
     * call.
     */
    private DateTime jobStartTime;
    protected Duration timeoutDuration = DEFAULT_TIMOUT;
    /**
     * Replaced on each request; completed by addChunk, with null by resumeTransfer, or
     * exceptionally by cancel.
     */
    private CompletableFuture<SelsavelRecordingChunk> chunkFuture;
    private ExecutorService executorService;
    private boolean broken = false;
    private final Subject subject;

    public static class JobError {
        private final String message;
        private final Throwable throwable;

        public JobError(String message) {
            this.message = message;
            this.throwable = null;
        }

        public JobError(String message, Throwable t) {
            this.message = message;
            this.throwable = t;
        }

        public String getMessage() {
            return message;
        }

        public Throwable getThrowable() {
            return throwable;
        }
    }

    /**
     * Filled by cancel, addJobError and addError; getErrors returns this live list.
     */
    private final List<JobError> errors = new ArrayList<>();
    private long startMessageId;

    /**
     * asset, project and subject are null-checked, and toolConnector is dereferenced at once for
     * its tool id, so none of them may be null; recId is not checked.
     */
    public RecordingTransferJob(InnoBeamerConnector toolConnector, String recId, CustomerProject project, AssetEntity asset, Subject subject) {
        Objects.requireNonNull(asset);
        Objects.requireNonNull(project);
        Objects.requireNonNull(subject);
        this.toolId = toolConnector.getToolId();
        this.toolConnector = toolConnector;
        this.recId = recId;
        this.project = project;
        this.subject = subject;
        this.asset = asset;
    }
    public RecordingTransferJob(InnoBeamerConnector toolConnector, String recId, CustomerProject project, AssetEntity asset) {
        this(toolConnector, recId, project, asset, Subjects.getSubject());
    }

    /**
     * Accepts the recording's channel list once, while the job is running; an empty or missing
     * list throws, and a call outside a running job or a second call cancels the job and returns
     * false.
     */
    public synchronized boolean setMeta(RecordingMetaData inputRecMeta) {
        if (inputRecMeta == null || inputRecMeta.getChannels() == null || inputRecMeta.getChannels().isEmpty()) {
            throw new IllegalArgumentException("use at leas 1 channel!");
        }

        logger.trace("set meta: {}", inputRecMeta);

        if (!isRunning()) {
            logger.error("job {} not running!", this);
            cancel("job not running", null);
            return false;
        }

        if (recMetaFuture.isDone()) {
            logger.error("job {} already got meta!", this);
            cancel("meta data sent twice", null);
            return false;
        }

        // Later changes go to a clone, not the caller's object.
        RecordingMetaData recMeta = inputRecMeta.clone();
        recMeta.setName(this.getRecId());
        for (SignalMetaData chMeta : recMeta.getChannels()) {
            // getJobStartTime is non-null here because isRunning passed, so every channel gets the
            // job start as its date key.
            chMeta.setWriteable(true)
                    .setDateKey(getJobStartTime().toDate());
        }

        // Chunk times are derived from this sample rate. It starts at channel 0 and is advanced in
        // addChunk when currentChannel moves on.
        currentChannelMeta = recMeta.getChannels().get(0);

        // Releases the worker, which waits on this future before its first step.
        recMetaFuture.complete(recMeta);

        return true;
    }

    /**
     * Requests a block, then blocks up to the timeout; a TimeoutException or ExecutionException
     * reaches the worker loop, which cancels the job.
     */
    protected void step() throws InterruptedException, ExecutionException, TimeoutException {
        checkRequestNextChunk();
        if (!chunkFuture.isDone()) {
            chunkFuture.get(getTimeoutDuration().getMillis(), TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void checkRequestNextChunk() {
        SendCallback sendCallback = new DefaultSendCallback() {
            @Override
            public void writeFailed(Throwable x) {
                logger.error("error sending block request - abort job!", x);
                cancel("Could not request next chunk", x);
            }
        };
        // The new future must exist before the request is sent so that a fast reply in addChunk
        // completes this request and not the previous one.
        chunkFuture = new CompletableFuture<>();
        logger.debug("request next chunk {}. meta complete: {}", currentStartSample, recMetaFuture.isDone());

        toolConnector.requestRecordingBlock(recId, currentChannel, currentStartSample, nextStartTime, sendCallback);
    }

    /**
     * Swaps in a new connection after closing the old one. Before metadata arrived, the job is
     * cancelled through its meta future; otherwise the pending chunk wait is completed with null,
     * so step returns without addChunk running and the next step requests the same channel and
     * sample from the new connector.
     */
    public synchronized void resumeTransfer(InnoBeamerConnector toolConnector) {
        if (this.toolConnector == null) {
            throw new IllegalStateException("no old connector!");
        }
        this.toolConnector.close();
        this.toolConnector = toolConnector;

        if (!recMetaFuture.isDone()) {
            logger.error("job didnt really start");
            recMetaFuture.cancel(true);
        } else {
            if (!chunkFuture.isDone()) {
                chunkFuture.complete(null);
            }
        }
    }

    private void submitNewJobThread() {
        ExecutorService es = getExecutorService();
        SubjectDependentCallable jobRunner = new SubjectDependentCallable(subject, () -> {
            logger.debug("start job thread {}", this);
            try {
                // If cancel ran before the worker started, the metadata wait is skipped and the
                // loop below exits at once.
                if (!broken) {
                    recMetaFuture.get(getTimeoutDuration().getMillis(), TimeUnit.MILLISECONDS);
                }
            } catch (Exception ex) {
                logger.error("could not complete meta request");
                cancel("Could not complete meta request", ex);
                if (ex instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }

            // Each pass requests and waits for one block; the loop ends when the last channel
            // finishes, the job breaks, or a step throws.
            while (!isCompleted() && !isBroken()) {
                try {
                    step();
                    logger.debug("finished job step");
                } catch (Exception e) {
                    logger.error("transfer job interrupted: " + this, e);
                    cancel("Transfer job interrupted", e);

                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }

                    break;
                }
            }

            logger.debug("done with job thread (completed: {}) {}", isCompleted(), this);

            if (isCompleted()) {
                resultFuture.complete(this);
            } else {
                // A cancel from a failure is already recorded; this adds a further error and
                // cancels resultFuture so postProcess never runs.
                cancel("Transfer not completable due to previous error");
                if (toolConnector instanceof InnoBeamerConnector) {
                    toolConnector.onRecordingTransferFailed(this);
                }
            }

            return true;
        });

        es.submit(jobRunner);
        // Registers postProcess to run only when resultFuture completes normally; a cancelled
        // resultFuture skips it.
        es.submit(new SubjectDependentCallable(() ->
                resultFuture.thenAccept(job -> postProcess())
        ));
    }

    /**
     * Created lazily; cancel and postProcess shut it down.
     */
    private ExecutorService getExecutorService() {
        if (executorService == null) {
            executorService = Executors.newCachedThreadPool();
        }
        return executorService;
    }

    /**
     * Completing an already-completed future has no effect, yet true is still returned whenever
     * any request was made.
     */
    public boolean completeCurrentChunk(SelsavelRecordingChunk chunk) {
        if (chunkFuture != null) {
            chunkFuture.complete(chunk);
            return true;
        } else {
            logger.error("no chunk requested!");
            return false;
        }
    }

    /**
     * Stops recording on the tool, runs onRecordingTransferFinished on the executor and waits for
     * it without a timeout. A false or null result, or an exception inside it, is reported through
     * onRecordingTransferFailed; the executor is shut down in every case.
     */
    public synchronized boolean postProcess() {
        logger.info("rec pull job finished: {}", recId);
        toolConnector.requestStopRecording();

        Future<Boolean> result = getExecutorService().submit(new SubjectDependentCallable(getSubject(), () -> {
            boolean success = false;
            try {
                success = toolConnector.onRecordingTransferFinished(this);
            } catch (Exception e1) {
                success = false;
                addJobError("error finishing transfer", e1);
                logger.error("exception finishing job", e1);
            }
            return success;
        }));

        try {
            if (!Boolean.TRUE.equals(result.get())) {
                if (toolConnector instanceof InnoBeamerConnector) {
                    toolConnector.onRecordingTransferFailed(this);
                }
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            logger.error("could not finish recording transfer", e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return false;
        } finally {
            shutdownExecutor();
        }
    }

    private void addJobError(String message, Throwable t) {
        errors.add(new JobError(message, t));
    }

    @Override
    public String toString() {
        return "RecordingTransferJob [toolId=" + toolId + ", recId=" + recId + "]";
    }

    /**
     * One-shot: a second call throws, because jobStartTime is already set.
     */
    public synchronized void start() {
        if (jobStartTime != null) {
            throw new IllegalStateException("job already started!\n\t" + this);
        }
        setStarted();
        submitNewJobThread();
    }

    /**
     * Stores a reply and advances the read position. For example, with a channel sample rate of
     * 250, a 500-sample chunk at start 0 sets currentStartSample to 500 and nextStartTime to 2. A
     * last chunk resets both to 0 and moves to the next channel; after the final channel
     * currentChannelMeta keeps the last one and isCompleted turns true.
     */
    public synchronized boolean addChunk(SelsavelRecordingChunk chunk) {
        if (logger.isDebugEnabled()) {
            logger.debug(DebugTools.entry());
        }

        // Chunks after completion or cancel are dropped, so the current future stays as it is.
        if (!isRunning()) {
            logger.error("job is not running!");
            return false;
        }

        if (!chunks.containsKey(chunk.getChannelNr())) {
            chunks.put(chunk.getChannelNr(), new TreeMap<>());
        }
        chunks.get(chunk.getChannelNr()).put(chunk.getStartSample(), chunk);
        currentStartSample += chunk.getSampleCount();
        nextStartTime = currentStartSample / currentChannelMeta.getSampleRate();
        if (chunk.isLastChunk()) {
            currentStartSample = 0;
            nextStartTime = 0;
            currentChannel++;
            List<SignalMetaData> channels = recMetaFuture.join().getChannels();
            if (currentChannel < channels.size()) {
                currentChannelMeta = channels.get(currentChannel);
            }
        }
        // Wakes the worker waiting in step.
        return completeCurrentChunk(chunk);
    }

    public boolean isCompleted() {
        // True only with normally completed metadata and currentChannel past the last channel.
        return recMetaFuture.isDone() && !recMetaFuture.isCompletedExceptionally() && currentChannel >= recMetaFuture.join().getChannels().size();
    }

    public ToolConnector getToolConnector() {
        return toolConnector;
    }

    public Map<Integer, Map<Integer, SelsavelRecordingChunk>> getChunks() {
        // Only the outer map is wrapped; the per-channel maps inside are the job's live TreeMaps.
        return Collections.unmodifiableMap(chunks);
    }

    public CustomerProject getProject() {
        return project;
    }

    public String getRecId() {
        return recId;
    }

    public RecordingMetaData getRecMeta() {
        Objects.requireNonNull(recMetaFuture, "recMeta must not be null");
        if (!recMetaFuture.isDone()) {
            throw new IllegalStateException("check that the job meta is done before use!");
        }
        return recMetaFuture.join();
    }

    public int getCurrentChannel() {
        return currentChannel;
    }

    public synchronized void cancel(String reason) {
        cancel(reason, null);
    }

    /**
     * Every call appends an error, even when the job is already broken. It is idempotent for the
     * futures, which are only ended if still pending.
     */
    protected synchronized void cancel(String reason, Throwable t) {
        this.broken = true;
        errors.add(new JobError(reason, t));

        if (!recMetaFuture.isDone()) {
            recMetaFuture.cancel(true);
        }
        if (chunkFuture != null && !chunkFuture.isDone()) {
            // The waiting step sees this as an ExecutionException and leaves its loop.
            chunkFuture.completeExceptionally(new InterruptedException());
        }
        if (!resultFuture.isDone()) {
            resultFuture.cancel(true);
        }

        shutdownExecutor();
    }

    /**
     * Only allowed before start and before any cancel; otherwise IllegalStateException.
     */
    public void setTimeout(Duration duration) {
        if (isRunning() || isBroken()) {
            throw new IllegalStateException();
        }
        this.timeoutDuration = duration;
    }

    public Duration getTimeoutDuration() {
        return timeoutDuration;
    }

    public boolean isRunning() {
        return getJobStartTime() != null && !isCompleted() && !isBroken();
    }

    /**
     * Any future that failed or was cancelled counts, not only the broken flag.
     */
    public boolean isBroken() {
        return broken
                || recMetaFuture.isCompletedExceptionally()
                || chunkFuture != null && chunkFuture.isCompletedExceptionally()
                || resultFuture.isCompletedExceptionally()
                ;
    }

    public CompletableFuture<RecordingTransferJob> getResultFuture() {
        return resultFuture;
    }

    public CompletableFuture<RecordingMetaData> getRecMetaFuture() {
        return recMetaFuture;
    }

    public Subject getSubject() {
        return subject;
    }

    public List<JobError> getErrors() {
        return errors;
    }

    public void addError(JobError jobError) {
        errors.add(jobError);
    }

    public DateTime getJobStartTime() {
        return jobStartTime;
    }

    /**
     * Public; calling it directly makes a later start throw.
     */
    public void setStarted() {
        this.jobStartTime = new DateTime().withZone(DateTimeZone.UTC);
    }

    public AssetEntity getAsset() {
        return asset;
    }

    public CompletableFuture<RecordingMetaDataEntity> getMetaResultFuture() {
        return recMetaEntityFuture;
    }

    public RecordingTransferJob setStartMessageId(long msgId) {
        this.startMessageId = msgId;
        return this;
    }

    public long getStartMessageId() {
        return startMessageId;
    }

    protected void shutdownExecutor() {
        if (executorService != null) {
            executorService.shutdown();
        }
    }
}
