// Stand-in for the vendor ENOVIA ADK (matrix.db), written from the project's call sites.
package matrix.db;

import matrix.util.MatrixException;
import standin.plm.Mql;

/**
 * Runs one MQL command on the stand-in server. "$1".."$n" take the arguments, each as one word.
 * A failed command returns false with the server's message ("Error: #…") in getError().
 */
public class MQLCommand {
	private String result = "";
	private String error = "";

	public boolean executeCommand(Context context, String command, String... args) throws MatrixException {
		context.checkConnected();
		try {
			result = Mql.run(context, command, args);
			error = "";
			return true;
		} catch (MatrixException e) {
			result = "";
			error = e.getMessage();
			return false;
		}
	}

	public String getResult() {
		return result;
	}

	public String getError() {
		return error;
	}
}
