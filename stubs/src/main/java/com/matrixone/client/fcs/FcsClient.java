// Stand-in for the vendor ENOVIA ADK (com.matrixone.client.fcs), written from the project's call sites.
package com.matrixone.client.fcs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import standin.plm.Db;

/** Checks files out in process: the ticket names the database, the objects and the files. */
public class FcsClient {
	public static void checkout(String ticket, String actionUrl, String applicationContext, HashMap<String, String> headers,
			OutputStreamSource target, String unused) throws Exception {
		String[] parts = new String(Base64.getDecoder().decode(ticket), StandardCharsets.UTF_8).split("\\|", -1);
		Db db = Db.bySource(parts[0]);
		if (db == null || (parts.length - 1) % 3 != 0) {
			throw new IOException("Invalid checkout ticket");
		}
		for (int i = 1; i < parts.length; i += 3) {
			Map<String, Object> file = db.file(parts[i], parts[i + 1], parts[i + 2]);
			if (file == null) {
				throw new IOException("File '" + parts[i + 2] + "' not found on object '" + parts[i] + "'");
			}
			OutputStream out = target.getNextOutputStream(parts[i + 2], false);
			out.write(db.fileBytes(file));
			out.flush();
		}
	}
}
