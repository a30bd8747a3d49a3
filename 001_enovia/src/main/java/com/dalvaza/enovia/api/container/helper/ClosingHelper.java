/*
 * Null-tolerant static helpers that close or cancel a command result, or close a
 * CloseableWithOption with a transaction id. They do nothing on null and let the underlying call's
 * exceptions propagate.
 */
package com.dalvaza.enovia.api.container.helper;

import com.dalvaza.enovia.api.client.CloseableWithOption;
import com.dalvaza.enovia.api.client.command.CommandResult;

public abstract class ClosingHelper {

	public static <C extends CommandResult<R>, R> void close(C closeable) throws Exception {
		if (closeable != null) {
			closeable.close();
		}
	}
	
	public static void close(CloseableWithOption closeable, String txID) throws Exception {
		if (closeable != null) {
			closeable.close(txID);
		}
	}
	
	public static <C extends CommandResult<R>, R> void cancel(C closeable) throws Exception {
		if (closeable != null) {
			closeable.cancel();
		}
	}
}
