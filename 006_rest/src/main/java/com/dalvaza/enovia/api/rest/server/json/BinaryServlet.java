package com.dalvaza.enovia.api.rest.server.json;

import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.VoidObject;
import com.dalvaza.enovia.api.rest.common.serialization.json.BinaryResultStreamSerializer;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.google.common.base.Stopwatch;

import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is a generic skeleton route servlet, that can be extended to provide custom binary route methods.<br>
 * <br>
 * 
 * @param <I> Input class for the route.
 */

public abstract class BinaryServlet<I> extends ApiServlet<I, VoidObject>{

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1;

	/**
	 * Methods that returns the binary name. Can be used to specify the name of the retrieved file in the browser.
	 * @param input The input related to this binary resource request.
	 * @param sessionManager Manages session for binary resource creation.
	 * @return The name of the file that will be created when retrieving the binary resource in a browser.
	 */
	abstract protected String getBinaryFileName(I input, SessionManager sessionManager);

	/**
	 * Copies binary content to servlet response output stream.
	 * @param input The input related to this binary resource request.
	 * @param sessionManager Manages session for binary resource creation.
	 * @param out The BinaryStreamSerializer owns an output stream to the http response.
	 */
	abstract protected void writeBinaryInOutputStream(I input, SessionManager sessionManager,BinaryResultStreamSerializer.BinaryStreamSerializer out);

	/**
	 * Returns null so ApiServlet serializes no JSON; the body is the raw bytes written here.
	 */
	@Override
	protected ApiResponse<VoidObject> process(I input, SessionManager sessionManager, HttpServletResponse resp, OutputStream out) {
		if (logger.isVerboseEnabled()) {
			logger.verbose("Copying binary input stream to response out");
		}

		Stopwatch stopWatch = Stopwatch.createStarted();
		String binaryName = getBinaryFileName(input, sessionManager);
		if (StringUtils.isNotEmpty(binaryName)) {
			// Must be set before any content is written, since headers cannot change once the
			// response is committed. The name is sent quoted in ASCII and percent-encoded in UTF-8.
			String asciiName = binaryName.replaceAll("[^\\x20-\\x7E]|[\"\\\\]", "_");
			String encodedName = URLEncoder.encode(binaryName, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A");
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + asciiName + "\"; filename*=UTF-8''" + encodedName);
		}
		BinaryResultStreamSerializer.BinaryStreamSerializer binarySerializer = new BinaryResultStreamSerializer.BinaryStreamSerializer(out);
		try {
			writeBinaryInOutputStream(input, sessionManager, binarySerializer);
		} finally {
			// The serializer is closed even when writing fails.
			binarySerializer.close();
		}
		// Reached only on success. The byte count is read after the close.
		logger.verbose(binarySerializer.getCount() + " bytes of content have been written to response in " + stopWatch.toString());
		return null;
	}
}
