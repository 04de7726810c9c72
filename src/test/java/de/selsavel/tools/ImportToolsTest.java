package de.selsavel.tools;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line merge: each line of the first tab file with columns 1 and 2 of the second,
 * written to both.txt in the working directory.
 */
class ImportToolsTest {

	@TempDir
	Path dir;

	@Test
	void mainMergesTwoTabFilesIntoBothTxt() throws Exception {
		Files.write(dir.resolve("motor.txt"), List.of("Zeit\tK3 - IBX2 Motor", "s\tm/s²", "0.0\t1.5", "0.1\t1.25"), StandardCharsets.ISO_8859_1);
		Files.write(dir.resolve("tacho.txt"), List.of("Zeit\tK1 - IBX2 Tacho\tK2 - IBX2 Lager", "s\t\tm/s²", "0.0\t1\t0.5", "0.1"), StandardCharsets.ISO_8859_1);

		assertThat(Mains.run(dir, ImportTools.class, "motor.txt", "tacho.txt")).contains("Dateien eingelesen");

		assertThat(Files.readAllLines(dir.resolve("both.txt"), StandardCharsets.ISO_8859_1)).containsExactly(
				"Zeit\tK3 - IBX2 Motor\tIMP_K1 - IBX2 Tacho\tIMP_K2 - IBX2 Lager",
				"s\tm/s²\t\tm/s²",
				"0.0\t1.5\t1\t0.5",
				"0.1\t1.25");

		// a shorter second file leaves the remaining lines of the first as they are
		Files.write(dir.resolve("tacho.txt"), List.of("Zeit\tK1 - IBX2 Tacho\tK2 - IBX2 Lager"), StandardCharsets.ISO_8859_1);
		Mains.run(dir, ImportTools.class, "motor.txt", "tacho.txt");
		assertThat(Files.readAllLines(dir.resolve("both.txt"), StandardCharsets.ISO_8859_1)).containsExactly(
				"Zeit\tK3 - IBX2 Motor\tIMP_K1 - IBX2 Tacho\tIMP_K2 - IBX2 Lager", "s\tm/s²", "0.0\t1.5", "0.1\t1.25");
	}
}
