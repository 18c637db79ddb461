package com.valvobex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** The game server stand-in from stubs/, started as its README command starts it, on loopback. */
public class StandIn implements AutoCloseable {
	private final Process process;
	private final List<String> lines = new ArrayList<>();

	public StandIn(Path dataFolder) {
		// Resolved against the basedir system property, or two folders up from the working
		// directory when it is unset.
		Path source = Paths.get(System.getProperty("basedir", "../..")).resolve("stubs/GameServerStandIn.java");
		Path java = Paths.get(System.getProperty("java.home"), "bin", "java");
		try {
			// Standard error is merged into standard output, so the single reader thread sees
			// every line the process prints.
			process = new ProcessBuilder(java.toString(), source.toString(), dataFolder.toString())
					.redirectErrorStream(true).start();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Lines are never removed, so awaitLine also matches lines printed before it was called;
		// tests check repeated events with count instead.
		Thread reader = new Thread(() -> {
			try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = output.readLine()) != null; ) {
					synchronized (lines) {
						lines.add(line);
					}
				}
			} catch (IOException e) {
				// the process has ended
			}
		});
		// A daemon thread, so a reader still blocked on the pipe cannot keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
		awaitLine("listening on 127\\.0\\.0\\.1:12057");
	}

	/** Writes an account with a password that a player can type into the stand-in's accounts file. */
	public static void seedAccount(Path dataFolder, long accountId, String password) {
		try {
			Files.createDirectories(dataFolder);
			// Files.write truncates an existing file, so each call leaves exactly one account in
			// it.
			Files.write(dataFolder.resolve("accounts.txt"), ("account\t" + accountId + "\t" + password + "\n").getBytes(StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Waits for a printed line that matches the regular expression and returns it. */
	public String awaitLine(String regex) {
		Pattern pattern = Pattern.compile(regex);
		String[] found = new String[1];
		HeadlessGdx.awaitTrue("stand-in line " + regex + ", printed: " + lines, () -> {
			synchronized (lines) {
				for (String line : lines) {
					// matches() needs the whole line to match, not just part of it.
					if (pattern.matcher(line).matches()) {
						found[0] = line;
						return true;
					}
				}
			}
			return false;
		});
		return found[0];
	}

	/**
	 * Counts the matching lines at this moment without waiting; callers poll it inside
	 * HeadlessGdx.awaitTrue.
	 */
	public int count(String regex) {
		Pattern pattern = Pattern.compile(regex);
		synchronized (lines) {
			return (int) lines.stream().filter(line -> pattern.matcher(line).matches()).count();
		}
	}

	@Override
	public void close() {
		process.destroy();
		try {
			// Waits for the process to exit, so it is gone before another instance is started on
			// the same port.
			process.waitFor();
		} catch (InterruptedException e) {
			// Restores the interrupt flag that waitFor cleared.
			Thread.currentThread().interrupt();
		}
	}
}
