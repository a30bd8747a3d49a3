/*
 * Checks how LoggerWrapper fills {} placeholders and picks out a throwable, by capturing the
 * java.util.logging records sent to the logger named after this test class.
 */
package com.dalvaza.papi.enovia.commons.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class LoggerWrapperTest {

	@Test
	void placeholdersAndThrowable() {
		List<LogRecord> records = new ArrayList<>();
		Logger jul = Logger.getLogger(LoggerWrapperTest.class.getName());
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		jul.addHandler(handler);
		// Keeps records off the parent handlers; the finally block restores both settings.
		jul.setUseParentHandlers(false);
		try {
			LoggerWrapper logger = LoggerWrapper.getLogger(LoggerWrapperTest.class);
			IllegalStateException e = new IllegalStateException("boom");
			// A throwable passed last here, or first in the next call, is expected as the record's
			// thrown exception rather than a value; the int array prints as [1, 2].
			logger.error("failed for user {} in {}", "bob", new int[] { 1, 2 }, e);
			logger.error("Incorrect value '{}' for '{}'", e, "x", "key");
			// Expects the tenant in brackets as a prefix, an unfilled {} kept as is and \{}
			// printed as a literal {}; the warn call's surplus argument is dropped.
			logger.infoTenant("acme", "a {} b {} \\{} c", "1");
			logger.warn("only {}", "one", "extra");

			assertEquals("failed for user bob in [1, 2]", records.get(0).getMessage());
			assertSame(e, records.get(0).getThrown());
			assertEquals("Incorrect value 'x' for 'key'", records.get(1).getMessage());
			assertSame(e, records.get(1).getThrown());
			assertEquals("[acme] a 1 b {} {} c", records.get(2).getMessage());
			assertNull(records.get(2).getThrown());
			assertEquals("only one", records.get(3).getMessage());
		} finally {
			jul.removeHandler(handler);
			jul.setUseParentHandlers(true);
		}
	}
}
