/*
 * Provides a fallback ReportingService that Spring registers only when no other ReportingService
 * bean is defined. Each of its six methods returns null.
 */
package de.selsavel.server.reports.commonreport;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.reports.ReportAssetAggregate;
import de.selsavel.server.reports.ReportTemplate;
import de.selsavel.server.reports.ReportingService;
import de.selsavel.server.reports.commonreport.utils.MailConfig;
import de.selsavel.server.types.PriorityClass;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnMissingBean(type = "de.selsavel.server.reports.ReportingService", ignored = DefaultReportingService.class)
public class DefaultReportingService implements ReportingService {

    @Override
    public ReportTemplate getStandardTemplate() {
        return null;
    }

    @Override
    public ReportTemplate getAdHocTemplate() {
        return null;
    }

    @Override
    public MailConfig getConfig() {
        return null;
    }

    @Override
    public ReportAssetAggregate buildDTOfromAsset(EntityId<CustomerProject> project, EntityId<AssetEntity> asset, OffsetDateTime intervalStart, OffsetDateTime intervalEnd) {
        return null;
    }

    @Override
    public PriorityClass calculateAssetSeverity(EntityId<CustomerProject> projectId, EntityId<AssetEntity> assetId) {
        return null;
    }

    @Override
    public List<AssetEntity> getAssetList(EntityId<CustomerProject> projectId) {
        return null;
    }

}
