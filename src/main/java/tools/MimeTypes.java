package tools;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * File name extensions for the MIME types of stored media (images, notes, voice memos, reports).
 */
public final class MimeTypes {

	/**
	 * Extension used when a type is not known.
	 */
	public static final String DEFAULT_EXT = "bin";

	/**
	 * Keys must be lower case and without parameters, because getDefaultExt normalizes the type
	 * before the lookup. Several types share one extension, such as the three wav spellings.
	 */
	private static final Map<String, String> DEFAULT_EXTS = new HashMap<>();

	static {
		DEFAULT_EXTS.put("image/jpeg", "jpg");
		DEFAULT_EXTS.put("image/jpg", "jpg");
		DEFAULT_EXTS.put("image/pjpeg", "jpg");
		DEFAULT_EXTS.put("image/png", "png");
		DEFAULT_EXTS.put("image/gif", "gif");
		DEFAULT_EXTS.put("image/bmp", "bmp");
		DEFAULT_EXTS.put("image/svg+xml", "svg");
		DEFAULT_EXTS.put("image/tiff", "tif");
		DEFAULT_EXTS.put("image/webp", "webp");
		DEFAULT_EXTS.put("text/plain", "txt");
		DEFAULT_EXTS.put("text/csv", "csv");
		DEFAULT_EXTS.put("text/html", "html");
		DEFAULT_EXTS.put("application/json", "json");
		DEFAULT_EXTS.put("application/xml", "xml");
		DEFAULT_EXTS.put("application/pdf", "pdf");
		DEFAULT_EXTS.put("application/zip", "zip");
		DEFAULT_EXTS.put("audio/wav", "wav");
		DEFAULT_EXTS.put("audio/x-wav", "wav");
		DEFAULT_EXTS.put("audio/wave", "wav");
		DEFAULT_EXTS.put("audio/mpeg", "mp3");
		DEFAULT_EXTS.put("audio/ogg", "ogg");
		DEFAULT_EXTS.put("audio/webm", "webm");
		DEFAULT_EXTS.put("video/mp4", "mp4");
		DEFAULT_EXTS.put("video/webm", "webm");
	}

	private MimeTypes() {
		// Throwing here also stops instantiation through reflection.
		throw new IllegalStateException("static util class");
	}

	/**
	 * The usual file name extension (without dot) for a MIME type, e.g. "jpg" for "image/jpeg".
	 * Parameters such as "; charset=UTF-8" and case are ignored. A value that already is one of
	 * the known extensions comes back as it is, so converting twice does no harm. Anything else,
	 * including null, gives {@link #DEFAULT_EXT}.
	 */
	public static String getDefaultExt(String mimeType) {
		if (mimeType == null) {
			return DEFAULT_EXT;
		}
		// Locale.ROOT keeps the lower-casing independent of the default locale. Example: "
		// Image/JPEG; charset=x " becomes "image/jpeg".
		String type = mimeType.trim().toLowerCase(Locale.ROOT);
		final int paramStart = type.indexOf(';');
		if (paramStart >= 0) {
			type = type.substring(0, paramStart).trim();
		}
		final String ext = DEFAULT_EXTS.get(type);
		if (ext != null) {
			return ext;
		}
		// This branch scans all values; "PNG" reaches it as "png" and comes back as "png".
		if (DEFAULT_EXTS.containsValue(type)) {
			return type;
		}
		return DEFAULT_EXT;
	}
}
