package de.selsavel.type;

import de.selsavel.server.events.Event;

/**
 * event which gets fired when a user's roles have changed.
 *
 */
public class RoleUpdateEvent implements Event {

	/**
	 * Fixed so serialized events stay compatible while the fields are unchanged.
	 */
	private static final long serialVersionUID = -3106540032004542686L;
	
	public enum RoleChangeAction {
		ADDED, REMOVED
	}
	
	private long userId;
	private long roleId;
	private RoleChangeAction changeAction;
	
	/**
	 * creates a new role update event
	 * 
	 * @param userId ID of the user that is concerned by the change
	 * @param roleId ID of the role that was changed
	 * @param changeAction whether the role was just added to or removed from the user
	 */
	public RoleUpdateEvent(long userId, long roleId, RoleChangeAction changeAction) {
		this.userId = userId;
		this.roleId = roleId;
		this.changeAction = changeAction;
	}
	
	/**
	 * No-argument constructor leaves both IDs at zero and changeAction null; only the
	 * three-argument constructor yields a complete event.
	 */
	public RoleUpdateEvent() {
		
	}

	/**
	 * @return the roleId
	 */
	public long getRoleId() {
		return roleId;
	}

	/**
	 * @return the userId
	 */
	public long getUserId() {
		return userId;
	}

	/**
	 * @return the changeAction
	 */
	public RoleChangeAction getChangeAction() {
		return changeAction;
	}
	
}
