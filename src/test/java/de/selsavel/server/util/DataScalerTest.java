package de.selsavel.server.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import org.junit.jupiter.api.Test;

class DataScalerTest {

	@Test
	void spectrogramIsResampledTo625ColumnsKeepingLevelsAndZoom() {
		// 100 time columns of 4 bins: the first half at level 1, the second at level 5
		double[][] data = new double[100][4];
		for (int x = 0; x < 100; x++) {
			for (int y = 0; y < 4; y++) {
				data[x][y] = x < 50 ? 1.0 : 5.0;
			}
		}
		// 100 columns are resampled to 625, and the 4 bins per column are kept.
		double[][] whole = DataScaler.scaleSpectrogramData(data);
		assertThat(whole.length).isEqualTo(625);
		assertThat(whole[0]).hasSize(4);
		// Column 10 of 625 lies near column 1.6 of 100, in the level 1 half. Column 600 lies near
		// column 96.
		assertThat(whole[10][2]).isCloseTo(1.0, within(1e-6));
		assertThat(whole[600][2]).isCloseTo(5.0, within(1e-6));

		// zooming into the second half shows only the level 5
		double[][] zoomed = DataScaler.scaleSpectrogramData(data, 0.6, 0.9);
		// Both ends of the zoom lie in the level 5 half, so the first and last of the 625 columns
		// are 5.
		assertThat(zoomed[0][1]).isCloseTo(5.0, within(1e-6));
		assertThat(zoomed[624][1]).isCloseTo(5.0, within(1e-6));
	}
}
