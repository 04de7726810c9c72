/*
 * Groups rows of AbstractAggregateKpiValueSet for one assignment and config set into calendar
 * buckets of a chosen unit, and returns each bucket's earliest start time and latest end time. It
 * builds a JPQL string step by step: optional end-time bounds, then a GROUP BY over EXTRACT fields
 * running from years down to the chosen unit, then ordering. It then binds only the parameters
 * whose clauses were added.
 */
package de.selsavel.server.data.mass.jpa.repositories.custom.impl;

import de.selsavel.server.data.mass.jpa.repositories.custom.AbstractAggregateValueRepositoryCustom;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

public class AbstractAggregateValueRepositoryCustomImpl implements AbstractAggregateValueRepositoryCustom {

    @PersistenceContext
    private EntityManager em;

    @Override
    public Vector<Object[]> streamAggregatedValuesInInterval(Long assignmentId,
                                                             Long configSetId,
                                                             Optional<OffsetDateTime> optStartDateTime,
                                                             Optional<OffsetDateTime> optEndDateTime,
                                                             ChronoUnit aggregationInterval,
                                                             int maxResults,
                                                             boolean ascendingOrder) {
        Objects.requireNonNull(assignmentId);
        Objects.requireNonNull(optStartDateTime);
        Objects.requireNonNull(optEndDateTime);
        Objects.requireNonNull(configSetId);

        // Ordered from finest to coarsest, so the index of the requested unit marks where grouping
        // starts. A null unit is not contained in the list and then fails with
        // NullPointerException on name().
        final List<ChronoUnit> supportedUnits = Arrays.asList(ChronoUnit.SECONDS, ChronoUnit.MINUTES,
                ChronoUnit.HOURS, ChronoUnit.DAYS, ChronoUnit.MONTHS, ChronoUnit.YEARS);
        if (!supportedUnits.contains(aggregationInterval))
            throw new UnsupportedOperationException("ChronoUnit " + aggregationInterval.name() + " " +
                    "is not supported!");
        // Example: HOURS gives [HOURS, DAYS, MONTHS, YEARS], reversed to [YEARS, MONTHS, DAYS,
        // HOURS]. Every coarser field stays in the key, so the same hour on different days lands
        // in different buckets.
        List<ChronoUnit> groupByUnits = supportedUnits.subList(supportedUnits.indexOf(aggregationInterval),
                supportedUnits.size());
        Collections.reverse(groupByUnits);

        // Dropping the last letter turns the enum name into the EXTRACT field, e.g. HOURS becomes
        // EXTRACT(HOUR FROM vals.endDateTime); buckets are keyed by end time.
        String extractStr = groupByUnits.stream().map(chronoUnit -> String.format("EXTRACT(%s " +
                "FROM vals.endDateTime)", chronoUnit.name().substring(0, chronoUnit.name().length()-1)))
                .collect(Collectors.joining(","));

        String qStr = "select min(vals.startDateTime), max(vals.endDateTime)";
        qStr += " FROM AbstractAggregateKpiValueSet vals WHERE vals.assignment.id=:assignmentId AND " +
                "vals.configSet.id=:configSetId";
        // Both bounds are inclusive and apply to endDateTime.
        qStr = optStartDateTime.isPresent() ? qStr + " AND vals.endDateTime >= :startDateTime" : qStr;
        qStr = optEndDateTime.isPresent() ? qStr + " AND vals.endDateTime <= :endDateTime" : qStr;
        qStr += String.format(" GROUP BY %s", extractStr);
        // Buckets are ordered by their earliest end time, so maxResults keeps the earliest or
        // latest buckets depending on ascendingOrder.
        qStr += " ORDER BY min(vals.endDateTime) ";
        qStr += (ascendingOrder ? "ASC" : "DESC");

        TypedQuery<Object[]> q = em.createQuery(qStr, Object[].class);
        q.setParameter("assignmentId", assignmentId);
        q.setParameter("configSetId", configSetId);
        // Parameters are bound only when present, matching the clauses appended above; JPA rejects
        // a parameter name that does not occur in the query.
        optStartDateTime.ifPresent(time -> q.setParameter("startDateTime", time));
        optEndDateTime.ifPresent(time -> q.setParameter("endDateTime", time));
        q.setMaxResults(maxResults);
        return (Vector<Object[]>) q.getResultList();
    }

}
