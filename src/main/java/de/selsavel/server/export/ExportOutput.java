/*
 * Sink that export plugins write to: nodes open and close in pairs, key-value outputs and
 * attributes are emitted, and raw bytes can be written as files.
 */
package de.selsavel.server.export;

import java.io.File;
import java.io.IOException;

public interface ExportOutput {

	public boolean prepareExport();
	
	public boolean finalizeExport(String name);
	
	public void startNode(String name);
	
	public void finalizeNode();
	
	public void output(String key, Object value);
	
	public void addAttribute(String key, Object value);

	public File getOutputFile();
	
	public boolean outputFile(String folder, String fileName, String extension, byte[] content) throws IOException;
	
}
