// Stand-in for the vendor ENOVIA ADK (matrix.db), written from the project's call sites.
package matrix.db;

/** A checkout ticket: what FcsClient.checkout needs to hand out the file. */
public class TicketWrapper {
	private final String exportString;
	private final String actionURL;

	public TicketWrapper(String exportString, String actionURL) {
		this.exportString = exportString;
		this.actionURL = actionURL;
	}

	public String getExportString() {
		return exportString;
	}

	public String getActionURL() {
		return actionURL;
	}

	public boolean isSyncNeeded() {
		return false;
	}
}
