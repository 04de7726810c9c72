/*
 * Contract for assembling report content: picks the standard and ad hoc templates, supplies the
 * mail configuration, lists a project's assets and builds a per-asset aggregate and severity. Two
 * static helpers turn doubles into report text.
 */
package de.selsavel.server.reports;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.reports.commonreport.utils.MailConfig;
import de.selsavel.server.types.PriorityClass;

import java.text.DecimalFormat;
import java.time.OffsetDateTime;
import java.util.List;

public interface ReportingService {

	public ReportTemplate getStandardTemplate();
	public ReportTemplate getAdHocTemplate();
	public MailConfig getConfig();
	public ReportAssetAggregate buildDTOfromAsset(EntityId<CustomerProject> project, EntityId<AssetEntity> asset,OffsetDateTime from, OffsetDateTime to);
	public PriorityClass calculateAssetSeverity(EntityId<CustomerProject> project, EntityId<AssetEntity> asset);
	public List<AssetEntity> getAssetList(EntityId<CustomerProject> project);
	
	/**
	 * Null gives "invalid"; otherwise two decimals, for example 3.14159 to "3.14" and 2.0 to
	 * "2.00". The default locale's symbols apply, so some locales print "3,14".
	 */
	public static String calcTextForDoubles(Double d) {
		if(d == null) { return "invalid";}
		DecimalFormat format = new DecimalFormat("0.00");
		return format.format(d);
	}
	
	/**
	 * Maps NaN and both infinities to null, which calcTextForDoubles then prints as "invalid";
	 * finite values are boxed unchanged.
	 */
	public static Double checkNaNandInfinityDoubles(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			return null;
		} else {
			return d;
		}
	}
}
