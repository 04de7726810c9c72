package de.selsavel.tools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a class's main method in a new JVM with the test class path, in the given working directory.
 */
public final class Mains {

	private Mains() {
	}

	/**
	 * @return what the program printed (standard output and error)
	 */
	public static String run(Path workingDir, Class<?> mainClass, String... args) throws IOException, InterruptedException {
		// The child uses the same java executable and class path as the test JVM.
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), mainClass.getName()));
		command.addAll(List.of(args));
		// Standard error is merged into standard output, so a single stream is read.
		Process process = new ProcessBuilder(command).directory(workingDir.toFile()).redirectErrorStream(true).start();
		// The output is read to its end before waiting, so a full pipe cannot stall the child.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A timeout of 60 s or a nonzero exit code throws, with the printed output in the message.
		if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
			throw new IllegalStateException(mainClass.getName() + " failed:\n" + output);
		}
		return output;
	}
}
