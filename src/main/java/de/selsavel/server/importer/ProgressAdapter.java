/*
 * Records whether operations went well in the public result flag, which starts true and stays
 * false once opFailed is called.
 */
package de.selsavel.server.importer;

import de.selsavel.server.OpProgressListener;

public class ProgressAdapter implements OpProgressListener {
	public boolean result = true;
	
	@Override
	public void opSucceeded() {
		result &= true;
	}

	@Override
	public void opProgress(float progress, String state) {
	}

  @Override
  public void opFailed() {
    result = false;
  }
}
