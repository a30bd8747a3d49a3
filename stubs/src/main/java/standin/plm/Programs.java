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
 * then runs its MQL commands and prints their results. In both, "$1".."$n" are the arguments,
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
		String output = str(program.get("output"));
		if (!output.isEmpty()) {
			out.append(fill(output, argv, ctx));
			if (!output.endsWith("\n")) {
				out.append('\n');
			}
		}
		for (Object command : values(program.get("mql"))) {
			out.append(Mql.run(ctx, fill(str(command), new String[0], ctx), argv));
		}
		return out.toString();
	}

	private static String fill(String text, String[] args, Context ctx) {
		String result = text.replace("${ARGS}", String.join(" ", args)).replace("${USER}", String.valueOf(ctx.getUser()));
		for (int n = args.length; n >= 1; n--) {
			result = result.replace("$" + n, args[n - 1]);
		}
		return result;
	}
}
