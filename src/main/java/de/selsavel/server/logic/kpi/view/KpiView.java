package de.selsavel.server.logic.kpi.view;

import de.selsavel.server.data.mass.jpa.entities.kpi.KpiEntity;

import java.time.OffsetDateTime;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * The Interface KpiView.
 */
public interface KpiView {
	
	/**
	 * Stream latest kpi values.
	 *
	 * @return the stream
	 */
	public Stream<KpiViewResult> streamLatestKpiValues();
	
	/**
	 * Gets the kpi value trend descending for one kpi.
	 *
	 * @param kpi the kpi
	 * @param fromTime the optional from time
	 * @param toTime the optional to time
	 * @param maxResult the max result
	 * @return the stream
	 */
	public Stream<KpiViewResult> getKpiValueTrendDescending(String kpi, Optional<OffsetDateTime> fromTime, Optional<OffsetDateTime> toTime, int maxResult);
	
	/**
	 * Gets the kpi value trend descending for one kpi.
	 *
	 * @param kpi the kpi
	 * @param fromTime the from time
	 * @param maxResult the max result
	 * @return the stream
	 */
	Stream<KpiViewResult> getKpiValueTrendDescending(String kpi, OffsetDateTime fromTime, int maxResult);
		
	/**
	 * Gets the kpi value trend ascending for one kpi.
	 *
	 * @param kpi the kpi
	 * @param fromTimestamp the optional from time stamp
	 * @param toTimestamp the optional to time stamp
	 * @param maxResult the max result
	 * @return the stream
	 */
	public Stream<KpiViewResult> getKpiValueTrendAscending(KpiEntity kpi, Optional<OffsetDateTime> fromTimestamp, Optional<OffsetDateTime> toTimestamp, int maxResult);
	
	/**
	 * Gets the kpi value trend ascending for one kpi.
	 *
	 * @param kpi the kpi
	 * @param time the time stamp
	 * @param maxResult the max result
	 * @return the stream
	 */
	public Stream<KpiViewResult> getKpiValueTrendAscending(KpiEntity kpi, OffsetDateTime time, int maxResult);
}
