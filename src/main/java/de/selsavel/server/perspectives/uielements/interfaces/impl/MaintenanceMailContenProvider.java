/*
 * Builds a mailto link that asks a contact person to schedule a suggested measure. It fills a
 * German subject and body from the diagnosis bean with MessageFormat. The body also states the
 * deadline as a relative phrase from PrettyTime in German. Subject and body are URL-encoded, and
 * the recipient address is inserted as returned by the bean.
 */
package de.selsavel.server.perspectives.uielements.interfaces.impl;

import de.selsavel.server.data.types.beans.management.ManagementReportBeanDiagnosis;
import de.selsavel.server.perspectives.uielements.interfaces.MailContenProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public class MaintenanceMailContenProvider implements MailContenProvider<ManagementReportBeanDiagnosis> {

	protected SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
	
	/**
	 * Produces the relative phrase for the deadline, in German.
	 */
	protected PrettyTime prettyTime = new PrettyTime(Locale.GERMAN);
	
	@Override
	public String getMailTo(ManagementReportBeanDiagnosis bean) {
		// Subject and body are URL-encoded; the body's line breaks are pre-encoded as %0A and
		// restored after encoding.
		return "mailto:" + bean.getEmail() + "?subject=" + encode(getMailSubject(bean)) + "&body=" + encode(getMailBody(bean)).replace("%250A", "%0A");
	}

	/**
	 * URLEncoder turns spaces into "+", so they are rewritten to "%20". A space therefore reaches
	 * the mail client as a space. UTF-8 is always supported, so the catch only satisfies the
	 * checked exception.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	protected String getMailBody(ManagementReportBeanDiagnosis bean) {
		// Relative wording of the same latest-maintenance value that the body also prints as an
		// absolute date.
		String until = prettyTime.format(bean.getLatestMaintenance());
		// Placeholders: {0} contact, {1} deadline as a short date in the default locale, {2}
		// relative deadline, {3} measure, {4} system, {5} component, {6} subcomponent, {7} defect.
		// The literal "%0A" sequences become "%250A" after encoding and are turned back into
		// "%0A".
		String body = MessageFormat.format("Hallo Frau/Herr {0},%0A%0A" + 
				"bitte f\u00fchren Sie zum n\u00e4chstm\u00f6glichen Zeitpunkt, sp\u00e4testens jedoch bis zum {1,date,short} ({2}) eine/n {3} bei {4}, am {5}, am {6} durch. Das Selsavel-Diagnosesystem hat dort ein/en {7} festgestellt.%0A" +
				"%0A%0A%0A" + 
				"Mit freundlichen Gr\u00fc\u00dfen%0A" +
				"<Automatisch generiert|Selsavel>%0A", 
				 bean.getContactPerson(), bean.getLatestMaintenance(), until, bean.getSuggestedMeasure(), bean.getSystem(), bean.getComponent(), bean.getSubComponent(), bean.getDefect());
		return body;

	}
	
	protected String getMailSubject(ManagementReportBeanDiagnosis bean) {
		// Example: measure "Inspektion" and system "Anlage 1" give "Inspektion an Anlage 1
		// einplanen".
		return MessageFormat.format("{0} an {1} einplanen", bean.getSuggestedMeasure(), bean.getSystem());
	}
	

}
