/*
 * Mutable progress record for one job, named by a key and optionally nested under a parent job. It
 * holds a free-text state and a fraction, and both are changed only through setProgress.
 */
package de.selsavel.server.progress;

public class ProgressJob {

    private final ProgressJob parent;

    public ProgressJob(String key, ProgressJob parent) {
        super();
        this.key = key;
        this.parent = parent;
    }

    /**
     * Stays NaN until a non-null fraction is supplied, so NaN means no numeric progress is known
     * yet.
     */
    private double progressFraction = Double.NaN;

    private final String key;

    private String progressState = "";

    /**
     * A null argument leaves that field as it was, so text and fraction can be updated separately.
     */
    public void setProgress(String update, Double progressFraction) {

        if (update != null) {
            this.progressState = update;
        }

        if (progressFraction != null) {
            this.progressFraction = progressFraction;
        }

    }

    public String getKey() {
        return key;
    }

    public ProgressJob getParent() {
        return parent;
    }

    public double getProgressFraction() {
        return progressFraction;
    }

    public String getProgressState() {
        return progressState;
    }
}
