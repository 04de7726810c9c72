package de.selsavel.server.importer.extractor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

/**
 * Turns the binary payload of a VLX {@code config} reply into the JSON text of the configuration.
 * <p>
 * The payload is taken as GZIP data (RFC 1952) holding UTF-8 JSON. Whether and how the device
 * encrypts the configuration is not known here: no cipher or key is named anywhere in this code,
 * so nothing is decrypted and the payload must arrive unencrypted.
 */
public class VLXConverter {

	/**
	 * Decompresses the payload; the name keeps the device's term, but no decryption happens (see the
	 * class comment).
	 *
	 * @throws IllegalArgumentException if the payload is not complete GZIP data
	 */
	public String decryptAndDecompress(byte[] payload) {
		Objects.requireNonNull(payload, "payload");
		// The whole decompressed text is held in memory. Truncated or non-GZIP data raises an
		// IOException, which is rethrown as IllegalArgumentException.
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(payload))) {
			// Invalid UTF-8 sequences become replacement characters rather than errors.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalArgumentException("VLX configuration payload is not GZIP data: " + e, e);
		}
	}
}
