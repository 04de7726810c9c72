package de.selsavel.server.connect.tool.ieperator;

import de.selsavel.server.connect.listener.ToolControlListener;
import de.selsavel.server.connect.state.dto.ToolStatusDTO;

/**
 * Adds a callback for saved tool statuses to the general tool listener.
 */
public interface IEPEratorControlListener extends ToolControlListener {

  /**
   * Called when a tool status has been saved. The saved status is passed as event payload
   * @param toolStatus Tool-status saved
   */
  public void onStatusSaved(ToolStatusDTO toolStatus);
}
