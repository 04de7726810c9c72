package de.selsavel.server.tools.mail;

import java.util.Date;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds and sends HTML mails over SMTP with authentication as the sender address; each send opens
 * a fresh session from the stored settings.
 */
public class MailClient {
	private static Logger logger = LoggerFactory.getLogger(MailClient.class);

	private String smtpServer;
	private int smtpPort;
	private String fromMail;
	private String ownName;
	private String password;

	/**
	 * Creates a new instance of the mail client with the provided information
	 * about the SMTP server.
	 *
	 * @param smtpServer  the host of the SMTP server.
	 * @param smtpPort    the port of the SMTP server.
	 * @param fromMail    the 'sender' email address that will be shown in the
	 *                    receivers inbox.
	 * @param ownName     the sender name; if empty, the sender email address is
	 *                    used instead.
	 * @param sslPassword the password of the sender account used for SMTP
	 *                    authentication.
	 */
	public MailClient(String smtpServer, int smtpPort, String fromMail, String ownName, String sslPassword) {
		if (smtpServer == null || smtpServer.length() == 0) {
			throw new IllegalArgumentException("SMTP-Servername is not set!");
		}
		// Port 0 passes this check; only negative ports are rejected.
		if (smtpPort < 0) {
			throw new IllegalArgumentException("SMTP-Port is not set!");
		}
		if (fromMail == null || fromMail.length() == 0) {
			throw new IllegalArgumentException("Sender mail is not set!");
		}
		// This fallback is the only place ownName is assigned, so a non-empty name passed in is
		// not stored; ownName is also never read when building messages.
		if (ownName == null || ownName.length() == 0) {
			this.ownName = fromMail;
		}
		if (sslPassword == null || sslPassword.length() == 0) {
			throw new IllegalArgumentException("Sender password is not set!");
		}
		this.smtpServer = smtpServer;
		this.smtpPort = smtpPort;
		this.fromMail = fromMail;
		this.password = sslPassword;
	}

	/**
	 * Sends an email to the provided recipients. The content of the email will be
	 * provided by the MailContent object.
	 *
	 * @param toMail  the receivers' email addresses, separated by commas
	 * @param ccMail  the addresses that will get a carbon copy, separated by
	 *                commas. This can be <code>null</code>.
	 * @param content the content of the email.
	 */
	public void sendSingleMail(String toMail, String ccMail, MailContent content) throws MessagingException {
		// Addresses are parsed only after the session and message are built, so a malformed
		// address throws AddressException before anything is sent.
		Session session = createSMTPSession();

		Message mail = createMessage(session, content);
		// The list is split on commas only; spaces around entries are left to InternetAddress, and
		// an empty toMail still yields one empty element.
		String[] toMails = toMail.split(",");
		InternetAddress[] toAdresses = new InternetAddress[toMails.length];
		for (int i = 0; i < toAdresses.length; i++) {
			toAdresses[i] = new InternetAddress(toMails[i]);
		}
		mail.setRecipients(Message.RecipientType.TO, toAdresses);

		if (ccMail != null && !ccMail.isEmpty()) {
			String[] ccMails = ccMail.split(",");
			InternetAddress[] ccAdresses = new InternetAddress[ccMails.length];
			for (int i = 0; i < ccAdresses.length; i++) {
				ccAdresses[i] = new InternetAddress(ccMails[i]);
			}
			mail.setRecipients(Message.RecipientType.CC, ccAdresses);
		}

		// Updates the headers from the content before handing the message to the transport.
		mail.saveChanges();

		sendMessage(mail);
	}

	/** Sends the prepared message. */
	protected void sendMessage(Message msg) throws MessagingException {
		// Protected so subclasses can replace the actual send, for example to capture messages
		// instead of delivering them.
		Transport.send(msg);
	}

	/**
	 * Sends one email per given content, each to the same recipients.
	 * 
	 * @param toMail       the receivers' email addresses, separated by commas
	 * @param ccMail       the addresses that will get a carbon copy, separated by
	 *                     commas. This can be <code>null</code>.
	 * @param mailContents the contents of the emails to send.
	 */
	public void sendMultipleMails(String toMail, String ccMail, Set<MailContent> mailContents)
			throws MessagingException {
		Session session = createSMTPSession();

		// Recipients are parsed once and reused for every content, so one bad address aborts
		// before the first mail goes out.
		String[] toMails = toMail.split(",");
		InternetAddress[] toAdresses = new InternetAddress[toMails.length];
		for (int i = 0; i < toAdresses.length; i++) {
			toAdresses[i] = new InternetAddress(toMails[i]);
		}

		InternetAddress[] ccAdresses = new InternetAddress[0];
		if (ccMail != null && !ccMail.isEmpty()) {
			String[] ccMails = ccMail.split(",");
			ccAdresses = new InternetAddress[ccMails.length];
			for (int i = 0; i < ccAdresses.length; i++) {
				ccAdresses[i] = new InternetAddress(ccMails[i]);
			}
		}

		// Each content becomes its own message sent in turn; if one send fails, the ones before it
		// have already gone and the rest are skipped.
		for (MailContent content : mailContents) {
			Message mail = createMessage(session, content);
			mail.setRecipients(Message.RecipientType.TO, toAdresses);
			if (ccAdresses.length > 0) {
				mail.setRecipients(Message.RecipientType.CC, ccAdresses);
			}

			sendMessage(mail);
		}

	}

	private Message createMessage(Session session, MailContent content) throws MessagingException {
		MimeMessage msg = new MimeMessage(session);
		msg.setSentDate(new Date());

		msg.setFrom(new InternetAddress(fromMail));
		msg.setSubject(content.getSubject());

		// Multi part message is required for attachments. File names should be
		// separated with commas.
		Multipart multipart = new MimeMultipart("related");

		// create and fill the body message part of the multi part message
		String encodingOptions = "text/html; charset=UTF-8";
		MimeBodyPart messageBodyPart = new MimeBodyPart();
		messageBodyPart.setHeader("Content-Type", encodingOptions);
		messageBodyPart.setContent(content.getBodyText(), encodingOptions);
		messageBodyPart.setDisposition(MimeBodyPart.INLINE);
		multipart.addBodyPart(messageBodyPart);

		// check if attachments are existing and if so, add one part per
		// attachment file to the multi part message
		if (content.getAttachmentFileNames() != null) {
			// Each comma separated path is trimmed and attached under its bare file name, e.g. "
			// /tmp/a.pdf" is attached as "a.pdf".
			String[] fileLocations = content.getAttachmentFileNames().split(",");
			for (String fileLocation : fileLocations) {
				BodyPart attachmentBodyPart = new MimeBodyPart();
				fileLocation = fileLocation.trim();
				FileDataSource source = new FileDataSource(fileLocation);
				attachmentBodyPart.setDataHandler(new DataHandler(source));
				attachmentBodyPart.setFileName(source.getFile().getName());
				multipart.addBodyPart(attachmentBodyPart);
			}
		}

		// In-memory data is attached only when both bytes and name are present, and it is always
		// labelled as PDF whatever its content.
		if (content.getFileData() != null && content.getFileName() != null) {
			BodyPart attachmentBodyPart = new MimeBodyPart();
			ByteArrayDataSource source = new ByteArrayDataSource(content.getFileData(), "application/pdf");
			attachmentBodyPart.setDataHandler(new DataHandler(source));
			attachmentBodyPart.setFileName(content.getFileName());
			multipart.addBodyPart(attachmentBodyPart);
		}

		// Finally, add the multi part message as a the message content
		msg.setContent(multipart);

		return msg;
	}

	private Session createSMTPSession() {
		Properties props = new Properties();
		props.put("mail.smtp.host", smtpServer);
		// The same port serves both the SMTP connection and the SSL socket factory, so the server
		// must accept implicit SSL on that port.
		props.put("mail.smtp.port", smtpPort);
		props.put("mail.smtp.ssl.checkserveridentity", true);
		props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		props.put("mail.smtp.socketFactory.port", smtpPort);
		props.put("mail.smtp.auth", "true");

		Authenticator auth = new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				// The sender address doubles as the SMTP login name.
				return new PasswordAuthentication(fromMail, password);
			}
		};
		return Session.getInstance(props, auth);
	}

}
