/*
 * Event carrying a single text string; the no-argument constructor leaves the message null.
 */
package de.selsavel.server.events.messages;

import de.selsavel.server.events.Event;

public class TextMessage implements Event{

	private String message;
	
	private static final long serialVersionUID = -2080523173883443960L;
	
	public TextMessage(String message){
		this.message=message;
	}

	public TextMessage() { };
	
	public String getMessage(){
		return message;
	}
}
