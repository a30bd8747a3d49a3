// Stand-in for the vendor ENOVIA ADK (matrix.db), written from the project's call sites.
package matrix.db;

import matrix.util.MatrixException;

/**
 * One event of a monitor. Object types: 30 business object; 31, 105, 107 relationship. Event types:
 * 1 create, 2 delete, 3 and up modify-like.
 */
public class ObjectEvent {
	private final int objectType;
	private final int eventType;
	private final String oid;
	private final String physicalId;
	private final String timestamp;
	private final String adminName;
	private final ObjectWithSelect selects;

	public ObjectEvent(int objectType, int eventType, String oid, String physicalId, String timestamp, String adminName, ObjectWithSelect selects) {
		this.objectType = objectType;
		this.eventType = eventType;
		this.oid = oid;
		this.physicalId = physicalId;
		this.timestamp = timestamp;
		this.adminName = adminName;
		this.selects = selects;
	}

	public static boolean isBusinessObjectEvent(int objectType) {
		return objectType == 30;
	}

	public static boolean isRelationshipEvent(int objectType) {
		return objectType == 31 || objectType == 105 || objectType == 107;
	}

	public static String getEventType(int objectType, int eventType) {
		String object = isBusinessObjectEvent(objectType) ? "businessobject" : isRelationshipEvent(objectType) ? "relationship" : "object" + objectType;
		String event = eventType == 1 ? "create" : eventType == 2 ? "delete" : "modify(" + eventType + ")";
		return object + " " + event;
	}

	public int getObjectType() {
		return objectType;
	}

	public int getEventType() {
		return eventType;
	}

	/** The selects read when the event is handed out; null when the object no longer exists. */
	public ObjectWithSelect getSelects() {
		return selects;
	}

	public String getPhysicalId() {
		return physicalId;
	}

	public String getOid() {
		return oid;
	}

	public String getTimestamp() {
		return timestamp;
	}

	/** The type (or relationship type) name of the object. */
	public String getAdminName() throws MatrixException {
		if (adminName == null || adminName.isEmpty()) {
			throw new MatrixException("Error: #1900073: no admin name for event object '" + oid + "'");
		}
		return adminName;
	}
}
