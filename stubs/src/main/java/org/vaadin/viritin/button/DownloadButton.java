/*
 * Stand-in for the Viritin add-on (org.vaadin.viritin), written from the project's calls.
 */
package org.vaadin.viritin.button;

import com.vaadin.server.DownloadStream;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;
import com.vaadin.util.CurrentInstance;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URLConnection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A button that downloads what {@link #writeResponce(PipedOutputStream)} writes. On each click a
 * thread runs {@code writeResponce} into a pipe whose other end is the download; the file name is
 * taken when the writer has written its first byte (or finished), so a subclass may still set it at
 * the start of {@code writeResponce}.
 */
public class DownloadButton extends Button {
	private static final Logger logger = LoggerFactory.getLogger(DownloadButton.class);
	/** how long the download request waits for the first byte before it sends the headers */
	private static final long FIRST_BYTE_TIMEOUT_SECONDS = 30;

	private String fileName = "download";

	public DownloadButton() {
		new FileDownloader(new PipedResource()).extend(this);
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Writes the content of the download; runs on its own thread, the stream is closed afterwards. This
	 * default writes nothing.
	 */
	protected void writeResponce(PipedOutputStream out) {
		// nothing to write by default
	}

	/** The download resource; each request starts a writer thread. */
	private class PipedResource extends StreamResource {


		PipedResource() {
			super(() -> new ByteArrayInputStream(new byte[0]), "download");
		}

		@Override
		public String getFilename() {
			return fileName;
		}

		@Override
		public DownloadStream getStream() {
			CountDownLatch started = new CountDownLatch(1);
			InputStream in;
			try {
				PipedInputStream pipeIn = new PipedInputStream(64 * 1024);
				PipedOutputStream out = new SignallingPipedOutputStream(pipeIn, started);
				UI ui = UI.getCurrent();
				Thread writer = new Thread(() -> {
					if (ui != null) {
						CurrentInstance.setCurrent(ui);
					}
					try {
						writeResponce(out);
					} catch (RuntimeException e) {
						logger.error("writing the download {} failed", fileName, e);
					} finally {
						try {
							out.close();
						} catch (IOException e) {
							logger.debug("closing the download pipe failed", e);
						}
						started.countDown();
						CurrentInstance.clearAll();
					}
				}, "download-" + fileName);
				writer.setDaemon(true);
				writer.start();
				in = pipeIn;
				if (!started.await(FIRST_BYTE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
					logger.warn("download {}: no data after {} s", fileName, FIRST_BYTE_TIMEOUT_SECONDS);
				}
			} catch (IOException e) {
				logger.error("download {} could not be started", fileName, e);
				in = new ByteArrayInputStream(new byte[0]);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				in = new ByteArrayInputStream(new byte[0]);
			}
			String name = getFilename();
			String mime = name == null ? null : URLConnection.guessContentTypeFromName(name);
			DownloadStream stream = new DownloadStream(in, mime != null ? mime : "application/octet-stream", name);
			stream.setCacheTime(0);
			return stream;
		}
	}

	/** A pipe end that signals when the first byte is written or it is closed. */
	private static class SignallingPipedOutputStream extends PipedOutputStream {

		private final CountDownLatch started;

		SignallingPipedOutputStream(PipedInputStream sink, CountDownLatch started) throws IOException {
			super(sink);
			this.started = started;
		}

		@Override
		public void write(int b) throws IOException {
			started.countDown();
			super.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			started.countDown();
			super.write(b, off, len);
		}

		@Override
		public void close() throws IOException {
			started.countDown();
			super.close();
		}
	}
}
