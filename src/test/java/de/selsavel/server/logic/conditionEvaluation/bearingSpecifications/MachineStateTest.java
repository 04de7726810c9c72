/*
 * Checks that Mains.run, given a temporary directory and MachineState, returns output that
 * contains MachineState.AsDesired and, later, As desired.
 */
package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

import static org.assertj.core.api.Assertions.assertThat;

import de.selsavel.tools.Mains;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MachineStateTest {

	@TempDir
	Path dir;

	@Test
	void mainPrintsTheIdOfAsDesiredAndItsTranslation() throws Exception {
		assertThat(Mains.run(dir, MachineState.class)).containsSubsequence("MachineState.AsDesired", "As desired");
	}
}
