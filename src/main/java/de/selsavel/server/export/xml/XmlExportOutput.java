/*
 * Builds an XML export in memory and packs it with any binary files into one zip archive.
 * prepareExport must run first: it creates a temp directory and an XML document whose root becomes
 * the cursor currentElement. startNode moves the cursor into a new child and finalizeNode moves it
 * back to the parent, while output and addAttribute write at the cursor. outputFile writes bytes
 * under the temp directory and records them in filesToZip. finalizeExport then writes the XML and
 * zips it together with those files, after which getOutputFile returns the archive.
 */
package de.selsavel.server.export.xml;

import de.selsavel.server.export.ExportOutput;
import de.selsavel.server.utils.ZipUtils;
import de.selsavel.tools.FileTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlExportOutput implements ExportOutput {

    private static final Logger logger = LoggerFactory.getLogger(XmlExportOutput.class);

    private static final String ROOT_NAME = "root";

    private File outputDir;
    private Document doc;
    private Element currentElement;
    private File outputFile;
    /**
     * Maps each file on disk to its entry name inside the zip; prepareExport clears it so a new
     * export starts empty.
     */
    final Map<File, String> filesToZip = new HashMap<>();

    @Override
    public boolean prepareExport() {
        try {
            // The class name plus a dot is only the prefix; the JDK appends a unique suffix, so
            // repeated exports get separate directories.
            outputDir = Files.createTempDirectory(getClass().getName() + ".").toFile();
            filesToZip.clear();

            doc = createConfigDocument();
            currentElement = doc.getRootElement();
            return true;
        } catch (IOException e) {
            logger.error("error creating temp output dir ", e);
            return false;
        }
    }

    @Override
    public boolean finalizeExport(String outFileName) {
        try {
            // The XML is written under a fixed name in the temp directory and is stored in the
            // archive as routes.xml.
            final File oFile = new File(outputDir, "output.xml");
            writeToFile(oFile, doc);
            logger.info("SUCCESS! Exported to {}", oFile);
            oFile.deleteOnExit();

            outputFile = FileTools.createTempFile(getClass().getName(), outFileName);
            
            filesToZip.put(oFile, "routes.xml");
            ZipUtils.zip(filesToZip, outputFile);
            
            return true;
        } catch (IOException e) {
            logger.error("error writing output", e);
            return false;
        }
    }

    @Override
    public File getOutputFile() {
        // outputFile is assigned only once finalizeExport reaches its temp-file step, so a call
        // before that throws instead of returning null.
        if (outputFile == null)
            throw new IllegalStateException("You have to call finalizeExport() before calling getOutputFile()");
        else
            return outputFile;
    }

    private static final Document createConfigDocument() {
        Document doc = new Document();

        Element rootElement = new Element(ROOT_NAME);
        doc.setRootElement(rootElement);

        return doc;
    }

    protected static final void writeToFile(File configFile, Document doc) throws FileNotFoundException, IOException {
        // Pretty format indents the elements; the encoding set here is also the one declared in
        // the XML header.
        Format myFormat = Format.getPrettyFormat();
        myFormat.setEncoding("UTF-8");
        XMLOutputter xmlOutputter = new XMLOutputter(myFormat);

        try (FileOutputStream out = new FileOutputStream(configFile)) {
            xmlOutputter.output(doc, out);
        }
    }

    @Override
    public void output(String key, Object value) {
        // Null values produce no element at all; any other value becomes the element's text
        // through toString.
        if(value == null) {
            return;
        }

        Element newChild = new Element(key);
        newChild.addContent(value.toString());
        currentElement.addContent(newChild);
    }

    @Override
    public void addAttribute(String name, Object value) {
        // JDOM replaces an attribute of the same name, so calling this twice with one name keeps
        // the last value.
        currentElement.setAttribute(name, value.toString());
    }

    @Override
    public void startNode(String nodeName) {
        // A null or empty name falls back to an element named data.
        Element newChild = new Element(nodeName != null && !nodeName.isEmpty() ? nodeName : "data");
        currentElement.addContent(newChild);
        currentElement = newChild;
    }

    @Override
    public void finalizeNode() {
        // Each finalizeNode must match an earlier startNode, or the cursor leaves the subtree
        // being built.
        currentElement = currentElement.getParentElement();
    }

    @Override
    public boolean outputFile(String nodeName, String path, String fileName, byte[] blockValues) throws IOException {
        Objects.requireNonNull(nodeName);
        Objects.requireNonNull(fileName);
        if(fileName.isEmpty()) {
            throw new IllegalArgumentException("fileName cannot be empty");
        }
        if(nodeName.isEmpty()) {
            throw new IllegalArgumentException("nodeName cannot be empty");
        }
        
        logger.debug("outputFile nodeName: {}, path: {}, fileName: {}, length of blockValues: {}", nodeName, path, fileName, blockValues.length);

        if (blockValues.length == 0) {
            throw new IllegalArgumentException("blockValues is empty");
        }

        File outDir = outputDir;

        // Example: path "img" and fileName "a.png" write outputDir/img/a.png and use "img/a.png"
        // both as zip entry name and as XML text.
        if (path != null && !path.isEmpty()) {
            outDir = Files.createDirectories(Paths.get(outDir.getAbsolutePath(), path)).toFile();
        }

        File outFile = new File(outDir, fileName);
        
        // createNewFile returns false when the file exists, so a repeated name keeps the first
        // bytes and their zip entry; the XML element below is still added.
        if(outFile.createNewFile()) {
          Files.write(Paths.get(outDir.getAbsolutePath(), fileName), blockValues, StandardOpenOption.CREATE);
          filesToZip.put(outFile, path + "/" + fileName);
        } else {
          logger.info("Skip file " + path + "/" + fileName + ", because it already exists");
        }
        output(nodeName, path + "/" + fileName);
        return false;
    }
}
