/*
 * Static UI helpers: building a display label from a property's range symbol and unit formula,
 * looking up localized text through an I18NProvider, wrapping byte arrays as Vaadin
 * StreamResources and copying a stream into a temp file. The deprecated methods format client
 * date-times with Joda-Time or fixed patterns, taking the browser's zone from the current Page.
 * DateTools covers the same ground with java.time and locale-based patterns.
 */
package tools;

import com.jain.addon.resource.I18NProvider;
import com.vaadin.server.Page;
import com.vaadin.server.Resource;
import com.vaadin.server.StreamResource;

import de.selsavel.server.data.mass.jpa.entities.BinaryValueEntity;
import de.selsavel.server.logic.conditionEvaluation.bearingSpecifications.EnumUtil;
import de.selsavel.type.Property;
import de.selsavel.type.PropertyUnit;
import de.selsavel.type.PropertyValue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.temporal.Temporal;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UiTools {

    public static final String shortTimePattern = "yy-MM-dd HH:mm";

    /**
     * Both formatters share the same 24-hour pattern, one for Joda DateTime values and one for
     * java.time values.
     */
    static final DateTimeFormatter shortJodaDateTimeFormat = DateTimeFormat.forPattern(shortTimePattern);
	static final java.time.format.DateTimeFormatter shortTimeFormat = java.time.format.DateTimeFormatter.ofPattern("yy-MM-dd HH:mm");

    private static final Logger logger = LoggerFactory.getLogger(UiTools.class);

    public static String getPropertyDescription(PropertyValue prop) {
        return getPropertyDescription(prop.getProperty());
    }

	/**
	 * The unit must be non-null. A null or empty formula gives an empty string, otherwise the
	 * formula is bracketed after a space, so symbol v with formula m/s gives the label v [m/s].
	 */
	public static String getUnitDescription(PropertyUnit u) {

		if (u.getFormula() != null && !u.getFormula().isEmpty()) {
			return " [" + u.getFormula() + "]";
		}
		return "";
	}

    public static String getPropertyDescription(Property prop) {
        if (prop == null) {
            return null;
        }

        String result = prop.getRangeSymbol();

        result += getUnitDescription(prop.getRangeUnit());

        return result;
    }

    public static String text(I18NProvider localizer, Locale locale, String id, Object... params) {
        return localizer.getText(locale, id, params);
    }

    public static String text(I18NProvider localizer, Locale locale, Enum<?> val, Object... params) {
    	if (val == null) {
    		// A null enum maps to the notavailable text key, and the given params are not passed
    		// on.
    		return text(localizer, locale, "notavailable");
    	}
        return text(localizer, locale, EnumUtil.getId(val), params);
    }

	@Deprecated
	public static String getClientLongDateTime() {

		Date clientDate = Page.getCurrent().getWebBrowser().getCurrentDate();

		String clientTZ = Page.getCurrent().getWebBrowser().getTimeZoneId();

		DateTime clientDateTime = new DateTime(clientDate).withZone(DateTimeZone.forID(clientTZ));

		// ISO output includes milliseconds and the client's offset.
		return ISODateTimeFormat.dateTime().print(clientDateTime);

	}

	@Deprecated
	public static String getClientLongDateTime(DateTime dt) {

		String clientTZ = Page.getCurrent().getWebBrowser().getTimeZoneId();

		DateTime clientDateTime = new DateTime(dt).withZone(DateTimeZone.forID(clientTZ));

		return ISODateTimeFormat.dateTime().print(clientDateTime);

	}

	@Deprecated
	public static String getClientShortDateTime(DateTime dt) {

		String clientTZ = Page.getCurrent().getWebBrowser().getTimeZoneId();

		DateTime clientDateTime = new DateTime(dt).withZone(DateTimeZone.forID(clientTZ));

        return shortJodaDateTimeFormat.print(clientDateTime);

	}

	@Deprecated
	public static String formatClientShortDateTime(Temporal zdt) {
		// Unlike DateTools, this uses the fixed pattern regardless of locale, and toClientTime
		// throws for values without a zone or offset.
		return shortTimeFormat.format(DateTools.toClientTime(zdt));
	}

	public static StreamResource convertToResource(final byte[] inputData, String name) {
		Objects.requireNonNull(inputData);
		Objects.requireNonNull(name);
		// If building the resource fails, the error is logged with the name and null is returned.
		try {
			StreamResource.StreamSource streamSource = new StreamResource.StreamSource() {
				private static final long serialVersionUID = 7742246920426899143L;

				@Override
				public InputStream getStream() {
					// Return a stream from the buffer.
					return inputData == null ? null : new ByteArrayInputStream(inputData);
				}

			};

			return new StreamResource(streamSource, name);
		} catch (Exception ex) {
			LoggerFactory.getLogger(UiTools.class).error("Unable to convert '" + name + "' into Resource!", ex);
			return null;
		}
	}

	public static String getLongNameFraction(String longName) {
		// String.split drops trailing empty parts: a:b:c gives c, a:b: gives b, and text without a
		// colon is returned whole.
		String[] spl = longName.split(":");
		return spl[spl.length - 1];
	}

	public static File createTenpFileFromStream(InputStream inStream, String suffix) throws IOException {
		Objects.requireNonNull(inStream);
		Path targetFile = Files.createTempFile("de.selsavel", suffix);
		// createTempFile has already created an empty file, so REPLACE_EXISTING is needed or
		// Files.copy would throw FileAlreadyExistsException.
		long bytes = Files.copy(inStream, targetFile, StandardCopyOption.REPLACE_EXISTING);
		// The caller's stream is closed here after copying; the caller owns the returned file,
		// which is not deleted by this method.
		inStream.close();
		logger.info("copied {} to temp file {}", bytes, targetFile);
		return targetFile.toFile();
	}

	public final static Resource convertToResource(BinaryValueEntity item) {
		// Entities without block values yield null rather than an empty resource.
		if (item.getBlockValues() != null) {
			return convertToResource(item.getBlockValues(), item.getName(), item.getMimeType());
		}
		return null;
	}

	public final static Resource convertToResource(byte[] content, String name, String mimetype) {
		// The file name gets the default extension for the MIME type, so name report with
		// extension pdf gives report.pdf.
		return convertToResource(content, name + "." + MimeTypes.getDefaultExt(mimetype));
	}
}
