/*
 * Report helpers that resolve a readable location path for an asset, map a KPI value to a priority
 * class and turn that class into a translation key. The asset and tree services are taken from the
 * Spring context in the constructor. The link service is created on each call, on a configuration
 * DAO opened for the project's realm. A failed location lookup gives an info log and an empty
 * string.
 */
package de.selsavel.server.reports.services;

import de.selsavel.server.SpringContext;
import de.selsavel.server.data.dtos.AssetDTO;
import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ChannelMetaAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiRangesEntity;
import de.selsavel.server.data.services.AbstractEntityService;
import de.selsavel.server.data.services.AssetEntityLinkService;
import de.selsavel.server.data.services.AssetEntityTreeService;
import de.selsavel.server.data.services.AssetService;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.logic.assetEvaluation.SingleValueKPILimitHelper;
import de.selsavel.server.logic.kpi.AssetKPIRange;
import de.selsavel.server.reports.commonreport.CommonReportGenerator;
import de.selsavel.server.types.PriorityClass;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportUtilitiesService extends AbstractEntityService {
	private final Logger logger = LoggerFactory.getLogger(CommonReportGenerator.class);
	private final AssetService assetService;
	private AssetEntityTreeService treeService;
	
	
	public ReportUtilitiesService(final AbstractRealmDAO<?> realmDAO) {
		super(realmDAO);
		assetService = SpringContext.getBean(AssetService.class);
		treeService = SpringContext.getBean(AssetEntityTreeService.class);
	}
	
	public String getAssetLocation(AssetEntity asset, CustomerProject project) {
		
		// Parents are looked up within the project's configuration tree. Only an asset with
		// exactly one parent is resolved further; zero or several parents fall through to the
		// empty result.
		List<AssetEntity> parents = treeService.getParentAssets(EntityId.of(project.getProjectConfiguration()), EntityId.of(asset))
				.collect(Collectors.toList());
		
		if(parents.size()==1) {
			AssetEntity parent = parents.get(0);
			if(parent instanceof ChannelMetaAssetEntity) {
				ChannelMetaAssetEntity channel = (ChannelMetaAssetEntity) parent;
				// The DAO is opened for the project's realm, and try-with-resources closes it,
				// also after the return inside this block.
				try(ConfigurationDAO dao = new ConfigurationDAO(project.getRealm())){
					AssetEntityLinkService linkService = EntityServiceFactory.create(AssetEntityLinkService.class, dao);
					Optional<AssetEntity> optMloc = linkService.getMeasurementLocationForSource(project, channel);
					if(optMloc.isPresent()) {
						AssetEntity mloc = optMloc.get();
						StringBuilder assetPath= new StringBuilder();
						List<AssetDTO> assetList = assetService.getAssetPath(project.getProjectConfiguration().getId(), mloc.getId());
						// Index 0 is skipped, so the first entry of the path is left out. For
						// example, the path [root, plant, motor] with the asset name bearing
						// yields plant/motor/bearing.
						for(int assetIndex=1; assetIndex < assetList.size(); assetIndex++){
							assetPath.append(assetList.get(assetIndex).getName()).append("/");
						}
						return assetPath + asset.getDefaultName();
						
					}else {
						logger.info("No linked measurement location found for {}!" , asset);
					}
				}
			}else {
				logger.info("Parent of {} is not a channel!" , asset);
			}
		}else {
			logger.info("No parent available for {}!",asset);
		}
		return "";
	}
	/**
	 * The comparisons are strict. With warn 5 and error 10, the value 10 gives MEDIUM, 10.1 gives
	 * HIGH and exactly 5 gives LOW. The error limit is checked first, so a value above both limits
	 * is HIGH.
	 */
	public PriorityClass calculateSeverityPriorityClass(double value, KpiRangesEntity ranges) {
		SingleValueKPILimitHelper.SingleValueKPILimits limits = SingleValueKPILimitHelper.getSingleValueLimits(new AssetKPIRange(ranges.getRanges()));
		if(value > limits.getError()) {
			return PriorityClass.HIGH;
		}
		if( value > limits.getWarn()) {
			return PriorityClass.MEDIUM;
		}
		return PriorityClass.LOW;
	}
	/**
	 * The whole key, enum name included, is lowercased, so HIGH maps to
	 * report.adhoc.status.priority.class.high.
	 */
	public String getPriorityClassTranslationId(PriorityClass priorityClass){
		return String.format("report.adhoc.status.priority.class.%s", priorityClass.toString()).toLowerCase();
	}
}
