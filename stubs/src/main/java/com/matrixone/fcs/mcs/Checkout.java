// Stand-in for the vendor ENOVIA ADK (com.matrixone.fcs.mcs), written from the project's call sites.
package com.matrixone.fcs.mcs;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;
import standin.plm.Files;

public class Checkout {
	public static final String ACTION_URL = "standin://fcs";

	/** A ticket for the files named by the proxies; fails on an unknown file or without checkout access. */
	public static TicketWrapper doIt(Context context, boolean unusedA, String unusedB, String unusedC, String unusedD,
			List<BusinessObjectProxy> files, boolean unusedE, boolean unusedF) throws MatrixException {
		StringBuilder ticket = new StringBuilder(context.db().source);
		for (BusinessObjectProxy proxy : files) {
			Map<String, Object> file = Files.find(context, proxy.getObjectId(), proxy.getFormat(), proxy.getFileName());
			if (file == null) {
				throw new MatrixException("Error: #1900074: no file '" + proxy.getFileName() + "' of format '" + proxy.getFormat()
						+ "' on object '" + proxy.getObjectId() + "'");
			}
			ticket.append('|').append(proxy.getObjectId()).append('|').append(proxy.getFormat()).append('|').append(proxy.getFileName());
		}
		return new TicketWrapper(Base64.getEncoder().encodeToString(ticket.toString().getBytes(StandardCharsets.UTF_8)), ACTION_URL);
	}
}
