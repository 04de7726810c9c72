package de.selsavel.server.uielements.widgets;

import java.io.PipedOutputStream;

import org.vaadin.viritin.button.DownloadButton;

/**
 * UI element to give the opportunity to set the filename dynamically at the
 * time of downloading
 *
 *
 *         extends {@link DownloadButton}
 */
public class JITFilenameDownloadButton extends DownloadButton {

    private static final long serialVersionUID = -3110511503871147911L;

    private FilenameCallback filenameCallback;

    @Override
    protected void writeResponce(final PipedOutputStream out) {
        // The callback is asked on every download, just before the response is written, so the
        // name can depend on state at click time; without a callback the name set earlier stays.
        if (filenameCallback != null) {
            this.setFileName(filenameCallback.getFileName());
        }
        super.writeResponce(out);
    }

    /**
     * set a filename callback in order to enable the module to set the filename dynamically when
     * downloading the file
     * @param filenameCallback
     */
    public void setFilenameCallback(FilenameCallback filenameCallback) {
        this.filenameCallback = filenameCallback;
    }

    public interface FilenameCallback {

        /**
         *
         * @return the filename which should be used when downloading the exported file
         */
        String getFileName();

    }

}
