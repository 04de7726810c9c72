/*
 * Holds the subject, body text and optional attachments of one mail. All three constructors
 * require a non-null, non-empty subject and body, and otherwise throw IllegalArgumentException.
 * They differ in the attachment kind: none, a comma-separated list of file paths, or in-memory
 * bytes with a file name. No setters exist, so fields keep their constructor values.
 */
package de.selsavel.server.tools.mail;

public class MailContent {
	private String subject;
	private String bodyText;
	private String attachmentFileNames;
	private byte[] fileData;
	private String fileName;

	public MailContent(String subject, String bodyText) {
		if (subject == null || subject.length() == 0) {
			throw new IllegalArgumentException("Subject is not set or empty!");
		}
		if (bodyText == null || bodyText.length() == 0) {
			throw new IllegalArgumentException("The body of the mail is not set or emtpy!");
		}
		this.subject = subject;
		this.bodyText = bodyText;
		attachmentFileNames = null;
		fileName = null;
	}

	/**
	 * attachmentFileNames is stored unchecked; null means no file attachments.
	 */
	public MailContent(String subject, String bodyText, String attachmentFileNames) {
		if (subject == null || subject.length() == 0) {
			throw new IllegalArgumentException("Subject is not set or empty!");
		}
		if (bodyText == null || bodyText.length() == 0) {
			throw new IllegalArgumentException("The body of the mail is not set or emtpy!");
		}
		this.subject = subject;
		this.bodyText = bodyText;
		this.attachmentFileNames = attachmentFileNames;
		fileData = null;
		fileName = null;
	}

	/**
	 * fileData and fileName are stored unchecked, and either may be null.
	 */
	public MailContent(String subject, String bodyText, byte[] fileData, String fileName) {
		if (subject == null || subject.length() == 0) {
			throw new IllegalArgumentException("Subject is not set or empty!");
		}
		if (bodyText == null || bodyText.length() == 0) {
			throw new IllegalArgumentException("The body of the mail is not set or emtpy!");
		}
		this.subject = subject;
		this.bodyText = bodyText;
		attachmentFileNames = null;
		this.fileData = fileData;
		this.fileName = fileName;

	}

	public String getSubject() {
		return subject;
	}

	public String getBodyText() {
		return bodyText;
	}

	public String getAttachmentFileNames() {
		return attachmentFileNames;
	}

	/**
	 * Returns the stored array itself, so changes through it affect this content.
	 */
	public byte[] getFileData() {
		return fileData;
	}

	public String getFileName() {
		return fileName;
	}

}
