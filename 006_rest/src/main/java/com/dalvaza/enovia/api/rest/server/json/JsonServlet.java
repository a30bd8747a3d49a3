package com.dalvaza.enovia.api.rest.server.json;

import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.Payload;
import com.dalvaza.enovia.api.rest.server.SessionManager;

import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStream;

/**
 * This class is a generic skeleton route servlet, that can be extended to provide custom JSON route (I,O specific) methods.<br>
 * 
 * @param <I> Input class for the route.
 * @param <O> Output class containing data of the route.
 */
public abstract class JsonServlet<I, O extends Payload> extends ApiServlet<I, O> {
		
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1;

	/**
	 * Intentionally empty: JSON routes do nothing extra when a response cannot be written, beyond
	 * ApiServlet's logging.
	 */
	@Override
	protected void onSendError(SessionManager sessionManager, ApiResponse<?> response, Throwable e) {
	}

	@Override
	protected ApiResponse<O> process(I input, SessionManager sessionManager, HttpServletResponse resp, OutputStream out) {
		// The raw response and stream are dropped, so JSON routes cannot write the body directly
		// and must return a response.
		return process(input, sessionManager);
	}

	protected abstract ApiResponse<O> process(I input, SessionManager sessionManager);
	
}
