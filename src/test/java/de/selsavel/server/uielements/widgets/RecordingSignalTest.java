package de.selsavel.server.uielements.widgets;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import de.selsavel.server.ServerTest;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.userinteraction.SimpleUserInteractionController;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.tools.DemoTools;

import java.time.LocalDate;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import security.Subjects;

/**
 * The heat timeline lists the recordings of the asset by day and selects one; the signal views
 * then draw the selected recording's channel: the demo bearing's recording of 2017-01-01, sampled
 * at 10 kHz.
 */
@ServerTest
class RecordingSignalTest {

	private UserInteractionController uiController;

	@AfterEach
	void logout() {
		uiController.close();
		Subjects.getSubject().logout();
	}

	@Test
	void theRecordingPickedOnItsDayIsDrawnFromItsChannel() {
		// The controller below reads the demo project as the logged-in subject.
		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		uiController = new SimpleUserInteractionController();
		uiController.init();
		uiController.selectProject(DemoTools.getDemoProject());
		uiController.selectAsset(DemoTools.getDemoBearing1());

		// The demo bearing has exactly one recording.
		assertThat(uiController.getAssetRecordings()).extracting(r -> r.getRecordingDateTime().toLocalDate())
				.containsExactly(LocalDate.of(2017, 1, 1));
		RecordingMetaDataEntity latest = uiController.getLatestAssetRecording().orElseThrow();
		uiController.selectRecording(latest);
		assertThat(uiController.getCurrentUserRecording()).contains(latest);

		RecordingSignal signal = RecordingSignal.ofCurrentSelection(uiController).orElseThrow();
		assertThat(signal.getSampleRate()).isEqualTo(10000.0);
		// the demo samples are stored times 9.81
		assertThat(signal.getValues()[0]).isCloseTo(0.0107 * 9.81, within(0.01));
		// The duration is the sample count over the rate. For example, 10000 samples last 1 s.
		assertThat(signal.getDuration()).isEqualTo(signal.getValues().length / 10000.0);

		// half-overlapping windows of 256 samples, 128 frequencies up to 5 kHz each
		double[][] spectrogram = signal.spectrogram();
		// With 256-sample windows moved by 128 samples, n samples give (n - 256) / 128 + 1
		// windows. For example, 1024 samples give 7.
		assertThat(spectrogram.length).isEqualTo((signal.getValues().length - 256) / 128 + 1);
		// 256 samples give 128 bins, up to half of 10 kHz.
		assertThat(spectrogram[0]).hasSize(128);
		// One level per 128 samples, so 1024 samples give 8.
		assertThat(signal.levels()).hasSize(signal.getValues().length / 128);
	}
}
