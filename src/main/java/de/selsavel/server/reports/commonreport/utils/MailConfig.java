/*
 * Holds the sender settings for outgoing mail: address, password, display name, server host and
 * port. All five are set only in the constructor, and no method changes them afterwards.
 */
package de.selsavel.server.reports.commonreport.utils;

public class MailConfig {
	
	public MailConfig(final String sender_mail_address, final String sender_mail_pass, final String sender_mail_name, final String sender_server_address, final int sender_server_port) {
		this.sender_mail_address = sender_mail_address;
		this.sender_mail_pass = sender_mail_pass;
		this.sender_mail_name = sender_mail_name;
		this.sender_server_address = sender_server_address;
		this.sender_server_port = sender_server_port;
	}
	
	/**
	 * The null and -1 initialisers are always overwritten by the only constructor, so the getters
	 * never return them.
	 */
	private String sender_mail_address = null;
	private String sender_mail_pass = null;
	private String sender_mail_name = null;
	private String sender_server_address = null;
	private int sender_server_port = -1;
	
	
	/**
	 * @return the sender_mail_address
	 */
	public String getSender_mail_address() {
		return sender_mail_address;
	}
	/**
	 * @return the sender_mail_pass
	 */
	public String getSender_mail_pass() {
		return sender_mail_pass;
	}
	
	/**
	 * @return the sender_mail_name
	 */
	public String getSender_mail_name() {
		return sender_mail_name;
	}
	
	/**
	 * @return the sender_server_address
	 */
	public String getSender_server_address() {
		return sender_server_address;
	}
	/**
	 * @return the sender_server_port
	 */
	public int getSender_server_port() {
		return sender_server_port;
	}
	

}
