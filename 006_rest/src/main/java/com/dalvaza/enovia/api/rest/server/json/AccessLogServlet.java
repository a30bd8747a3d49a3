/*
 * Wraps another ApiServlet so that each GET or POST call is handled by it unchanged, with an
 * access line logged just before and just after the delegated call. The wrapped servlet gets the
 * init config and the session factory. Every overridden hook (process, error handling, input
 * class, allowed methods, authentication flag) is forwarded to it as well. traceAccess builds the
 * log line from the request URI, remote host, request parameters and session attributes. It does
 * this only when the trace.access environment property reads as true.
 */
package com.dalvaza.enovia.api.rest.server.json;

import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.Payload;
import com.dalvaza.enovia.api.rest.server.SessionFactory;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Wraps an API servlet and logs access before and after each GET and POST call
 * when the "trace.access" environment property is enabled.
 */
@SuppressWarnings("unchecked")
public class AccessLogServlet<I, O extends Payload> extends ApiServlet<I, O> {

	private static final long serialVersionUID = 1L;

    private static final String POST_METHOD = "POST";
    private static final String GET_METHOD = "GET";
    private static final String BEFORE_PREFIX = "[BEFORE]";
    private static final String AFTER_PREFIX = "[AFTER]";

    /** Simple Logger for this class */
    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(AccessLogServlet.class);

    /**
     * Target of every delegated call; it is set once in the constructor and never replaced.
     */
    private final ApiServlet<I,O> wrappedServlet;
    
    /**
     * Constructor
     *
     * @param wrappedServlet servlet to wrap
     */
    public AccessLogServlet(final ApiServlet<I,O> wrappedServlet) {
        this.wrappedServlet = wrappedServlet;
    }
    
    @Override
    protected void doGet(final HttpServletRequest req,
            final HttpServletResponse resp) throws ServletException,
            IOException {
    	// There is no try/finally here, so if the wrapped call throws, only the [BEFORE] line is
    	// logged for this request.
    	this.traceAccess(GET_METHOD, BEFORE_PREFIX, req);
        this.wrappedServlet.doGet(req, resp);
        this.traceAccess(GET_METHOD, AFTER_PREFIX, req);
    }

    @Override
    protected void doPost(final HttpServletRequest req,
            final HttpServletResponse resp) throws ServletException,
            IOException {
    	// Same before/after bracketing as doGet, tagged POST instead.
    	this.traceAccess(POST_METHOD, BEFORE_PREFIX, req);
        this.wrappedServlet.doPost(req, resp);
        this.traceAccess(POST_METHOD, AFTER_PREFIX, req);
    }
    
    @Override
    public void setSessionFactory(final SessionFactory sessionFactory) {
        // Stored on both this wrapper and the wrapped servlet, so the two hold the same factory.
        super.setSessionFactory(sessionFactory);
        this.wrappedServlet.setSessionFactory(sessionFactory);
    }

    @Override
    public void init(final ServletConfig config) throws ServletException {
        // Only the wrapped servlet receives the config here.
        this.wrappedServlet.init(config);
    }

    private void traceAccess(String httpMethod, String requestBeforeOrAfter, HttpServletRequest request) {
        // The property is read again on each call; a missing value or anything other than "true"
        // (ignoring case) makes parseBoolean return false, and nothing is logged.
        if (!Boolean.parseBoolean(ConnectorsEnvironment.getInstance()
                                                       .getEnvironmentProperty("trace.access"))) {
           return;
        }
        final String url = request.getRequestURI();
        final String remoteHost = request.getRemoteHost();
        // A HashMap is used, so parameters and session attributes appear in no fixed order in the
        // log line.
        final Map<String, String> parameters = Maps.newHashMap();
        final Enumeration<String> typeEnum = request.getParameterNames();

        while (typeEnum.hasMoreElements()) {
            final String name = typeEnum.nextElement();

            // getParameter returns only the first value, so a repeated parameter is logged once
            // with its first value. A password, passphrase or CAS ticket is logged masked.
            if (request.getParameter(name) != null) {
                parameters.put(name, StringUtils.containsIgnoreCase(name, "pass") || "ticket".equals(name) ? "***" : request.getParameter(name));
            }
        }

        final Map<String, Object> sessionAttributes = Maps.newHashMap();
        // getSession() with no argument creates an HTTP session when the request has none, so
        // tracing can start a session.
        final Enumeration<String> attrEnum = request.getSession()
                                                    .getAttributeNames();

        while (attrEnum.hasMoreElements()) {
            final String name = attrEnum.nextElement();

            // Attributes whose value is null are skipped, like null parameters above.
            if (request.getSession()
                       .getAttribute(name) != null) {
                sessionAttributes.put(name, request.getSession()
                                                   .getAttribute(name));
            }
        }

        // For example, a GET to /items from host1 with id=42 and password=x gives "[BEFORE] - GET
        // - [remoteHost='host1'] : /items, parameters=['id'='42', 'password'='***']", with
        // parameters possibly in the other order.
        final StringBuilder sb = new StringBuilder(requestBeforeOrAfter).append(" - ").append(httpMethod).append(" - ")
                                                                      .append("[remoteHost='").append(remoteHost)
                                                                      .append("'] : ").append(url);

        // An empty map adds no parameters section at all, rather than an empty list.
        if (!parameters.isEmpty()) {
            sb.append(", parameters=['")
              .append(Joiner.on("', '")
                            .join(Iterables.transform(parameters.entrySet(), new Function<Map.Entry<String, String>, String>() {
                            	@Override
                                public String apply(final Map.Entry<String, String> item) {
                                    // Each entry is rendered as key'='value; the joiner's "', '"
                                    // and the opening "['" supply the surrounding quotes.
                                    return new StringBuilder(item.getKey()).append("'='")
                                                                           .append(item.getValue())
                                                                           .toString();
                                }
                            })))
              .append("]");
        }

        if (!sessionAttributes.isEmpty()) {
            sb.append(", session=['")
              .append(Joiner.on("', '")
                            .join(Iterables.transform(sessionAttributes.entrySet(),
                                    new Function<Map.Entry<String, Object>, String>() {
                                      	@Override
                                        public String apply(final Map.Entry<String, Object> item) {
                                            // Session values are rendered through their
                                            // toString(), so the text depends on each attribute's
                                            // class.
                                            return new StringBuilder(item.getKey()).append("'='")
                                                                                   .append(item.getValue())
                                                                                   .toString();
                                        }
                                    })))
              .append("]");
        }

        AccessLogServlet.logger.info(sb.toString());
    }

	@Override
	protected ApiResponse<O> process(I input, SessionManager sm, HttpServletResponse resp, OutputStream out) {
		// Processing is fully delegated; this wrapper only adds logging around doGet and doPost.
		return this.wrappedServlet.process(input, sm, resp, out);
	}

	@Override
	protected void onSendError(SessionManager sm, ApiResponse<?> payload,
			Throwable t) {
		this.wrappedServlet.onSendError(sm, payload, t);
	}

    @Override
    protected Class<?> getInputClassMapping() {
       // Hooks like this one return the wrapped servlet's answer, so the wrapper accepts the same
       // input type, methods and authentication rule.
       return wrappedServlet.getInputClassMapping();
    }
    
    @Override
    protected boolean isGet() {
    	return wrappedServlet.isGet();
    }
    
    @Override
    protected boolean isPost() {
    	return wrappedServlet.isPost();
    }
    
    @Override
    protected boolean isAuthenticationRequired() {
    	return wrappedServlet.isAuthenticationRequired();
	}
    
}
