/*
 * Computes aggregated IDS KPI value sets for one assignment and configuration set, so the base
 * DAO's time-range queries also return minimum, maximum, mean, warning and error figures. Both
 * query methods build JPQL with a fixed nine-column select list. Each result row is passed to
 * createAggregateKpiValueSetFromDBtuple, which reads the columns by position. The interval stream
 * groups rows per calendar unit and inserts empty filler sets where groups lie further apart than
 * one unit.
 */
package de.selsavel.server.data.mass.jpa.dao.kpi;

import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.kpi.AbstractAggregateKpiValueSet;
import de.selsavel.server.data.mass.jpa.entities.kpi.IDSAggregateKpiValueSet;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.TypedQuery;

/**
 * Data Access Object for the {@link IDSAggregateKpiValueSet} class.
 *
 */
@Deprecated(forRemoval = true)
public class IDSAggregateKpiDAO extends AbstractAggregateKpiDao {

	/**
	 * Constructor for the DAO class
	 * 
	 * @param realm      the realm the DTOs are stored in
	 * @param entityManager the entity manager
	 */
	public IDSAggregateKpiDAO(CustomerManager realm, SelsavelEntityManager entityManager) {
		super(realm, entityManager);
	}

	/**
	 * Constructor for DAO class only providing a realm
	 * 
	 * @param realm the realm the DTOs are stored in
	 */
	public IDSAggregateKpiDAO(CustomerManager realm) {
		super(realm);
	}

	@Override
	public Stream<? extends AbstractAggregateKpiValueSet> streamAggregatedValuesInIntervals(
			KpiToAssetAssignmentEntity assignmentEntity, ConfigurationSet configSet,
			Optional<OffsetDateTime> optStartDateTime, Optional<OffsetDateTime> optEndDateTime,
			ChronoUnit aggregationInterval, int limit, boolean isAscending) {

		Objects.requireNonNull(assignmentEntity);
		Objects.requireNonNull(optStartDateTime);
		Objects.requireNonNull(optEndDateTime);
		Objects.requireNonNull(configSet);

		final List<ChronoUnit> supportedUnits = Arrays.asList(ChronoUnit.SECONDS, ChronoUnit.MINUTES, ChronoUnit.HOURS,
				ChronoUnit.DAYS, ChronoUnit.MONTHS, ChronoUnit.YEARS);

		if (!supportedUnits.contains(aggregationInterval))
			throw new UnsupportedOperationException("ChronoUnit " + aggregationInterval.name() + " is not supported!");

		// Groups by the chosen unit and every coarser one. For HOURS, the sublist HOURS, DAYS,
		// MONTHS, YEARS is reversed and each name loses its trailing S, giving EXTRACT(YEAR ...),
		// EXTRACT(MONTH ...), EXTRACT(DAY ...), EXTRACT(HOUR ...).
		final List<ChronoUnit> groupByUnits = supportedUnits.subList(supportedUnits.indexOf(aggregationInterval),
				supportedUnits.size());

		Collections.reverse(groupByUnits);
		final String extractStr = groupByUnits.stream()
				.map(chronoUnit -> String.format("EXTRACT(%s FROM vals.endDateTime)",
						chronoUnit.name().substring(0, chronoUnit.name().length() - 1)))
				.collect(Collectors.joining(","));
		final String selectStr = "min(vals.startDateTime), max(vals.endDateTime)";

		// Column order is fixed: 0 min, 1 max, 2 mean, 3 and 4 the warning and error counters, 5
		// and 6 the warning and error durations, 7 earliest start, 8 latest end. The gap loop and
		// createAggregateKpiValueSetFromDBtuple both index into this layout.
		String qStr = "SELECT min(vals.minValue), max(vals.maxValue), avg(vals.meanValue), sum(vals.counterWarn), sum(vals.counterError), sum(vals.durationWarn), sum(vals.durationError), "
				+ selectStr;
		qStr += " FROM IDSAggregateKpiValueSet vals WHERE vals.assignment=:assignment AND vals.configSet=:configSet";

		// Both bounds test endDateTime, so a set whose start precedes optStartDateTime is still
		// included as long as it ends inside the range.
		if (optStartDateTime.isPresent()) {
			qStr += " AND vals.endDateTime >= :startDateTime";
		}

		if (optEndDateTime.isPresent()) {
			qStr += " AND vals.endDateTime <= :endDateTime";
		}

		qStr += String.format(" GROUP BY %s", extractStr);
		qStr += " ORDER BY min(vals.endDateTime) ";
		qStr += isAscending ? "ASC" : "DESC";

		final TypedQuery<Object[]> q = em.createQuery(qStr, Object[].class);

		q.setParameter("assignment", assignmentEntity);
		q.setParameter("configSet", configSet);
		optStartDateTime.ifPresent(time -> q.setParameter("startDateTime", time));
		optEndDateTime.ifPresent(time -> q.setParameter("endDateTime", time));
		// The limit caps the number of grouped rows only; filler sets added below come on top, so
		// the stream can hold more than limit elements.
		q.setMaxResults(limit);

		final Vector<Object[]> rawResults = (Vector<Object[]>) q.getResultList();

		final ArrayList<IDSAggregateKpiValueSet> results = new ArrayList<IDSAggregateKpiValueSet>();

		if (rawResults != null && !rawResults.isEmpty()) {

			results.add(createAggregateKpiValueSetFromDBtuple(rawResults.firstElement(), assignmentEntity, configSet));

			for (int i = 1; i < rawResults.size(); i++) {

				// In descending order the indices swap, so the gap is always measured from the end
				// of the chronologically earlier group to the start of the later one and stays
				// positive.
				final OffsetDateTime currentRawResultStartTime = ((OffsetDateTime) rawResults.get(isAscending ? i : i - 1)[7]);
				final OffsetDateTime predecessorRawResultEndTime = ((OffsetDateTime) rawResults.get(isAscending ? i - 1 : i)[8]);

				final Duration distance = Duration.between(predecessorRawResultEndTime, currentRawResultStartTime);

				// ChronoUnit.getDuration returns an estimated length for MONTHS and YEARS, so the
				// gap threshold for those units is approximate.
				if (distance.compareTo(aggregationInterval.getDuration()) > 0) {

					// The filler covers the middle half of the gap. With one group ending at
					// 10:00, the next starting at 14:00 and HOURS, the 4h gap exceeds 1h, the
					// shift is 1h and the filler runs from 11:00 to 13:00.
					final Duration shiftDistance = distance.dividedBy(4);

					// The filler tuple follows the same nine-column layout, with NaN for min, max
					// and mean and zero counters and durations, so the factory reads it like a
					// query row.
					results.add(createAggregateKpiValueSetFromDBtuple(
							new Object[] { Double.NaN, Double.NaN, Double.NaN, 0, 0, 0, 0,
									predecessorRawResultEndTime.plus(shiftDistance),
									currentRawResultStartTime.minus(shiftDistance) },
							assignmentEntity, configSet));
				}

				results.add(createAggregateKpiValueSetFromDBtuple(rawResults.get(i), assignmentEntity, configSet));
			}
		}

		return results.stream();

	}

	@Override
	public Optional<AbstractAggregateKpiValueSet> getAggregatedValueForInterval(
			KpiToAssetAssignmentEntity assignmentEntity, ConfigurationSet configSet,
			Optional<OffsetDateTime> optStartDateTime, Optional<OffsetDateTime> optEndDateTime) {

		Objects.requireNonNull(assignmentEntity);
		Objects.requireNonNull(optStartDateTime);
		Objects.requireNonNull(optEndDateTime);
		Objects.requireNonNull(configSet);

		String qStr = "SELECT min(vals.minValue), max(vals.maxValue), avg(vals.meanValue), sum(vals.counterWarn), sum(vals.counterError), sum(vals.durationWarn), sum(vals.durationError), min(vals.startDateTime), max(vals.endDateTime)";
		qStr += " FROM IDSAggregateKpiValueSet vals WHERE vals.assignment=:assignment AND vals.configSet=:configSet";

		if (optStartDateTime.isPresent()) {
			qStr += " AND vals.endDateTime >= :startDateTime";
		}

		if (optEndDateTime.isPresent()) {
			qStr += " AND vals.endDateTime <= :endDateTime";
		}

		final TypedQuery<Object[]> q = em.createQuery(qStr, Object[].class);

		q.setParameter("assignment", assignmentEntity);
		q.setParameter("configSet", configSet);
		optStartDateTime.ifPresent(time -> q.setParameter("startDateTime", time));
		optEndDateTime.ifPresent(time -> q.setParameter("endDateTime", time));

		final Object[] tuple = q.getSingleResult();

		// With no matching rows, the aggregate query still returns one row of nulls, so a null
		// minimum is taken as no data.
		if (tuple[0] == null) {
			return Optional.empty();
		}

		return Optional.of(createAggregateKpiValueSetFromDBtuple(tuple, assignmentEntity, configSet));
	}

	@Override
	protected IDSAggregateKpiValueSet createAggregateKpiValueSetFromDBtuple(Object[] tuple,
			KpiToAssetAssignmentEntity assignmentEntity, ConfigurationSet configSet) {

		final IDSAggregateKpiValueSet valueSet = new IDSAggregateKpiValueSet(assignmentEntity, configSet,
				((OffsetDateTime) tuple[7]), (OffsetDateTime) tuple[8]);

		// The query sums the counters, and Math.toIntExact narrows those sums to int; it throws
		// ArithmeticException if a sum exceeds the int range.
		valueSet.setValues(((Number) tuple[0]).doubleValue(), ((Number) tuple[1]).doubleValue(),
				((Number) tuple[2]).doubleValue(), Math.toIntExact(((Number) tuple[3]).longValue()),
				Math.toIntExact(((Number) tuple[4]).longValue()), ((Number) tuple[5]).longValue(),
				((Number) tuple[6]).longValue());

		return valueSet;
	}

}
