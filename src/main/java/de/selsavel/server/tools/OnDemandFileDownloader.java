package de.selsavel.server.tools;

import com.vaadin.server.FileDownloader;
import com.vaadin.server.StreamResource;
import com.vaadin.server.StreamResource.StreamSource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;

import java.io.IOException;
import java.util.Objects;

/**
 * File downloader whose file name and content are fetched from the source only when the user
 * starts a download, so both can change after the downloader was attached to its button.
 */
public class OnDemandFileDownloader extends FileDownloader {

	private static final long serialVersionUID = 2632317263488402651L;

	/**
	 * Source of a download: the stream is opened and the file name asked for on each download.
	 */
	public interface OnDemandStreamResource extends StreamSource {

		/**
		 * @return the name of the file to download; a path is cut down to its last part
		 */
		String getFilename();
	}

	private final OnDemandStreamResource source;

	public OnDemandFileDownloader(OnDemandStreamResource source) {
		// The null check runs before getFilename is called, so a null source fails here with
		// NullPointerException. The name given now lasts only until the first download request
		// replaces it.
		super(new StreamResource(Objects.requireNonNull(source), downloadName(source.getFilename())));
		this.source = source;
	}

	@Override
	public boolean handleConnectorRequest(VaadinRequest request, VaadinResponse response, String path)
			throws IOException {
		// This runs before the parent writes the response, so each download uses the name the
		// source gives at that moment.
		getStreamResource().setFilename(downloadName(source.getFilename()));
		return super.handleConnectorRequest(request, response, path);
	}

	private StreamResource getStreamResource() {
		return (StreamResource) getFileDownloadResource();
	}

	/**
	 * The last part of a path, since a browser cannot use directories in a download name.
	 */
	private static String downloadName(String filename) {
		if (filename == null) {
			return null;
		}
		// Either separator counts, e.g. "C:\\data\\report.csv" gives "report.csv". With no
		// separator, cut is -1 and the whole name is kept; a trailing separator leaves an empty
		// name.
		final int cut = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
		return filename.substring(cut + 1);
	}
}
