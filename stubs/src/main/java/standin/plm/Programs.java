// Stand-in for the vendor ENOVIA server: the programs (JPOs) of the data file.
package standin.plm;

import static standin.plm.Db.str;
import static standin.plm.Db.values;

import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * "programs": [{name, output: "text", mql: ["command", …]}]. Running one prints its output text,
 * then runs its MQL commands and prints their results; as a select, a program gives its output text. In both, "$1".."$n" are the arguments,
 * "${ARGS}" all of them and "${USER}" the person of the context.
 */
public final class Programs {
	private Programs() {
	}

	public static String execute(Context ctx, String name, List<String> args) throws MatrixException {
		Map<String, Object> program = ctx.db().named("programs", name);
		if (program == null) {
			throw Mql.error("program '" + name + "' does not exist");
		}
		String[] argv = args.toArray(new String[0]);
		StringBuilder out = new StringBuilder();
		String output = output(program, argv, ctx.getUser());
		if (!output.isEmpty()) {
			out.append(output).append('\n');
		}
		for (Object command : values(program.get("mql"))) {
			out.append(Mql.run(ctx, fill(str(command), new String[0], ctx.getUser()), argv));
		}
		return out.toString();
	}

	/**
	 * A program select "program[NAME -method M ARGS…]" on an object: the program's output text, with
	 * ${OBJECTID}, ${TYPE}, ${NAME}, ${REVISION} of the object in its arguments.
	 */
	static String select(Db db, Map<String, Object> rec, String code, String user) {
		java.util.List<String> words = Text.words(code);
		Map<String, Object> program = words.isEmpty() ? null : db.named("programs", words.get(0));
		if (program == null) {
			return "";
		}
		java.util.List<String> args = new java.util.ArrayList<>();
		for (int i = 1; i < words.size(); i++) {
			if ("-method".equals(words.get(i))) {
				i++;
				continue;
			}
			args.add(words.get(i).replace("${OBJECTID}", str(rec.get("id"))).replace("${TYPE}", str(rec.get("type")))
					.replace("${NAME}", str(rec.get("name"))).replace("${REVISION}", str(rec.get("revision"))));
		}
		return output(program, args.toArray(new String[0]), user);
	}

	private static String output(Map<String, Object> program, String[] args, String user) {
		String output = str(program.get("output"));
		return output.isEmpty() ? "" : fill(output, args, user);
	}

	private static String fill(String text, String[] args, String user) {
		String result = text.replace("${ARGS}", String.join(" ", args)).replace("${USER}", String.valueOf(user));
		for (int n = args.length; n >= 1; n--) {
			result = result.replace("$" + n, args[n - 1]);
		}
		return result;
	}
}
