/*
 * Event that carries the id of a newly created report. generateEventTopic builds the per-project
 * topic string for it; project 42, for example, gives projects/42/reportCreated.
 */
package de.selsavel.server.reports.events;

import de.selsavel.server.events.Event;

public class ReportCreatedMessage implements Event{

    private static final long serialVersionUID = 3974480789002049905L;

    long reportId;

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public ReportCreatedMessage(long reportId) {
        this.reportId = reportId;
    }
    
    
    public static String generateEventTopic(long projectId) {
        return String.format("projects/%s/reportCreated", projectId);
    }
}
