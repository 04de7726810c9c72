/*
 * Runs the server's report paths end to end against a real SMTPS server. Before any test, a
 * localhost certificate is generated, GreenMail is started with it, and the JVM's default
 * SSLContext is swapped for one that trusts only that certificate; the old context is restored
 * after all tests. Each test triggers a report in one of four ways: a direct generator call, a
 * published configuration-error event, a direct DAO write and delete, or a controller given a
 * shifted clock. It then reads the stored ReportEntity rows through reports(), the PDF text
 * through pdfText(), and the mail by polling with awaitMailTo().
 */
package de.selsavel.server.reports.commonreport;

import static org.assertj.core.api.Assertions.assertThat;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import de.selsavel.server.ServerTest;
import de.selsavel.server.connect.event.ConfigurationErrorMessage;
import de.selsavel.server.controller.ProjectController;
import de.selsavel.server.data.mass.jpa.dao.ReportDAO;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.ReportEntity;
import de.selsavel.server.data.mass.jpa.entities.ReportSettingsEntity;
import de.selsavel.server.events.Events;
import de.selsavel.server.reports.ReportBean;
import de.selsavel.server.reports.ReportFormat;
import de.selsavel.server.reports.ReportInterval;
import de.selsavel.server.reports.ReportTemplate;
import de.selsavel.tools.DemoTools;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.mail.Address;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;

import security.Subjects;

/**
 * Reports as the server makes them: rendered by BIRT, stored, listed, mailed over SMTPS to an
 * in-process GreenMail on the port of the shipped mailconfig.json.
 */
@ServerTest
class CommonReportTest {

	/**
	 * Shared by all tests and never purged here, so mails from earlier tests stay in it;
	 * awaitMailTo therefore picks mails by recipient, and each test sends to its own address.
	 */
	private static GreenMail smtp;
	/**
	 * Restored in stopMailServer, so later test classes in the same JVM do not inherit a default
	 * context that trusts only the generated certificate.
	 */
	private static SSLContext previousSslContext;

	@Autowired
	private ProjectController projectController;

	@Autowired
	private ObjectProvider<CommonReportGenerator> generators;

	/**
	 * MailClient speaks implicit SSL and checks the server's name, so GreenMail gets a certificate
	 * for localhost that this JVM trusts while the tests run.
	 */
	@BeforeAll
	static void startMailServer(@TempDir Path dir) throws Exception {
		Path keystore = dir.resolve("smtp.p12");
		// Uses the keytool of the running JDK. The SAN entry for dns:localhost is what the mail
		// client's host-name check matches, and the key is valid for two days.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "smtp", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
				"-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit")
				.redirectErrorStream(true).start();
		// stderr is merged into stdout, so this one read drains all output; without it keytool
		// could block on a full pipe and waitFor would never return.
		keytool.getInputStream().readAllBytes();
		// A nonzero exit means no usable keystore, so the class fails here rather than on a later
		// TLS handshake.
		assertThat(keytool.waitFor()).isZero();
		// GreenMail reads these properties when it starts its TLS server, so they must be set
		// before smtp.start().
		System.setProperty("greenmail.tls.keystore.file", keystore.toString());
		System.setProperty("greenmail.tls.keystore.password", "changeit");

		// The keystore holding the self-signed key pair doubles as the trust store, because a
		// self-signed certificate is its own trust anchor.
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keystore)) {
			trusted.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers are enough for the client side, which only has to trust the server;
		// the null random selects the default source.
		context.init(null, trust.getTrustManagers(), null);
		previousSslContext = SSLContext.getDefault();
		// From here on, every connection that uses the default SSLContext trusts the generated
		// certificate, the server's mail client included.
		SSLContext.setDefault(context);

		// Port 2525 with implicit-SSL SMTP must match the mail configuration the server loads.
		smtp = new GreenMail(new ServerSetup(2525, "localhost", ServerSetup.PROTOCOL_SMTPS));
		// The account the server's mail client authenticates as; its login and its address are the
		// same string.
		smtp.setUser("selsavel@localhost", "selsavel@localhost", "selsavel");
		smtp.start();
	}

	@AfterAll
	static void stopMailServer() {
		smtp.stop();
		SSLContext.setDefault(previousSslContext);
		System.clearProperty("greenmail.tls.keystore.file");
		System.clearProperty("greenmail.tls.keystore.password");
	}

	@AfterEach
	void logout() {
		// Tests log in as admin either directly or through project(), and logging out stops that
		// Shiro subject from carrying into the next test.
		Subjects.getSubject().logout();
	}

	@Test
	void aStandardReportOfTheDemoProjectIsStoredAsPdfWithTheProjectNameAndMailed() throws Exception {
		CustomerProject demo = DemoTools.getDemoProject();

		// The stored report is read as soon as this call returns, so the test relies on it already
		// being persisted. The mail, by contrast, is polled for.
		generators.getObject().createStandardReport(EntityId.of(demo), "Plant overview", ReportInterval.WEEKLY,
				Set.of("owner@localhost"), Set.of());

		ReportEntity report = reports(demo).get(0);
		assertThat(report.getName()).isEqualTo("Plant overview");
		assertThat(report.getReportFormatUrl()).isEqualTo(ReportFormat.PDF.getUrl());
		// pdfText joins the text of every page, so both strings may appear on any page.
		assertThat(pdfText(report.getData())).contains(demo.getName(), "Weekly");
		MimeMessage mail = awaitMailTo("owner@localhost");
		assertThat(mail.getSubject()).isEqualTo("Report: Plant overview");
		Multipart parts = (Multipart) mail.getContent();
		assertThat((String) parts.getBodyPart(0).getContent()).contains("Plant overview", demo.getName());
		assertThat(parts.getBodyPart(1).getFileName()).endsWith(".pdf");
	}

	@Test
	void aToolErrorMakesAnAdhocReportWithTheErrorTableStoredAndMailed() throws Exception {
		CustomerProject project = projectWithReportSettings("Adhoc plant", "Tool watch", "adhoc@localhost", LocalTime.NOON);

		// The tool id given here shows up again in the PDF check below as "VLX-17", next to the
		// exception message.
		Events.getInstance().publishGenericEvent(ConfigurationErrorMessage.generateEventTopic(),
				new ConfigurationErrorMessage(new Exception("Tool connection closed!"), project, "VLX-17@adhoc"));

		// The controller the server started (CommonReportStarter) collects errors for five seconds.
		MimeMessage mail = awaitMailTo("adhoc@localhost");
		// Ad hoc reports carry a different subject prefix from the "Report: " of scheduled and
		// standard ones.
		assertThat(mail.getSubject()).isEqualTo("Adhoc-Report: Tool watch");
		ReportEntity report = reports(project).get(0);
		// The ad hoc template, not IDS, tells this report apart from a standard one.
		assertThat(report.getTemplateUrl()).isEqualTo(ReportTemplate.IDS_ADHOC.getUrl());
		assertThat(pdfText(report.getData())).contains("Adhoc plant", "VLX-17", "Tool connection closed!");
	}

	@Test
	void aReportDeletedFromTheListIsGone() {
		CustomerProject project = project("Short-lived plant");
		try (ReportDAO dao = new ReportDAO(project.getRealm())) {
			// Written straight through the DAO, with no rendering. The bytes are only a PDF header
			// and are never parsed in this test.
			dao.persistReport(project, "Old report", ReportTemplate.IDS.getUrl(), null, null, ReportFormat.PDF.getUrl(),
					Set.of("old@localhost"), Set.of("cc@localhost"), "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
		}
		// Wrapped as the report list would wrap it; the removal below goes through the bean's
		// entity.
		ReportBean listed = new ReportBean(reports(project).get(0));

		try (ReportDAO dao = new ReportDAO(project.getRealm())) {
			dao.removeReport(listed.getEntity());
		}

		// A fresh DAO reads the reports again, so this checks what is stored, not any cached
		// state.
		assertThat(reports(project)).isEmpty();
	}

	@Test
	void theControllerMakesTheDemoProjectsReportFromTheShippedSettingsWhenItsTimeComes() throws Exception {
		CustomerProject demo = DemoTools.getDemoProject();
		ReportSettingsEntity settings;
		try (ReportDAO dao = new ReportDAO(demo.getRealm())) {
			settings = dao.getReportSettings(demo, demo.getProjectConfiguration()).orElseThrow();
		}
		// The controller's first reading of the clock is two minutes before yesterday's sending
		// time, so that report is already due; later readings are the real time.
		Clock past = Clock.fixed(LocalDate.now().minusDays(1).atTime(settings.getSendingTime()).minusMinutes(2)
				.atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault());

		// The anonymous subclass swaps only getClock. For example, with a sending time of 06:00 on
		// the 10th, the first reading is 05:58 on the 9th and every later reading is the real
		// time.
		try (CommonReportController controller = new CommonReportController(generators.getObject()) {
			private Clock clock = past;

			@Override
			public Clock getClock() {
				Clock now = clock;
				// Replaced after the first read, so only that first call sees the past instant.
				clock = Clock.systemDefaultZone();
				return now;
			}
		}) {
			controller.scheduleReportForProject(demo);

			// Takes whichever receiver the set iterates first; one mail per receiver is assumed to
			// be enough to match.
			MimeMessage mail = awaitMailTo(settings.getReceiverSet().iterator().next());
			assertThat(mail.getSubject()).isEqualTo("Report: " + settings.getReportName());
			assertThat(pdfText(reports(demo).get(0).getData())).contains(demo.getName());
		}
	}

	private CustomerProject project(String name) {
		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		// An empty Optional from project creation fails the test here with NoSuchElementException.
		return projectController.createProjectAndOwn(name, "").orElseThrow();
	}

	/** A project whose hourly report goes to the receiver at the minute of the sending time. */
	private CustomerProject projectWithReportSettings(String name, String reportName, String receiver, LocalTime sendingTime) {
		CustomerProject project = project(name);
		try (ReportDAO dao = new ReportDAO(project.getRealm())) {
			// Start date yesterday with an hourly interval, and no values in the optional fields,
			// which are passed as null or as empty sets.
			dao.inTransaction(em -> dao.persistReportSettingsConfig(project, project.getProjectConfiguration(),
					reportName, LocalDate.now().minusDays(1), null, ReportInterval.HOURLY.getUrl(), Set.of(), null,
					sendingTime, Set.of(receiver), Set.of()));
		}
		return project;
	}

	private static List<ReportEntity> reports(CustomerProject project) {
		try (ReportDAO dao = new ReportDAO(project.getRealm())) {
			// The stream is collected inside the try block, so it is consumed before the DAO
			// closes.
			return dao.streamReports(project).collect(Collectors.toList());
		}
	}

	private static String pdfText(byte[] pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf);
		PdfTextExtractor extractor = new PdfTextExtractor(reader);
		StringBuilder text = new StringBuilder();
		// PDF page numbers start at 1, hence the inclusive loop from 1 to getNumberOfPages().
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			text.append(extractor.getTextFromPage(page));
		}
		return text.toString();
	}

	/** The first mail to the address, waited for up to a minute. */
	private static MimeMessage awaitMailTo(String address) throws Exception {
		// 600 rounds of 100 ms give about a minute. The received messages are fetched again each
		// round so that new arrivals are seen, and the first match in arrival order is returned.
		for (int i = 0; i < 600; i++) {
			for (MimeMessage mail : smtp.getReceivedMessages()) {
				// Matches on the exact string of Address.toString(), so an address that carries a
				// personal name would not match.
				if (Arrays.stream(mail.getAllRecipients()).map(Address::toString).anyMatch(address::equals)) {
					return mail;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no mail to " + address);
	}
}
