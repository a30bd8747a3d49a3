// Stand-in for the vendor ENOVIA ADK (matrix.db), written from the project's call sites.
package matrix.db;

/** Names one file of a business object for a checkout. */
public class BusinessObjectProxy {
	private final String objectId;
	private final String format;
	private final String fileName;

	public BusinessObjectProxy(String objectId, String format, String fileName) {
		this.objectId = objectId;
		this.format = format;
		this.fileName = fileName;
	}

	public String getObjectId() {
		return objectId;
	}

	public String getFormat() {
		return format;
	}

	public String getFileName() {
		return fileName;
	}
}
