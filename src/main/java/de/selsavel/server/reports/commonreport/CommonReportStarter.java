package de.selsavel.server.reports.commonreport;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Starts the common reports with the server: one {@link CommonReportController} schedules the
 * standard report of every project with report settings and makes the ad-hoc reports on tool
 * errors, until the server stops and closes it.
 */
@Component
public class CommonReportStarter {

	private final ObjectProvider<CommonReportController> controllers;
	private CommonReportController controller;

	public CommonReportStarter(ObjectProvider<CommonReportController> controllers) {
		this.controllers = controllers;
	}

	/**
	 * Runs once the application context is fully started, so the controller is created only then.
	 */
	@EventListener(ApplicationReadyEvent.class)
	public void start() {
		controller = controllers.getObject();
		controller.scheduleReportsForAllProjects();
	}

	@PreDestroy
	public void stop() {
		// stop can run without start having run, for example when startup fails before the ready
		// event, and controller is then still null.
		if (controller != null) {
			controller.close();
		}
	}
}
