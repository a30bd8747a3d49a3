// Stand-in for the vendor ENOVIA "mql" command-line tool, over the stand-in database.
package standin.plm;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.matrixone.jdl.MatrixSession;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * mql [-t] [-k] [-c "cmd; cmd;"] [script.mql]: with neither -c nor a script, reads the commands from
 * standard input. Results go to standard output, errors ("Error: #…") to standard error; the exit code
 * is 1 after an error. "set context user NAME [password PW] [role R] [vault V]" connects as that
 * person: the password is checked when given, as with the server's bootstrap connection otherwise.
 * "quit" / "exit" end the run. The data file is the one the system property enovia.standin.data (or
 * ENOVIA_STANDIN_DATA) names, else the shipped sample.
 */
public final class MqlMain {
	private Context context;
	private boolean failed;

	public static void main(String[] args) throws IOException {
		String commands = null;
		for (int i = 0; i < args.length; i++) {
			if ("-c".equals(args[i]) && i + 1 < args.length) {
				commands = args[++i];
			} else if (!args[i].startsWith("-")) {
				commands = new String(Files.readAllBytes(Paths.get(args[i])), StandardCharsets.UTF_8);
			}
		}
		if (commands == null) {
			try (InputStream in = System.in) {
				commands = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		MqlMain shell = new MqlMain();
		for (String command : split(commands)) {
			if (!shell.run(command)) {
				break;
			}
		}
		System.out.flush();
		System.exit(shell.failed ? 1 : 0);
	}

	/** Commands end at ';' or at a line end, outside quotes and braces. */
	static List<String> split(String text) {
		List<String> commands = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		char quote = 0;
		int depth = 0;
		for (char c : text.toCharArray()) {
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == '{') {
				depth++;
			} else if (c == '}') {
				depth--;
			} else if ((c == ';' || c == '\n') && depth <= 0) {
				if (!current.toString().trim().isEmpty()) {
					commands.add(current.toString().trim());
				}
				current.setLength(0);
				continue;
			}
			current.append(c);
		}
		if (!current.toString().trim().isEmpty()) {
			commands.add(current.toString().trim());
		}
		return commands;
	}

	/** @return false to stop */
	private boolean run(String command) {
		List<String> words = Text.words(command);
		if (words.isEmpty()) {
			return true;
		}
		String first = words.get(0).toLowerCase(Locale.ROOT);
		if ("quit".equals(first) || "exit".equals(first)) {
			return false;
		}
		try {
			if (words.size() >= 4 && "set".equals(first) && "context".equalsIgnoreCase(words.get(1)) && "user".equalsIgnoreCase(words.get(2))) {
				setContext(words);
				return true;
			}
			if (context == null) {
				context = new Context("");
			}
			String result = Mql.run(context, command);
			System.out.print(result);
		} catch (MatrixException e) {
			failed = true;
			String message = e.getMessage() == null ? e.toString() : e.getMessage();
			System.err.println(message.startsWith("Error: #") ? message : "Error: #1900068: " + message);
		}
		return true;
	}

	private void setContext(List<String> words) throws MatrixException {
		String user = words.get(3);
		String password = null;
		String role = null;
		String vault = null;
		for (int i = 4; i + 1 < words.size(); i += 2) {
			switch (words.get(i).toLowerCase(Locale.ROOT)) {
			case "password":
				password = words.get(i + 1);
				break;
			case "role":
				role = words.get(i + 1);
				break;
			case "vault":
				vault = words.get(i + 1);
				break;
			default:
				throw Mql.error("unexpected '" + words.get(i) + "' in set context");
			}
		}
		Context next;
		if (password != null) {
			next = new Context("");
			next.setPassword(password);
		} else {
			MatrixSession bootstrap = new MatrixSession(new Context("").db());
			bootstrap.setConnectedUser("bootstrap");
			next = new Context(bootstrap);
		}
		next.setUser(user);
		next.setRole(role);
		next.setVault(vault);
		next.connect();
		context = next;
	}
}
