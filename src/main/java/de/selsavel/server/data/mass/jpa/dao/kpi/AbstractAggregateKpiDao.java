package de.selsavel.server.data.mass.jpa.dao.kpi;

import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.kpi.AbstractAggregateKpiValueSet;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.TypedQuery;

/**
 * Data Access Object for the {@link AbstractAggregateKpiValueSet} class.
 *
 */
@Deprecated(forRemoval = true)
public class AbstractAggregateKpiDao extends AbstractRealmDAO<AbstractAggregateKpiValueSet> {

	/**
	 * Constructor for the DAO class
	 * 
	 * @param realm      the realm the DTOs are stored in
	 * @param entityManager the entity manager
	 */
	public AbstractAggregateKpiDao(CustomerManager realm, SelsavelEntityManager entityManager) {
		super(realm, entityManager);
	}

	/**
	 * Constructor for DAO class only providing a realm
	 * 
	 * @param realm the realm the DTOs are stored in
	 */
	public AbstractAggregateKpiDao(CustomerManager realm) {
		super(realm);
	}

	/**
	 * This starts at the reference time and moves forward with no upper bound.
	 */
	public Stream<AbstractAggregateKpiValueSet> streamValuesAscendingFromDate(KpiToAssetAssignmentEntity assignment,
			ConfigurationSet configSet, OffsetDateTime referenceDateTime, int maxResults, boolean inclusiveStart) {

		return streamValuesAscendingFromDate(assignment, configSet, Optional.of(referenceDateTime), Optional.empty(),
				maxResults, inclusiveStart);
	}

	/**
	 * This starts at the reference time and moves backward with no lower bound.
	 */
	public Stream<AbstractAggregateKpiValueSet> streamValuesDescendingFromDate(KpiToAssetAssignmentEntity assignment,
			ConfigurationSet configSet, OffsetDateTime referenceDateTime, int maxResults, boolean inclusiveEnd) {

		return streamValuesDescendingFromDate(assignment, configSet, Optional.empty(), Optional.of(referenceDateTime),
				maxResults, inclusiveEnd);
	}

	public Stream<AbstractAggregateKpiValueSet> streamValuesAscendingFromDate(KpiToAssetAssignmentEntity assignment,
			ConfigurationSet configSet, Optional<OffsetDateTime> startDateTime, Optional<OffsetDateTime> endDateTime,
			int maxResults, boolean inclusiveStart) {

		return streamValuesInInterval(assignment, configSet, startDateTime, endDateTime, maxResults, inclusiveStart,
				true, true);
	}

	public Stream<AbstractAggregateKpiValueSet> streamValuesDescendingFromDate(KpiToAssetAssignmentEntity assignment,
			ConfigurationSet configSet, Optional<OffsetDateTime> startDateTime, Optional<OffsetDateTime> endDateTime,
			int maxResults, boolean inclusiveEnd) {

		return streamValuesInInterval(assignment, configSet, startDateTime, endDateTime, maxResults, true, inclusiveEnd,
				false);
	}

	private Optional<AbstractAggregateKpiValueSet> getSingleValue(KpiToAssetAssignmentEntity assignmentEntity,
			ConfigurationSet configurationSet, boolean isNewest) {

		Objects.requireNonNull(assignmentEntity);
		Objects.requireNonNull(configurationSet);

		// Only one row is fetched, so when several value sets share the same start time, which one
		// comes back is left to the database.
		final String q = "SELECT v FROM AbstractAggregateKpiValueSet v  WHERE v.assignment=:assignment AND v.configSet=:configSet"
				+ " ORDER BY v.startDateTime " + (isNewest ? "DESC" : "ASC");

		final TypedQuery<AbstractAggregateKpiValueSet> query = em.createQuery(q, AbstractAggregateKpiValueSet.class);
		query.setParameter("configSet", configurationSet);
		query.setParameter("assignment", assignmentEntity);
		query.setMaxResults(1);

		return query.getResultStream().findFirst();
	}

	/**
	 * Get the AbstractAggregateKpiValueSet of one assignment with the latest start
	 * date.
	 *
	 * @return an Optional wrapping the value set with the latest start date.
	 */
	public Optional<AbstractAggregateKpiValueSet> getNewestValue(KpiToAssetAssignmentEntity assignmentEntity,
			ConfigurationSet configurationSet) {
		return getSingleValue(assignmentEntity, configurationSet, true);
	}

	/**
	 * Get the AbstractAggregateKpiValueSet of one assignment with the earliest
	 * start date.
	 *
	 * @return an Optional wrapping the value set with the earliest start date.
	 */
	public Optional<AbstractAggregateKpiValueSet> getOldestValue(KpiToAssetAssignmentEntity assignmentEntity,
			ConfigurationSet configurationSet) {
		return getSingleValue(assignmentEntity, configurationSet, false);
	}

	/**
	 * Get the most current AbstractAggregateKpiValueSet for all KPIs of the given
	 * asset.
	 *
	 * @param asset             The Asset to search for.
	 * @param configSet         the ConfigurationSet to be examined
	 * @param referenceDateTime The upper time limit for a KPI to be considered
	 * @return A Collection of all found AbstractAggregateKpiValueSets.
	 */
	public Collection<AbstractAggregateKpiValueSet> getLatestValues(AssetEntity asset, ConfigurationSet configSet,
			OffsetDateTime referenceDateTime) {

		Objects.requireNonNull(asset);
		Objects.requireNonNull(configSet);
		Objects.requireNonNull(referenceDateTime);

		/*
		 * If entries that lie in the future shall be considered, the AND endDateTime
		 * <= :dateTime statement can be removed from qStr1 and the current server time
		 * shall be used instead of the variable referenceDateTime.
		 */
		String qStr1 = "SELECT MAX(v.endDateTime), v.assignment.kpi FROM AbstractAggregateKpiValueSet v  WHERE "
				+ "         v.assignment.asset=:asset" + "         AND v.configSet=:configSet"
				+ "         AND v.endDateTime <= :dateTime"
				+ " GROUP BY v.assignment.kpi ORDER BY v.assignment.kpi.key";
		final TypedQuery<Object[]> q1 = em.createQuery(qStr1, Object[].class);
		q1.setParameter("asset", asset);
		q1.setParameter("dateTime", referenceDateTime);
		q1.setParameter("configSet", configSet);

		final List<Object[]> maxes = q1.getResultList();

		final List<AbstractAggregateKpiValueSet> result = new ArrayList<>();
		// This runs one extra query per KPI. The rows come back in the same KPI-key order as the
		// first query.
		for (Object[] kpiRow : maxes) {

			String qStr = "SELECT vals FROM AbstractAggregateKpiValueSet vals  WHERE "
					+ " vals.assignment.asset=:asset AND vals.configSet=:configSet AND vals.endDateTime = :dtMax AND vals.assignment.kpi=:kpi";

			final TypedQuery<AbstractAggregateKpiValueSet> q = em.createQuery(qStr, AbstractAggregateKpiValueSet.class);
			q.setParameter("asset", asset);
			q.setParameter("dtMax", kpiRow[0]);
			q.setParameter("configSet", configSet);
			q.setParameter("kpi", kpiRow[1]);

			// If several value sets share the same maximum end time, only one of them is kept, and
			// which one is arbitrary.
			q.getResultStream().findAny().ifPresent(result::add);
		}

		return result;
	}

	/**
	 * Get a stream of all AbstractAggregateKpiValueSets, fulfilling all provided
	 * requirements.
	 *
	 * @param assignment           the KpiToAssetAssignmentEntity the stream shall
	 *                             be generated for
	 * @param configSet            the ConfigurationSet to be examined
	 * @param optStartDateTime     Optional time representing the lower time limit
	 *                             of the requested block
	 * @param optEndDateTime       Optional time representing the upper time limit
	 *                             of the requested block
	 * @param maxResults           limit of the results' size
	 * @param inclusiveStart       flag whether the optStartDateTime shall be
	 *                             inclusive
	 * @param inclusiveEnd         flag whether the optEndDateTime shall be
	 *                             inclusive
	 * @param isAscending          flag whether the results shall be ordered
	 *                             ascending or descending
	 * @return all AbstractAggregateKpiValueSets within the given interval
	 */
	public Stream<AbstractAggregateKpiValueSet> streamValuesInInterval(KpiToAssetAssignmentEntity assignment,
			ConfigurationSet configSet, Optional<OffsetDateTime> optStartDateTime,
			Optional<OffsetDateTime> optEndDateTime, int maxResults, boolean inclusiveStart, boolean inclusiveEnd,
			boolean isAscending) {
		Objects.requireNonNull(assignment);
		Objects.requireNonNull(optStartDateTime);
		Objects.requireNonNull(optEndDateTime);
		Objects.requireNonNull(configSet);

		String qStr = "SELECT vals FROM AbstractAggregateKpiValueSet vals WHERE vals.assignment=:assignment AND vals.configSet=:configSet";

		if (optStartDateTime.isPresent()) {

			String comp = ">";
			if (inclusiveStart) {
				comp = ">=";
			}
			// The start bound is applied to startDateTime and the end bound to endDateTime, so
			// every returned value set lies entirely inside the interval.
			qStr += String.format(" AND vals.startDateTime %s :startDateTime", comp);
		}

		if (optEndDateTime.isPresent()) {

			String comp = "<";
			if (inclusiveEnd) {
				comp = "<=";
			}
			qStr += String.format(" AND vals.endDateTime %s :endDateTime", comp);
		}
		final String order = isAscending ? "ASC" : "DESC";
		qStr += " ORDER BY vals.startDateTime " + order;

		final TypedQuery<AbstractAggregateKpiValueSet> q = em.createQuery(qStr, AbstractAggregateKpiValueSet.class);

		q.setParameter("assignment", assignment);
		q.setParameter("configSet", configSet);
		optStartDateTime.ifPresent(time -> q.setParameter("startDateTime", time));
		optEndDateTime.ifPresent(time -> q.setParameter("endDateTime", time));
		// The limit is applied after sorting by start time, so in descending mode this returns the
		// newest entries closest to the end bound.
		q.setMaxResults(maxResults);

		return q.getResultStream();
	}

	/**
	 * Get a stream of AbstractAggregateKpiValueSets aggregated per interval,
	 * fulfilling all provided requirements.
	 *
	 * @param assignmentEntity     the KpiToAssetAssignmentEntity the stream shall
	 *                             be generated for
	 * @param configSet            the ConfigurationSet to be examined
	 * @param optStartDateTime     Optional time representing the lower time limit
	 *                             of the requested block
	 * @param optEndDateTime       Optional time representing the upper time limit
	 *                             of the requested block
	 * @param aggregationInterval  the ChronoUnit of the interval by which the
	 *                             value sets shall be aggregated
	 * @param maxResults           limit of results in the stream
	 * @param isAscending          flag whether the results shall be ordered
	 *                             ascending or descending
	 * @return a stream of the aggregated value sets, with empty value sets filling
	 *         gaps between them
	 */
	public Stream<? extends AbstractAggregateKpiValueSet> streamAggregatedValuesInIntervals(
			KpiToAssetAssignmentEntity assignmentEntity, ConfigurationSet configSet,
			Optional<OffsetDateTime> optStartDateTime, Optional<OffsetDateTime> optEndDateTime,
			ChronoUnit aggregationInterval, int maxResults, boolean isAscending) {

		Objects.requireNonNull(assignmentEntity);
		Objects.requireNonNull(optStartDateTime);
		Objects.requireNonNull(optEndDateTime);
		Objects.requireNonNull(configSet);

		final List<ChronoUnit> supportedUnits = Arrays.asList(ChronoUnit.SECONDS, ChronoUnit.MINUTES, ChronoUnit.HOURS,
				ChronoUnit.DAYS, ChronoUnit.MONTHS, ChronoUnit.YEARS);

		if (!supportedUnits.contains(aggregationInterval))
			throw new UnsupportedOperationException("ChronoUnit " + aggregationInterval.name() + " is not supported!");

		// The sublist holds the requested unit and every coarser one, for example HOURS gives
		// HOURS, DAYS, MONTHS, YEARS. Since Arrays.asList returns a fixed-size list that still
		// allows writes, the reverse below works in place without throwing.
		final List<ChronoUnit> groupByUnits = supportedUnits.subList(supportedUnits.indexOf(aggregationInterval),
				supportedUnits.size());

		// Reversing puts the coarsest unit first, so with HOURS the grouping runs YEAR, MONTH,
		// DAY, HOUR.
		Collections.reverse(groupByUnits);

		// group by the aggregation unit and all coarser units, e.g. EXTRACT(YEAR ...), EXTRACT(MONTH ...)
		final String extractStr = groupByUnits.stream()
				.map(chronoUnit -> String.format("EXTRACT(%s FROM vals.endDateTime)",
						chronoUnit.name().substring(0, chronoUnit.name().length() - 1)))
				.collect(Collectors.joining(","));

		// Rows are selected by end time in both bounds below, so a value set that starts before
		// the start bound is still included as long as it ends inside the range.
		String qStr = "SELECT min(vals.startDateTime), max(vals.endDateTime)";
		qStr += " FROM AbstractAggregateKpiValueSet vals WHERE vals.assignment=:assignment AND vals.configSet=:configSet";

		if (optStartDateTime.isPresent()) {
			qStr += " AND vals.endDateTime >= :startDateTime";
		}

		if (optEndDateTime.isPresent()) {
			qStr += " AND vals.endDateTime <= :endDateTime";
		}

		qStr += String.format(" GROUP BY %s", extractStr);
		// Results are sorted by the earliest end time in each group, while the grouping itself
		// uses the extracted calendar fields.
		qStr += " ORDER BY min(vals.endDateTime) ";
		qStr += isAscending ? "ASC" : "DESC";

		final TypedQuery<Object[]> q = em.createQuery(qStr, Object[].class);

		q.setParameter("assignment", assignmentEntity);
		q.setParameter("configSet", configSet);
		optStartDateTime.ifPresent(time -> q.setParameter("startDateTime", time));
		optEndDateTime.ifPresent(time -> q.setParameter("endDateTime", time));
		// maxResults limits the number of groups, and it is applied before filler rows are added.
		// That means the returned stream can hold more elements than maxResults.
		q.setMaxResults(maxResults);

		// The cast assumes the provider hands back its result list as a Vector. Any other list
		// type will throw a ClassCastException here.
		final Vector<Object[]> rawResults = (Vector<Object[]>) q.getResultList();

		final ArrayList<AbstractAggregateKpiValueSet> results = new ArrayList<AbstractAggregateKpiValueSet>();

		if (rawResults != null && !rawResults.isEmpty()) {

			results.add(createAggregateKpiValueSetFromDBtuple(rawResults.firstElement(), assignmentEntity, configSet));

			for (int i = 1; i < rawResults.size(); i++) {

				// Element 0 of each row is the minimum start time of its group and element 1 is
				// the maximum end time.
				final OffsetDateTime currentRawResultStartTime = ((OffsetDateTime) rawResults.get(isAscending ? i : i - 1)[0]);
				final OffsetDateTime predecessorRawResultEndTime = ((OffsetDateTime) rawResults.get(isAscending ? i - 1 : i)[1]);

				// The gap is measured from the end of the chronologically earlier group to the
				// start of the later one, so it is positive in both ascending and descending order.
				final Duration distance = Duration.between(predecessorRawResultEndTime, currentRawResultStartTime);

				// A filler row is inserted only when the gap is longer than one aggregation unit.
				// MONTHS and YEARS use their estimated ChronoUnit durations here.
				if (distance.compareTo(aggregationInterval.getDuration()) > 0) {

					// The filler keeps a quarter of the gap clear on each side. For example, with
					// a 4 hour gap starting at 10:00, the filler runs from 11:00 to 13:00.
					final Duration shiftDistance = distance.dividedBy(4);

					results.add(createAggregateKpiValueSetFromDBtuple(
							new Object[] { predecessorRawResultEndTime.plus(shiftDistance),
									currentRawResultStartTime.minus(shiftDistance) },
							assignmentEntity, configSet));
				}

				results.add(createAggregateKpiValueSetFromDBtuple(rawResults.get(i), assignmentEntity, configSet));
			}
		}

		return results.stream();
	}

	/**
	 * Get an aggregated KpiValueSet, fulfilling all provided requirements.
	 *
	 * @param assignmentEntity the KpiToAssetAssignmentEntity the value set shall be
	 *                         generated for
	 * @param configSet        the ConfigurationSet to be examined
	 * @param optStartDateTime Optional time representing the lower time limit of
	 *                         the requested interval
	 * @param optEndDateTime   Optional time representing the upper time limit of
	 *                         the requested block
	 * @return an Optional wrapping the aggregated value set, empty if no values
	 *         were found
	 */
	public Optional<AbstractAggregateKpiValueSet> getAggregatedValueForInterval(
			KpiToAssetAssignmentEntity assignmentEntity, ConfigurationSet configSet,
			Optional<OffsetDateTime> optStartDateTime, Optional<OffsetDateTime> optEndDateTime) {

		Objects.requireNonNull(assignmentEntity);
		Objects.requireNonNull(optStartDateTime);
		Objects.requireNonNull(optEndDateTime);
		Objects.requireNonNull(configSet);

		String qStr = "SELECT min(vals.startDateTime), max(vals.endDateTime)";
		qStr += " FROM AbstractAggregateKpiValueSet vals WHERE vals.assignment=:assignment AND vals.configSet=:configSet";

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

		// An aggregate query without GROUP BY always returns exactly one row. When nothing
		// matches, the row holds nulls, and that case is detected below.
		final Object[] tuple = q.getSingleResult();

		if (tuple[0] == null) {
			return Optional.empty();
		}

		return Optional.of(createAggregateKpiValueSetFromDBtuple(tuple, assignmentEntity, configSet));
	}

	/**
	 * Get number of KpiValueSets, fulfilling all provided requirements.
	 *
	 * @param assignmentEntity the KpiToAssetAssignmentEntity the count shall be
	 *                         determined for
	 * @param configSet        the ConfigurationSet to be examined
	 * @param optStartDateTime Optional time representing the lower time limit of
	 *                         the requested interval
	 * @param optEndDateTime   Optional time representing the upper time limit of
	 *                         the requested block
	 * @return the number of fitting value sets in the DB
	 */
	public long getCountInInterval(KpiToAssetAssignmentEntity assignmentEntity, ConfigurationSet configSet,
			Optional<OffsetDateTime> optStartDateTime, Optional<OffsetDateTime> optEndDateTime) {

		Objects.requireNonNull(assignmentEntity);
		Objects.requireNonNull(optStartDateTime);
		Objects.requireNonNull(optEndDateTime);
		Objects.requireNonNull(configSet);

		// Unlike the interval stream and the aggregate methods, this count requires the start time
		// itself to fall on or after the lower bound.
		String qStr = "SELECT count(vals) FROM AbstractAggregateKpiValueSet vals WHERE vals.assignment=:assignment AND vals.configSet=:configSet";

		if (optStartDateTime.isPresent()) {
			qStr += " AND vals.startDateTime >= :startDateTime";
		}

		if (optEndDateTime.isPresent()) {
			qStr += " AND vals.endDateTime <= :endDateTime";
		}

		final TypedQuery<Long> q = em.createQuery(qStr, Long.class);

		q.setParameter("assignment", assignmentEntity);
		q.setParameter("configSet", configSet);
		optStartDateTime.ifPresent(time -> q.setParameter("startDateTime", time));
		optEndDateTime.ifPresent(time -> q.setParameter("endDateTime", time));

		return q.getSingleResult();
	}

	/**
	 * The tuple must hold the start time at element 0 and the end time at element 1, matching the
	 * select order of the aggregate queries.
	 */
	protected AbstractAggregateKpiValueSet createAggregateKpiValueSetFromDBtuple(Object[] tuple,
			KpiToAssetAssignmentEntity assignmentEntity, ConfigurationSet configSet) {

		return new AbstractAggregateKpiValueSet(assignmentEntity, configSet, (OffsetDateTime) tuple[0],
				(OffsetDateTime) tuple[1]);
	}

}
