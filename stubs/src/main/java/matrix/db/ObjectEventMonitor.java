// Stand-in for the vendor ENOVIA ADK (matrix.db), written from the project's call sites.
package matrix.db;

import matrix.util.MatrixException;
import standin.plm.Events;

public class ObjectEventMonitor {
	/** Receives the events of a monitor chunk by chunk. */
	public interface objectEventProcessor {
		/** @return true to go on with the next chunk */
		boolean processChunk(Context context, ObjectEventList events);

		void done(Context context);

		/** @return true to purge the delivered events when the transaction commits */
		boolean purgeAll();
	}

	/** {-1} means all object types / all event types; "*" all vaults. */
	public static void processObjectEvents(Context context, String monitorName, String vaultPattern, int[] objectTypes, int[] eventTypes,
			String[] busSelects, String[] relSelects, boolean unusedA, boolean unusedB, int pageSize, objectEventProcessor processor)
			throws MatrixException {
		Events.process(context, monitorName, vaultPattern, objectTypes, eventTypes, busSelects, relSelects, pageSize, processor);
	}
}
