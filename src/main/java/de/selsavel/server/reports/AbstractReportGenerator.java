package de.selsavel.server.reports;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.DocxRenderOption;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.EngineConstants;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.HTMLServerImageHandler;
import org.eclipse.birt.report.engine.api.IImage;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.eclipse.birt.report.engine.api.PDFRenderOption;
import org.eclipse.core.internal.registry.RegistryProviderFactory;

/**
 * Runs a BIRT template once into a temporary report document, then renders that document again for
 * each requested format.
 */
public abstract class AbstractReportGenerator {

	/**
	 * The result has one entry per format rendered. Any exception is printed and swallowed, and
	 * the formats finished so far are returned, possibly none. An empty format set still runs the
	 * report.
	 */
	public Map<ReportFormat, byte[]> createReport(ReportTemplate template, Set<ReportFormat> formats, Map<String, Object> parameterMap) {

		Map<ReportFormat, byte[]> output = new EnumMap<ReportFormat, byte[]>(ReportFormat.class);
		try {

			// configure your application
			EngineConfig config = new EngineConfig();
			config.setLogConfig(null, Level.OFF);
			// Message bundles are looked up under this path and are bound by the "messages"
			// include set on the design below. BIRT reads a plain path from the working folder,
			// so the classpath folder i18n/ is given as a URL (file: or jar:) when it is there.
			URL messages = AbstractReportGenerator.class.getResource("/i18n/messages.properties");
			config.setResourcePath(messages != null ? new URL(messages, ".").toExternalForm() : "i18n/");

			// setup the platform
			Platform.startup(config);

			// create the report engine
			IReportEngineFactory factory = (IReportEngineFactory) Platform.createFactoryObject(IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY);
			IReportEngine engine = factory.createReportEngine(config);
			engine.changeLogLevel(Level.WARNING);

			// generate the report design (open the report design and run it)
			IReportRunnable design = engine.openReportDesign(AbstractReportGenerator.class.getResourceAsStream(template.getTemplateFilePath()));

			// run the report design task
			IRunTask runTask = engine.createRunTask(design);

			// This must be set before runTask.run, which evaluates the design.
			design.getDesignHandle().setProperty("includeResource", "messages");

			// The run task writes the intermediate document to this path. The file is removed only
			// when the JVM exits.
			File tempFile = File.createTempFile("report", "");
			String path = tempFile.getAbsolutePath();
			tempFile.deleteOnExit();

			// A value under "locale" that is not a Locale throws here. The catch below then turns
			// that into an empty result.
			runTask.setLocale((Locale) parameterMap.get("locale"));
			runTask.setParameterValues(parameterMap);
			runTask.run(path);
			runTask.close();

			// generate the required formats
			for (ReportFormat format : formats) {

				// build an output stream to write to
				ByteArrayOutputStream outs = new ByteArrayOutputStream();

				// open the report document we just generated
				IReportDocument reportDocument = engine.openReportDocument(path);

				// create and run the render task
				IRenderTask renderTask = engine.createRenderTask(reportDocument);
				// Classes and resources used while rendering are resolved through this class's
				// loader.
				renderTask.getAppContext().put(EngineConstants.APPCONTEXT_CLASSLOADER_KEY, AbstractReportGenerator.class.getClassLoader());

				// build the render options
				IRenderOption option = null;

				// The document is reopened and a new stream created on each pass, so formats never
				// share output bytes.
				if (format == ReportFormat.PDF) {

					// configure the pdf render options
					option = new PDFRenderOption();
					option.setOutputFormat("pdf");
					option.setOutputStream(outs);
				} else if (format == ReportFormat.DOCX) {

					option = new DocxRenderOption();
					option.setOutputFormat("docx");
					option.setEmitterID("org.eclipse.birt.report.engine.emitter.docx");
					option.setOutputStream(outs);
				} else if (format == ReportFormat.HTML) {

					option = new HTMLRenderOption();
					((HTMLRenderOption)option).setEmbeddable(true);
					((HTMLRenderOption)option).setEnableInlineStyle(true);
					option.setSupportedImageFormats("PNG;GIF;JPG;BMP");
					// Images are inlined as base64 data URIs, so the HTML needs no image server.
					// An extension of ".PNG" yields "data:image/png;base64,...".
					option.setImageHandler(new HTMLServerImageHandler() {
							protected String handleImage(IImage image,
							Object context, String prefix, boolean needMap) {
								byte [ ] encodedBytes = Base64.encodeBase64(image.getImageData());
								String embeddedImage = new String ( encodedBytes );
								String extension = image.getExtension().substring(1).toLowerCase();
								return "data:image/"+extension+";base64,"+embeddedImage;
							}
					});
					option.setOutputFormat("html");
					option.setOutputStream(outs);
				} 

				renderTask.setRenderOption(option);

				// run and render the report
				renderTask.render();
				renderTask.close();
				reportDocument.close();

				byte[] data = outs.toByteArray();

				output.put(format, data);
			}

			// stop the engine and clean up resources
			engine.destroy();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			// Destroy the Platform and clean up resources
			Platform.shutdown();
			// Runs on success and on failure, so every call starts and stops the platform on its
			// own.
			RegistryProviderFactory.releaseDefault();
		}

		return output;
	}
}
