package com.dalvaza.enovia.api.runner.helper;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;

/**
 * Reads one line typed by the user at the console, after printing a prompt.
 */
public final class PasswordHelper {

	private PasswordHelper() {
	}

	/**
	 * Prints the prompt and reads one line. When masked, the typed text is not echoed. Without an
	 * interactive console (input piped in), the line is read from standard input and is echoed.
	 * Returns null at end of input; empty input gives an empty string, so callers can fall back to
	 * their default.
	 */
	public static String readFromCommandLine(final String prompt, final boolean masked) {
		final Console console = System.console();
		if (console != null) {
			if (masked) {
				final char[] password = console.readPassword("%s: ", prompt);
				return password == null ? null : new String(password);
			}
			return console.readLine("%s: ", prompt);
		}
		System.out.print(prompt + ": ");
		System.out.flush();
		try {
			return STDIN.readLine();
		} catch (IOException error) {
			throw new UncheckedIOException("Cannot read from standard input", error);
		}
	}

	/**
	 * One shared reader, so that lines buffered ahead by one call are not lost for the next.
	 */
	private static final BufferedReader STDIN = new BufferedReader(new InputStreamReader(System.in));
}
