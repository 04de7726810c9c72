/*
 * Rates the latest KPI result of an asset against that asset's configured KPI ranges.
 * getLatestRangeValue first finds the newest recording of the asset and reads the KPI attribute
 * from it through KpiResultService. It then loads the ranges and picks the matching one. A missing
 * recording, result, range set or matching range each yields an empty Optional. Every DAO is
 * opened on a new entity manager from the injected factory and closed after its call.
 */
package de.selsavel.server.data.services;

import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.KpiRangeDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.logic.kpi.AssetKPIRange;
import de.selsavel.server.logic.kpi.KpiRange;
import de.selsavel.server.logic.kpi.KpiRangeValue;

import java.util.Comparator;
import java.util.Optional;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KpiRangeService {

    @PersistenceUnit
    private EntityManagerFactory emf;

    private final KpiResultService kpiResultService;

    @Autowired
    KpiRangeService(final KpiResultService kpiResultService) {
        this.kpiResultService = kpiResultService;
    }

    public Optional<AssetKPIRange> getKpiRanges(String kpiId, AssetEntity asset, CustomerProject project) {
        try(final KpiRangeDAO kpiDao = new KpiRangeDAO(project.getRealm(), new SelsavelEntityManager(emf))) {
            return kpiDao.findAssetKpiRange(project, asset, kpiId);
        }
    }

    public Optional<KpiRangeValue<Number>> getLatestRangeValue(String kpiId, AssetEntity asset, CustomerProject project) {
        final Optional<Double> optResult = getLatestResult(kpiId, asset, project);
        if(optResult.isEmpty()) {
            return Optional.empty();
        }
        final Optional<AssetKPIRange> optRanges = getKpiRanges(kpiId, asset, project);
        if(optRanges.isEmpty()) {
            return Optional.empty();
        }
        final Double numResult = optResult.get();
        // A range matches when vals[0] <= result < vals[1], and among overlapping matches the
        // highest severity wins. For example, result 5.0 with [0,10) at severity 1 and [5,8) at
        // severity 3 gives the severity 3 range, while result 10.0 matches neither.
        final Optional<KpiRange> optRange = optRanges.get().getKpiRanges().stream().filter(kpiRange -> {
            double[] vals = kpiRange.getRange().getVals();
            return numResult >= vals[0] && numResult < vals[1];
        }).max(Comparator.comparing(KpiRange::getSeverity));
        if(optRange.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new KpiRangeValue<>(numResult, optRange.get()));
    }

    private Optional<Double> getLatestResult(String kpiId, AssetEntity asset, CustomerProject project) {
        try(final CustomerProjectDAO projectDao = new CustomerProjectDAO(project.getRealm(), new SelsavelEntityManager(emf))) {
            final Optional<RecordingMetaDataEntity> optRecording = DAOs.with(CustomerProjectDAO.class, project.getRealm(),
                dao -> dao.getLatestAssetRecording(asset, project));
            if(optRecording.isEmpty()) {
                return Optional.empty();
            }
            // The KPI value is read from the latest recording only; an older recording is never
            // tried when this one lacks the attribute.
            return kpiResultService.getKpiResult(kpiId, optRecording.get(), project);
        }
    }
}
