/*
 * Stores and looks up generated reports and per-configuration report schedules for a customer
 * project, using the JPA entity manager inherited from AbstractRealmDAO. Every report write goes
 * through the ten-argument persistReport, and the shorter overloads fill in the current time and a
 * null CC set. Deletes merge the entity before removing it. Schedule settings are keyed by project
 * plus configuration set: persistReportSettingsConfig finds them with getReportSettings, then
 * either updates the row it found or persists a new one.
 */
package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.ReportEntity;
import de.selsavel.server.data.mass.jpa.entities.ReportSettingsEntity;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.persistence.TypedQuery;

public class ReportDAO extends AbstractRealmDAO<ReportEntity> {

    public ReportDAO(CustomerManager cm) {
        super(cm);
    }

    public ReportDAO(CustomerManager cm, SelsavelEntityManager em) {
        super(cm, em);
    }

    /**
     * Unbounded variant: -1 fails the maxResults > 0 check, so every report of the project is
     * returned, newest first.
     */
    public Stream<ReportEntity> streamReports(CustomerProject project) {
        return streamReports(project, -1);
    }

    public Stream<ReportEntity> streamReports(CustomerProject project, int maxResults) {
        TypedQuery<ReportEntity> query = em.createQuery("SELECT re FROM ReportEntity re where re.project=:project ORDER by re.date DESC", ReportEntity.class);
        query.setParameter("project", project);
        // Zero or negative means no limit. For example, maxResults 10 yields the ten most recent
        // reports, because the query sorts by date descending before the limit applies.
        if(maxResults > 0) {
            query.setMaxResults(maxResults);
        }
        return query.getResultStream();
    }

    /**
     * Delegates with ccReceivers null, and the next overload then sets the date to
     * ZonedDateTime.now() at call time.
     */
    public ReportEntity persistReport(CustomerProject project, String reportName, String templateUrl, String dataSourceUrl, Set<String> filterSet, String reportFormatUrl, Set<String> receivers, byte[] data) {
        return persistReport(project, reportName, templateUrl, dataSourceUrl, filterSet, reportFormatUrl, receivers, null, data);
    }

    public ReportEntity persistReport(CustomerProject project, String reportName, String templateUrl, String dataSourceUrl, Set<String> filterSet, String reportFormatUrl, Set<String> receivers, Set<String> ccReceivers, byte[] data) {
        return persistReport(project, ZonedDateTime.now(), reportName, templateUrl, dataSourceUrl, filterSet, reportFormatUrl, receivers, ccReceivers, data);
    }

    /**
     * For a caller-chosen date, such as a back-dated report; CC receivers are null.
     */
    public ReportEntity persistReport(CustomerProject project, ZonedDateTime date, String reportName, String templateUrl, String dataSourceUrl, Set<String> filterSet, String reportFormatUrl, Set<String> receivers, byte[] data) {
        return persistReport(project, date, reportName, templateUrl, dataSourceUrl, filterSet, reportFormatUrl, receivers, null, data);
    }

    /**
     * None of the arguments is checked for null here, so whatever the ReportEntity constructor
     * accepts is persisted as given.
     */
    public ReportEntity persistReport(CustomerProject project, ZonedDateTime date, String reportName, String templateUrl, String dataSourceUrl, Set<String> filterSet, String reportFormatUrl, Set<String> receivers, Set<String> ccReceivers, byte[] data) {
        ReportEntity reportEntity = new ReportEntity(project,
                date,
                reportName,
                templateUrl,
                dataSourceUrl,
                filterSet,
                reportFormatUrl,
                receivers,
                ccReceivers,
                data);
        
        // persist makes this very instance managed, so the caller gets back the stored object
        // rather than a copy.
        inTransaction(em -> em.persist(reportEntity));
        
        return reportEntity;
    }
    
    public void removeReport(ReportEntity report) {
        // The report is merged first because JPA remove only accepts managed entities; passing a
        // detached report straight to remove throws IllegalArgumentException.
        inTransaction(em -> em.remove(em.merge(report)));
    }
    
    public void persistReportSettingsConfig(CustomerProject project, 
                                  ConfigurationSet configSet, 
                                  String reportName,
                                  LocalDate startDate, 
                                  LocalDate endDate, 
                                  String intervalUrl, 
                                  Set<DayOfWeek> selectedDays, 
                                  String selectedMonthlyIntervalUrl,
                                  LocalTime sendingTime,
                                  Set<String> receiverSet,
                                  Set<String> ccSet) {
        
        // Only these seven arguments are required; endDate, selectedDays,
        // selectedMonthlyIntervalUrl and ccSet may be null and are stored as given.
        Objects.requireNonNull(project);
        Objects.requireNonNull(configSet);
        Objects.requireNonNull(reportName);
        Objects.requireNonNull(startDate);
        Objects.requireNonNull(intervalUrl);
        Objects.requireNonNull(sendingTime);
        Objects.requireNonNull(receiverSet);
        
        // If several rows exist for this project and configuration set, getReportSettings returns
        // an arbitrary one, and only that row is updated.
        Optional<ReportSettingsEntity> optSettings = getReportSettings(project, configSet);
        
        
        // update existing settings
        if(optSettings.isPresent()) {
            // The setters act on the managed copy returned by merge, not on the instance that was
            // found. No transaction is opened here, so the caller's context decides when the
            // changes are flushed.
            ReportSettingsEntity rse = getEm().merge(optSettings.get());

            rse.setReportName(reportName);
            rse.setStartDate(startDate);
            rse.setEndDate(endDate);
            rse.setIntervalUrl(intervalUrl);
            rse.setSelectedDays(selectedDays);
            rse.setSelectedMonthlyIntervalUrl(selectedMonthlyIntervalUrl);
            rse.setSendingTime(sendingTime);
            rse.setReceiverSet(receiverSet);
            rse.setCcSet(ccSet);

        // create new entry, there are no existing settings  
        } else {
            // configSet is merged so the new entity references a managed instance, while project
            // is passed on unmerged.
            ReportSettingsEntity reportSettingsEntity = new ReportSettingsEntity(
                    project,
                    getEm().merge(configSet),
                    reportName,
                    startDate,
                    endDate,
                    intervalUrl,
                    selectedDays,
                    selectedMonthlyIntervalUrl,
                    sendingTime,
                    receiverSet,
                    ccSet);

            getEm().persist(reportSettingsEntity);
        }  
    }
    
    public Optional<ReportSettingsEntity> getReportSettings(CustomerProject project, ConfigurationSet configSet) {
        Objects.requireNonNull(project);
        Objects.requireNonNull(configSet);
        
        TypedQuery<ReportSettingsEntity> q = em.createQuery("SELECT rse FROM ReportSettingsEntity rse WHERE rse.project=:project AND rse.configSet=:configSet", ReportSettingsEntity.class);
        q.setParameter("project", project);
        q.setParameter("configSet", configSet);
        
        // findAny takes any one match, so the result is empty when no settings exist for this
        // pair.
        return q.getResultStream().findAny();
    }

    public void removeReportSettings(ReportSettingsEntity settingEntity) {
        // Uses the same merge-then-remove order as removeReport, so detached settings entities are
        // accepted.
        inTransaction(em -> em.remove(em.merge(settingEntity)));
    }
}
