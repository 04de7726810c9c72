/*
 * Thins long series of 2D points for display by keeping the minimum and maximum of each group of
 * consecutive points inside a visible x range. Series of at most twice the limit, 3600 points, are
 * returned unchanged. calcReductionWithoutOverview maps the range to indexes, splits it into about
 * limit groups and brackets the result with the first and last point of the range.
 * calcReductionWithOverview splices that reduced range into a coarser overview series, keeping
 * overview points left and right of the range.
 */
package de.selsavel.server.logic;

import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.server.data.types.DataPoint2DCollection;
import de.selsavel.server.data.types.GenericDataPoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataReducer {
	/**
	 * Target number of groups; with at most two points kept per group, a reduced range holds
	 * roughly twice this many points.
	 */
	private static final int limit = 1800;
	private static final Logger logger = LoggerFactory.getLogger(DataReducer.class);
	
	public static DataCollection2D<? extends Number, ? extends Number> calcReductionWithOverview(DataCollection2D<? extends Number, ? extends Number> inputData, double minXInput, final double maxXInput, DataCollection2D<? extends Number, ? extends Number> overviewData) {
		logger.debug("Reduce data: from {} to {}", minXInput, maxXInput);
		
		// Same threshold as inside the reduction, so small inputs skip both the reduction and the
		// overview merge.
		if(inputData.size() <= limit * 2) {
			return inputData;
		}
		
		DataCollection2D<? extends Number, ? extends Number> detail = calcReductionWithoutOverview(inputData, minXInput, maxXInput);
		DataPoint2DCollection<Number, Number> result = new DataPoint2DCollection<Number, Number>();
		result.setMetaData(inputData.getMetaData());
		
		boolean added = false;
		// The overview is read in ascending x order: points below minXInput are copied, the first
		// point at or beyond minXInput is replaced by the whole detail range, and later points are
		// kept only when beyond maxXInput.
		for (GenericDataPoint<? extends Number, ? extends Number> gdp : overviewData) {
			if(gdp.getIndex().doubleValue() < minXInput){
				result.add(gdp.getIndex(), gdp.getValue());
			}else{
				if(!added){
					for (GenericDataPoint<? extends Number, ? extends Number> gdp2 : detail) {
						result.add(gdp2.getIndex(), gdp2.getValue());
					}
					added = true;
				}else{
					if(gdp.getIndex().doubleValue() > maxXInput){
						result.add(gdp.getIndex(), gdp.getValue());
					}	
				}
			}
		}
		// If no overview point reaches minXInput, the detail range is appended after all overview
		// points.
		if(!added){
			for (GenericDataPoint<? extends Number, ? extends Number> gdp2 : detail) {
				result.add(gdp2.getIndex(), gdp2.getValue());
			}
		}
		
		return result;
	}

	private static boolean addCheckedToReduced(DataPoint2DCollection<Number, Number> reduced, GenericDataPoint<? extends Number, ? extends Number> item) {
		// Skips a point whose index equals the last kept index, compared with equals; returns
		// whether the point was added.
		if(!reduced.isEmpty() && reduced.get(reduced.size() - 1).getIndex().equals(item.getIndex())){
			return false;
		}
		reduced.add(item.getIndex(), item.getValue());
		return true;
	}
	
	/**
	 * This method does not use an overview, but reduces the visible range by keeping
	 * the minimum and maximum point of each group.
	 * 
	 * @param inputData
	 * @param minXInput
	 * @param maxXInput
	 * @return
	 */
	public static DataCollection2D<? extends Number, ? extends Number> calcReductionWithoutOverview(DataCollection2D<? extends Number, ? extends Number> inputData, double minXInput, final double maxXInput) {
		int size = inputData.size();
		
		logger.debug("-----Chart Calculations-----");
		logger.debug("TotalRaw: " + inputData.size());
		if(size <= limit * 2) {
			logger.debug("Groups: 1 (no reduction)");
			logger.debug("----------------------------");
			return inputData;
		}
		logger.info("MinX: {}, MaxX: {}, firstInputIndex: {}, lastInputIndex: {}", minXInput, maxXInput, inputData.get(0).getIndex(), inputData.get(inputData.size() - 1).getIndex());
		
		double dataStartNs = inputData.get(0).getIndex().doubleValue(); 
		double dataLastNs = inputData.get(inputData.size() - 1).getIndex().doubleValue(); 
		double totalDataDurationNs = dataLastNs - dataStartNs;
		
		// Both bounds are shifted so the first point sits at zero, then clamped so they are never
		// negative.
		double startTimeRelativeToDataNs = Math.min(dataLastNs, Math.max(0d, minXInput - dataStartNs));
		double lastVisibleSampleRelativeToDataNs = Math.min(dataLastNs, Math.max(0d, maxXInput - dataStartNs));
		
		// Indexes are found by proportion, assuming evenly spaced x values. Example: 10000 points
		// with x from 0 to 9999 and range 2000 to 6000 give startIdx (int)(2000/9999*10000) = 2000
		// and endIdx 6000.
		int startIdx = Math.min(inputData.size() - 1, (int) (startTimeRelativeToDataNs / totalDataDurationNs * inputData.size()));
		int endIdx = Math.min(inputData.size() - 1, (int) (lastVisibleSampleRelativeToDataNs / totalDataDurationNs * inputData.size()));
		
		size = endIdx - startIdx;
		logger.debug("startTimeRelativeToDataNs: {}, lastVisibleSampleRelativeToDataNs: {}, startIdx: {}, endIdx: {}", startTimeRelativeToDataNs, lastVisibleSampleRelativeToDataNs, startIdx, endIdx);
		
		// Continuing the example, 4000 points in range give groupSize ceil(4000/1800) = 3 and 1333
		// groups, so at most 2666 group points plus the first and last.
		int groupSize = (int) Math.ceil((size)/(double)limit);
		// An empty range, with startIdx equal to endIdx, gives zero here; forcing 1 keeps the
		// division below defined and leaves zero groups.
		if(groupSize < 1) {
			logger.error("invalid group size: " + groupSize);
			groupSize = 1;
		}
		
		int groups = size/groupSize;
		
		logger.debug("GroupSize: " + groupSize);
		logger.debug("Groups: " + groups);

		int idx = startIdx;
		DataPoint2DCollection<Number, Number> reduced = new DataPoint2DCollection<Number, Number>();
		reduced.setMetaData(inputData.getMetaData());
		
		/* always add the first point */
		reduced.add(inputData.get(startIdx).getIndex(), inputData.get(startIdx).getValue());

		for(int i=0; i<groups; i++){
			// small groups are copied as they are, larger ones contribute their min and max in index order
			if(groupSize <= 2){
				
				for(int j=0; j<groupSize; j++){
					addCheckedToReduced(reduced, inputData.get(idx++));
				}
			}else{
				double minVal = Double.MAX_VALUE;
				double maxVal = -Double.MAX_VALUE;
				GenericDataPoint<? extends Number, ? extends Number> dpMin = null;
				GenericDataPoint<? extends Number, ? extends Number> dpMax = null;
				// Comparisons with NaN are false, so NaN values are never picked as minimum or
				// maximum.
				for(int j=0; j<groupSize&& idx < inputData.size(); j++, idx++){
					GenericDataPoint<? extends Number, ? extends Number> item = inputData.get(idx);
					if(item.getValue().doubleValue() < minVal){
						minVal = item.getValue().doubleValue();
						dpMin = item;
					}
					if(item.getValue().doubleValue() > maxVal){
						maxVal = item.getValue().doubleValue();
						dpMax = item;
					}
				}
				GenericDataPoint<? extends Number, ? extends Number> dp1 = dpMin;
				GenericDataPoint<? extends Number, ? extends Number> dp2 = dpMax;
				if(dp1 != null && dp2 != null){
					// Swapping puts the earlier point first so the reduced series stays in
					// ascending index order.
					if(dp2.getIndex().doubleValue() < dp1.getIndex().doubleValue()){
						dp1 = dpMax;
						dp2 = dpMin;
					}
				}
				
				if(i == 0){
					//edge condition
					if(dp1 != null && !Double.isNaN(dp1.getValue().doubleValue())) addCheckedToReduced(reduced, dp1);
					if(dp2 != null && !Double.isNaN(dp2.getValue().doubleValue())) addCheckedToReduced(reduced, dp2);
				}else{
					//not check if the last item is the same, because it is very unlikely if we do the next regular group.
					if(dp1 != null && !Double.isNaN(dp1.getValue().doubleValue())) reduced.add(dp1.getIndex(), dp1.getValue());
					if(dp2 != null && !Double.isNaN(dp2.getValue().doubleValue())) reduced.add(dp2.getIndex(), dp2.getValue());
				}
			}
		}
		// Appends the point at endIdx when the last kept point lies before it, so the reduced
		// series reaches the end of the visible range.
		if(!reduced.isEmpty()){
			GenericDataPoint<Number,Number> lastReducedDp = reduced.get(reduced.size()-1);
			GenericDataPoint<? extends Number,? extends Number> lastInputDp = inputData.get(endIdx);
			if(lastReducedDp.getIndex().doubleValue() < lastInputDp.getIndex().doubleValue()){
				reduced.add(lastInputDp.getIndex(), lastInputDp.getValue());
			}
		}

		logger.debug("DataPoints: " + reduced.size());
		logger.debug("----------------------------");
		
		return reduced;
	}
}
