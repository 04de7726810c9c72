/*
 * Reads aggregated Metra KPI values for one assignment and configuration set, either as a single
 * aggregate over a time range or as a series of calendar buckets. Both queries select rows by end
 * time and take the column maxima, the earliest start and the latest end of those rows. Each
 * result row goes to createAggregateKpiValueSetFromDBtuple, which fixes the positional layout of
 * that row. The bucketed series also inserts NaN-valued heartbeat entries where consecutive
 * buckets are further apart than one aggregation interval.
 */
package de.selsavel.server.data.mass.jpa.dao.kpi;

import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.kpi.AbstractAggregateKpiValueSet;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.MetraAggregateKpiValueSet;
import de.selsavel.type.MetraMessageType;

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

public class MetraAggregateKpiDAO extends AbstractAggregateKpiDao {

	public MetraAggregateKpiDAO(CustomerManager realm, SelsavelEntityManager em) {
		super(realm, em);
	}

	public MetraAggregateKpiDAO(CustomerManager realm) {
		super(realm);
	}

	@Override
	public Stream<? extends AbstractAggregateKpiValueSet> streamAggregatedValuesInIntervals(
			KpiToAssetAssignmentEntity assignmentEntity, ConfigurationSet configSet,
			Optional<OffsetDateTime> optStartDateTime, Optional<OffsetDateTime> optEndDateTime,
			ChronoUnit aggregationInterval, int maxResults, boolean isAscending) {
		Objects.requireNonNull(assignmentEntity);
		Objects.requireNonNull(optStartDateTime);
		Objects.requireNonNull(optEndDateTime);
		Objects.requireNonNull(configSet);

		// The units are ordered from finest to coarsest, and the slice from the requested unit
		// upward defines the grouping keys.
		List<ChronoUnit> supportedUnits = Arrays.asList(ChronoUnit.SECONDS, ChronoUnit.MINUTES, ChronoUnit.HOURS,
				ChronoUnit.DAYS, ChronoUnit.MONTHS, ChronoUnit.YEARS);
		if (!supportedUnits.contains(aggregationInterval)) {
			throw new UnsupportedOperationException("ChronoUnit " + aggregationInterval.name() + " is not supported!");
		}

		// For HOURS the slice is HOURS, DAYS, MONTHS, YEARS. Reversed and with the plural S
		// dropped, it becomes EXTRACT(YEAR ...), EXTRACT(MONTH ...), EXTRACT(DAY ...),
		// EXTRACT(HOUR ...), so all rows whose end time falls in the same calendar hour form one
		// bucket.
		List<ChronoUnit> groupByUnits = supportedUnits.subList(supportedUnits.indexOf(aggregationInterval),
				supportedUnits.size());
		Collections.reverse(groupByUnits);
		String extractStr = groupByUnits.stream().map(
				chronoUnit -> String.format("EXTRACT(%s FROM values.endDateTime)", chronoUnit.name().substring(0, chronoUnit.name().length() - 1)))
				.collect(Collectors.joining(","));

		// The tuple layout is fixed here: positions 0 to 5 hold the numeric maxima, 6 the message
		// type, 7 the earliest start and 8 the latest end. The gap logic and
		// createAggregateKpiValueSetFromDBtuple both read these indices.
		String qStr = "SELECT " + "max(values.xValue), max(values.yValue), max(values.zValue), max(values.vectorValue), max(values.mainFrequency), "
				+ "max(values.batteryValue), max(values.messageType), min(values.startDateTime), max(values.endDateTime)";
		qStr += " FROM MetraAggregateKpiValueSet values "
				+ "WHERE values.assignment=:assignment AND values.configSet=:configSet";

		// Both bounds filter on end time, so a row whose start lies before the start bound still
		// counts when it ends inside the range.
		if (optStartDateTime.isPresent()) {
			qStr += " AND values.endDateTime >= :startDateTime";
		}
		if (optEndDateTime.isPresent()) {
			qStr += " AND values.endDateTime <= :endDateTime";
		}

		qStr += String.format(" GROUP BY %s", extractStr);
		qStr += " ORDER BY min(values.endDateTime) ";
		qStr += isAscending ? "ASC" : "DESC";

		TypedQuery<Object[]> q = em.createQuery(qStr, Object[].class);

		q.setParameter("assignment", assignmentEntity);
		q.setParameter("configSet", configSet);
		optStartDateTime.ifPresent(time -> q.setParameter("startDateTime", time));
		optEndDateTime.ifPresent(time -> q.setParameter("endDateTime", time));
		// The limit counts buckets, not raw rows, and it applies before gap filling, so the
		// returned stream may hold more entries than maxResults.
		q.setMaxResults(maxResults);

		Vector<Object[]> rawResults = (Vector<Object[]>) q.getResultList();
		ArrayList<MetraAggregateKpiValueSet> results = new ArrayList<>();
		
		if((rawResults != null) && (!rawResults.isEmpty())) {
			results.add(this.createAggregateKpiValueSetFromDBtuple(rawResults.firstElement(), assignmentEntity, configSet));
			
			for(int i = 1; i < rawResults.size(); i++) {
				// Gaps are measured from the end of the chronologically earlier bucket to the start
				// of the later one, so they are positive in both orders.
				OffsetDateTime currentRawResultStartTime = (OffsetDateTime)rawResults.get(isAscending ? i : i-1)[7];
				OffsetDateTime predecessorRawResultEndTime = (OffsetDateTime)rawResults.get(isAscending ? i-1 : i)[8];
				
				Duration distance = Duration.between(predecessorRawResultEndTime, currentRawResultStartTime);
				// For HOURS the threshold is one hour, while for MONTHS and YEARS getDuration is
				// an estimated length, so the check compares against that estimate. For example, a
				// bucket ending at 10:00 followed by one starting at 14:00 gives a 4 hour gap, a
				// shift of 1 hour and a heartbeat from 11:00 to 13:00.
				if(distance.compareTo(aggregationInterval.getDuration()) > 0) {
					// fill the gap with one heartbeat aggregate covering the middle half of the distance
					
					Duration shiftDistance = distance.dividedBy(4);
					
					// The heartbeat is added before bucket i, which keeps it between its
					// neighbours in both ascending and descending order.
					results.add(this.createAggregateKpiValueSetFromDBtuple(
							new Object[]{Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, MetraMessageType.HEARTBEAT, 
									predecessorRawResultEndTime.plus(shiftDistance), 
									currentRawResultStartTime.minus(shiftDistance)},
							assignmentEntity, configSet));
				}
				results.add(this.createAggregateKpiValueSetFromDBtuple(rawResults.get(i), assignmentEntity, configSet));
			}
		}
		return results.stream();
	}

	@Override
	public Optional<AbstractAggregateKpiValueSet> getAggregatedValueForInterval(KpiToAssetAssignmentEntity assignmentEntity,
			ConfigurationSet configSet, Optional<OffsetDateTime> optStartDateTime,
			Optional<OffsetDateTime> optEndDateTime) {
		Objects.requireNonNull(assignmentEntity);
		Objects.requireNonNull(optStartDateTime);
		Objects.requireNonNull(optEndDateTime);
		Objects.requireNonNull(configSet);

		String qStr = "SELECT " + "max(values.xValue), max(values.yValue), max(values.zValue), max(values.vectorValue), max(values.mainFrequency), "
				+ "max(values.batteryValue), max(values.messageType), min(values.startDateTime), max(values.endDateTime)";
		qStr += " FROM MetraAggregateKpiValueSet values WHERE values.assignment=:assignment AND values.configSet=:configSet";

		if (optStartDateTime.isPresent()) {
			qStr += " AND values.endDateTime >= :startDateTime";
		}
		if (optEndDateTime.isPresent()) {
			qStr += " AND values.endDateTime <= :endDateTime";
		}

		TypedQuery<Object[]> q = em.createQuery(qStr, Object[].class);

		q.setParameter("assignment", assignmentEntity);
		q.setParameter("configSet", configSet);
		optStartDateTime.ifPresent(time -> q.setParameter("startDateTime", time));
		optEndDateTime.ifPresent(time -> q.setParameter("endDateTime", time));

		// An aggregate query without GROUP BY yields one row even when nothing matches, with null
		// aggregates, and the next check turns that row into an empty result.
		Object[] tuple = q.getSingleResult();

		if (tuple[0] == null) {
			return Optional.empty();
		} else {
			return Optional.of(this.createAggregateKpiValueSetFromDBtuple(tuple, assignmentEntity, configSet));
		}
	}

	@Override
	protected MetraAggregateKpiValueSet createAggregateKpiValueSetFromDBtuple(Object[] tuple,
			KpiToAssetAssignmentEntity assignmentEntity, ConfigurationSet configSet) {
		// Numeric cells go through Number because the provider may return any numeric type for
		// max. Heartbeat rows pass Double.NaN, which doubleValue leaves unchanged.
		MetraAggregateKpiValueSet metraAggregateKpiValueSet = new MetraAggregateKpiValueSet(assignmentEntity,
				configSet, (OffsetDateTime) tuple[7], (OffsetDateTime) tuple[8], (MetraMessageType) tuple[6]);

		metraAggregateKpiValueSet.setValues( ((Number) tuple[0]).doubleValue(), ((Number) tuple[1]).doubleValue(),
				((Number) tuple[2]).doubleValue(), ((Number) tuple[3]).doubleValue(), 
				((Number) tuple[4]).doubleValue(), ((Number) tuple[5]).doubleValue());
		return metraAggregateKpiValueSet;
	}

}
