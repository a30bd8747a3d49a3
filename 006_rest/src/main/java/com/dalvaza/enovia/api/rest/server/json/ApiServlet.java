package com.dalvaza.enovia.api.rest.server.json;

import com.dalvaza.enovia.api.client.ClientFactory;
import com.dalvaza.enovia.api.client.ClientStatus;
import com.dalvaza.enovia.api.client.NotConnectedException;
import com.dalvaza.enovia.api.container.DataModel;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;
import com.dalvaza.enovia.api.container.helper.SecurityHelper;
import com.dalvaza.enovia.api.container.indexation.CVGraphManager;
import com.dalvaza.enovia.api.container.indexation.impl.DefaultCVGraphManager;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.Payload;
import com.dalvaza.enovia.api.rest.server.ApiSession;
import com.dalvaza.enovia.api.rest.server.EnoviaPrincipal;
import com.dalvaza.enovia.api.rest.server.SessionFactory;
import com.dalvaza.enovia.api.rest.server.SessionInfos;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.enovia.api.rest.server.impl.SimpleSessionFactory;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.dalvaza.enovia.api.serialization.SerializationManager;
import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CryptUtils;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is a generic skeleton route servlet, that can be extended to provide custom route (I,O specific) methods.<br>
 * This generic servlet provide the following functionalities :<br>
 * - session management for general processing (working with the session manager has more session informations) <br>
 * - authentication/ general security exception and errors handling<br>
 * 
 * @param <I> Input class for the route.
 * @param <O> Output class containing data of the route.
 */
public abstract class ApiServlet<I, O extends Payload> extends HttpServlet {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1;

	/** Logger for this class **/
	protected static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(ApiServlet.class);

	/** Session infos key in http session **/
	private static final String API_SESSION_KEY = "ApiSession";

	/**
	 * Header or parameter name carrying the encrypted CAS passphrase.
	 */
	public static final String CAS_PASSPHRASE_HEADER = "erAgentPassphrase";
	
	/**
	 * Validation passphrase name in request header or parameters
	 */
	public static final String CAS_VALIDATION_PASSPHRASE_HEADER_PARAMETER = "erAgentValidationPassphrase";
	

	/**
	 * Session factory used by servlet (can be set only once)
	 */
	private SessionFactory sessionFactory;
	
	// Failure test mode
	private static final String FAIL_AFTER_CONFIGURATION_KEY = "fail.after.seconds";
	private static final String FAIL_HTTP_CODE = "fail.http.code";
	/**
	 * Reference point for fail.after.seconds. It is taken once when the servlet instance is
	 * created, so the delay counts from instantiation, not from the first request.
	 */
	private final long startTimeInSeconds = DateTimeWrapper.now().to(TimeUnit.SECONDS);
	/**
	 * Starts at zero, so the 30-second gate in handleTestFailure lets the first request through to
	 * the configuration check.
	 */
	private final AtomicLong lastCheckTime = new AtomicLong(0);

	/**
	 * Can be called at most once, and a second call throws even with the same factory. If it is
	 * never called, the first GET or POST installs SimpleSessionFactory, and this setter then
	 * refuses too.
	 */
	public void setSessionFactory (SessionFactory sessionFactory) {
		if (this.sessionFactory != null) {
			throw new IllegalStateException("Session factory is already set, cannot override");
		}
		this.sessionFactory = sessionFactory;
	}

	/**
	 * Only a factory that was set or lazily installed is destroyed. A servlet that never served a
	 * request and had none set does nothing.
	 */
	@Override
	public void destroy() {
		if (sessionFactory != null) {
			sessionFactory.destroy();
		}
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Content type and encoding must be set before getOutputStream and before any write. The
		// writer shields the servlet stream, so out.close() only flushes and the stream stays
		// usable by sendError and by process.
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		ServletOutputStream outputStream = resp.getOutputStream();
		Writer out = new NonClosingUTF8Writer(outputStream);
		
		if (sessionFactory == null) {
			sessionFactory = SimpleSessionFactory.getInstance();
		}
		
		// A servlet that does not allow GET answers 405 before any session or CAS work.
		if (!isGet()) {
			resp.sendError(405);
			out.close();
			return;
		}
		
		// When this returns true, an error status has already been sent for the test failure mode.
		if (handleTestFailure(resp)) {
			out.close();
			return;
		}
		
		if (logger.isVerboseEnabled()) {
			logger.verbose("Handling get on path '{}' with sessionId '{}'", req.getServletPath(), req.getSession().getId());
		}
		
		// On false, handleCAS has already written a JSON error body, so nothing more is written
		// here.
		if (!handleCAS(req, out)) {
			return;
		}
		
		// A failed CAS check is answered with a bare HTTP 403, not with a JSON ApiResponse.
		if (!checkCASSession(req)) {
			resp.sendError(403);
			out.close();
			return;
		}
		
		final SessionManager sessionManager;
		final ApiResponse<O> response ;
		try {
			sessionManager = getSessionManager(req);
			
			// A missing session is reported in a JSON body rather than by an HTTP status, and the
			// input is never parsed.
			if(isAuthenticationRequired() && !sessionManager.getSession().isPresent()) {
				writeResponse(ApiResponse.authenticationRequired(), out);
				return;
			}
			
			//Parse Http request parameters 
			I input = parseRequestParameters(getRequestParameters(req));
			
			// Any exception from parsing or from process becomes a JSON error response written to
			// the same writer.
			response = process(input, sessionManager, resp, outputStream);
		} catch (Exception e) {
			logger.error("An error has occured while processing request", e);
			try {
				writeResponse(ApiResponse.error("An error has occured while processing request",
						e), out);
			} catch (Exception writeResponseException) {
				logger.error("An error has occured while writting response", writeResponseException);
			}
			return;
		}
		
		// A null response means process wrote the body itself, as BinaryServlet does, so nothing
		// is serialized.
		if (response != null) {
			try {
				writeResponse(response, out);
			} catch(Throwable e) {
				onSendError(sessionManager, response, e);
				logger.error("An error has occured while writting response", e);
			}			
		}
	}
	
	/**
	 * Handle CAS request
	 * @throws IOException 
	 */
	private boolean handleCAS(HttpServletRequest req, Writer out) throws IOException  {
		// Check CAS user session validity.
		if (logger.isVerboseEnabled()) {
			// At verbose level every header, cookie and session attribute value is logged exactly
			// as received.
			logger.verbose("+++++++++++++++++++++++++++++ BEGIN REQUEST DUMP +++++++++++++++++++++++++++++");
			Enumeration<String> headerNames = req.getHeaderNames();
			while(headerNames.hasMoreElements()) {
				String currentHeader = headerNames.nextElement();
				logger.verbose("Header[{}]->[{}]", currentHeader, req.getHeader(currentHeader));
			}
			if (req.getCookies() != null) {
				for(Cookie currentCookie : req.getCookies()) {
					logger.verbose("Cookie[{}]->[{}]", currentCookie.getName(), currentCookie.getValue());
				}						
			} else {
				logger.verbose("No Cookies");
			}
			if (req.getSession(false) != null) {
				logger.verbose("SessionId->[{}]", req.getSession().getId());				
				Enumeration<String> attributesNames = req.getSession().getAttributeNames();
				while(attributesNames.hasMoreElements()) {
					String currentAttr = attributesNames.nextElement();
					logger.verbose("Session[{}]->[{}]", currentAttr, req.getSession().getAttribute(currentAttr));					
				}
			}
			logger.verbose("+++++++++++++++++++++++++++++ END REQUEST DUMP +++++++++++++++++++++++++++++");			
		}
		// An existing CAS session needs no setup, so this returns before any request parameter is
		// read.
		if (sessionFactory.isCASSession(req)) {
			return true;
		}
		// A CAS request without a CAS session gets a new session built from the role, vault,
		// tenant and passphrase request parameters.
		if (sessionFactory.isCASRequest(req)) {
			if (logger.isVerboseEnabled()) {
				logger.verbose("CAS Session detected");
			}
			final String requestedRole = req.getParameter("role");
			final String requestedVault = req.getParameter("vault");
			final String requestedTenant = req.getParameter("tenant");
			String passphrase = req.getParameter("passphrase");
			
			// Passphrase is optional
			// Decrypt it if not null
			if (StringUtils.isNotEmpty(passphrase)) {
				// handleCAS runs outside the try block of doGet and doPost, so this exception
				// propagates to the container instead of becoming a JSON error.
				try {
					passphrase = CryptUtils.decrypt(passphrase, SecurityHelper.getEncryptionKey());						
				} catch (Exception e) {
					throw new IllegalStateException("Cannot decrypt passphrase", e);
				}					
			}
			
			// Session needs to be created
			ApiSession apiSession;
			try {
				// A null login selects the CAS branch of createSession. An empty passphrase there
				// falls back to the erAgentPassphrase header or parameter.
				apiSession = getSessionManager(req).createSession(null, 
						requestedRole, 
						null, 
						passphrase,
						requestedVault,
						requestedTenant,
						false);					
			} catch(NotConnectedException e) {
				// Both failure paths invalidate the HTTP session, which drops the stored session
				// infos, then answer in JSON and return false.
				logger.error("ENOVIA Connection lost", e);
				try {
					logger.error("Invalidating session '{}'", req.getSession().getId());
					req.getSession().invalidate();
					writeResponse(ApiResponse.connectionLost(), out);					
				} catch(Exception e2) {
					logger.error("Failed to write response", e2);
					e2.printStackTrace();	
				}					
				return false;
			} catch (Throwable e) {
				logger.error("Failed to create CAS Api Session", e);
				try {
					logger.error("Invalidating session '{}'", req.getSession().getId());
					req.getSession().invalidate();
					writeResponse(ApiResponse.notAllowed("Failed to authenticate CAS user : " + e.getMessage(), e), out);	
				} catch(Exception e2) {
					logger.error("Failed to write response", e2);
					e2.printStackTrace();						
				}					
				return false;
			}
			logger.infoTenant(apiSession.getSessionInfos().getTenant(),"CAS Session created with login='{}', role='{}', vault='{}'", 
					apiSession.getSessionInfos().getLogin(),
					apiSession.getSessionInfos().getRole(),
					apiSession.getSessionInfos().getVault()
					);
		}
		// ======= END OF CAS PASSPHRASE VALIDITY CHECK ==============
		return true;
	}
	
	/**
	 * Check CAS session
	 */
	private boolean checkCASSession(HttpServletRequest req) {
		// Only CAS requests are checked here; every other request passes.
		if (!sessionFactory.isCASRequest(req)) {
			return true;
		}
		
		// Subclasses switch validation off by overriding doValidatePassphrase.
		if (!doValidatePassphrase()) {
			return true;
		}
		
		Optional<ApiSession> session = getSessionManager(req).getSession();
		if (!session.isPresent()) {
			
			if (logger.isVerboseEnabled()) {
				logger.verbose("Cannot check CAS session on a non present session");
			}
			return false;
		}
		
		final ApiSession apiSession = session.get();
		
		// A session already valid skips the passphrase. Otherwise a validation passphrase must
		// come with this request.
		if (apiSession.isValid()) {
			if (logger.isVerboseEnabled()) {
				logger.verbose("Session is valid, no need to check it");
			}
			return true;
		}		
		
		if (StringUtils.isEmpty(req.getHeader(CAS_VALIDATION_PASSPHRASE_HEADER_PARAMETER)) &&
			StringUtils.isEmpty(req.getParameter(CAS_VALIDATION_PASSPHRASE_HEADER_PARAMETER))
				) {
			logger.error("Someone is trying to access session without providing a valid passphrase in request (no parameter found)");
			return false;
		}
		
		final String validationPassphrase;
		// When both are present, the header wins over the request parameter.
		if (StringUtils.isNotEmpty(req.getHeader(CAS_VALIDATION_PASSPHRASE_HEADER_PARAMETER))) {
			validationPassphrase = req.getHeader(CAS_VALIDATION_PASSPHRASE_HEADER_PARAMETER);
		} else if (StringUtils.isNotEmpty(req.getParameter(CAS_VALIDATION_PASSPHRASE_HEADER_PARAMETER))) {
			validationPassphrase = req.getParameter(CAS_VALIDATION_PASSPHRASE_HEADER_PARAMETER);
		} else {
			validationPassphrase = null;
		}
		
		// A false result leads the caller to send a 403.
		if (StringUtils.isEmpty(validationPassphrase) || !apiSession.validateSession(validationPassphrase)) {
			logger.error("The user has provided an invalid validation passphrase");
			return false;
		}
		
		if (logger.isVerboseEnabled()) {
			logger.verbose("Validation passphrase has been accepted");
		}
		
		return true;
	}

	/**
	 * Post implementation.
	 * @param req Current http request.
	 * @param resp Current http response (output stream).
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Same order of steps as doGet. The only difference is the fallback to the request body
		// for input.
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		ServletOutputStream outputStream = resp.getOutputStream();
		Writer out = new NonClosingUTF8Writer(outputStream);
		
		if (sessionFactory == null) {
			sessionFactory = SimpleSessionFactory.getInstance();
		}
		
		if (!isPost()) {
			resp.sendError(405);
			out.close();
			return;
		}
		
		if (handleTestFailure(resp)) {
			out.close();
			return;
		}
		
		if (logger.isVerboseEnabled()) {
			logger.verbose("Handling post on path '{}' with sessionId '{}'", req.getServletPath(), req.getSession().getId());
		}
		
		if (!handleCAS(req, out)) {
			return;
		}
		
		if (!checkCASSession(req)) {
			resp.sendError(403);
			out.close();
			return;
		}
		
		final SessionManager sessionManager;
		final ApiResponse<O> response ;
		try {
			sessionManager = getSessionManager(req);

			if(isAuthenticationRequired() && !sessionManager.getSession().isPresent()) {				
				writeResponse(ApiResponse.authenticationRequired(), out);
				return;				
			}
			
			//Parse Http request parameters 
			I input = parseRequestParameters(getRequestParameters(req));
			
			// Query parameters take precedence, and the body is read only when
			// parseRequestParameters returns null. The default implementation always returns null.
			if(input == null) {
				//Parse Http request content
				input = getParsedInput(req, sessionManager);
			}
			
			response = process(input, sessionManager, resp, outputStream);
		} catch (Exception e) {
			logger.error("An error has occured while processing request", e);
			try {
				writeResponse(ApiResponse.error("An error has occured while processing request",
						e), out);				
			} catch(Exception e2) {
				logger.error("An error has occured while responding with error", e2);
			}
			return;
		}

		// A null response means process wrote the body itself.
		if (response != null) {
			try {
				writeResponse(response, out);					
			} catch(Throwable e) {
				logger.error("An error has occured while writing API response {}", e, response);
				onSendError(sessionManager, response, e);
			}			
		}		
	}
	
	/**
	 * Returns true when the request must stop. Failure needs fail.after.seconds set to a long, and
	 * fail.http.code defaults to 503. For example, with fail.after.seconds=600 every request fails
	 * from ten minutes after the servlet was created.
	 */
	private boolean handleTestFailure(HttpServletResponse resp) {
		if ((DateTimeWrapper.now().to(TimeUnit.SECONDS) - lastCheckTime.get()) > 30) {
			// Check expected configuration
			if (new File("/home/poduser").exists() && new File("/home/poduser").isDirectory()) {
				return false;
			}
			
			String failAfterSecondsStr = ConnectorsEnvironment.getInstance().getEnvironmentProperty(FAIL_AFTER_CONFIGURATION_KEY);
			if (StringUtils.isEmpty(failAfterSecondsStr)) {
				return false;
			}
			
			Long failAfterSeconds;
			try {
				failAfterSeconds = Long.parseLong(failAfterSecondsStr);
			} catch(NumberFormatException e) {
				logger.error("Environment config key '{}' is not a correct long value '{}'", FAIL_AFTER_CONFIGURATION_KEY, failAfterSecondsStr);
				return false;
			}
			
			if (DateTimeWrapper.now().to(TimeUnit.SECONDS) >= (startTimeInSeconds + failAfterSeconds)) {
				// Fail now !
				String failHttpCode = ConnectorsEnvironment.getInstance().getEnvironmentProperty(FAIL_HTTP_CODE);
				try {
					if (StringUtils.isEmpty(failHttpCode)) {
						resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
					} else {
						// If the code does not parse, no status is sent, but the method still
						// returns true below, so the request ends here.
						try {
							resp.sendError(Integer.parseInt(failHttpCode));
						} catch(NumberFormatException e) {
							logger.error("Environment config key '{}' is not a correct int value '{}'", FAIL_HTTP_CODE, failHttpCode);
						}
					}
				} catch(IOException ioException) {
					logger.error("Cannot write error code into response for test purpose", ioException);
					// Even when sendError itself fails, the request is stopped.
					return true;
				}
				logger.error("\n****************************************************************\n" +
						"AGENT IS IN FAILURE TEST MODE IT WILL RETURN AN ERROR CODE INSTEAD OF NORMAL RESPONSE \n" +
						"****************************************************************\n");				
				return true;
			}
		}
		return false;
	}
		
	
	/**
	 * Resolves the caller first from the HTTP session attribute, then from an EnoviaPrincipal. The
	 * returned manager captures that snapshot, so its getSession keeps answering from it even
	 * after its createSession stores new infos.
	 */
	private SessionManager getSessionManager(final HttpServletRequest req) {
		final Object sessionInfosObject;
		
		// getSession() creates an HTTP session when none exists, so every call here leaves one
		// behind.
		if (req.getSession().getAttribute(API_SESSION_KEY) != null) {
			sessionInfosObject = req.getSession().getAttribute(API_SESSION_KEY);
			if (logger.isVerboseEnabled()) {
				logger.verbose("Session mode found with user '{}'", ((SessionInfos) sessionInfosObject).getLogin());
			}
		} else if (req.getUserPrincipal() != null) {
			if (logger.isVerboseEnabled()) {
				logger.verbose("Found a user principal");
			}
			if ( req.getUserPrincipal() instanceof EnoviaPrincipal) {
				final EnoviaPrincipal principal = (EnoviaPrincipal) req.getUserPrincipal();				
				// Infos built from a principal are created for each request and are not stored in
				// the HTTP session.
				sessionInfosObject = sessionFactory.createSessionInfos(
																principal.getLogin(),
																principal.getRole(),
																principal.getVault(),
																principal.getTenant(),
																false,
																req.getSession().getId()
																); 
			} else {
				logger.warn("User principal of type '{}' is not supported", req.getUserPrincipal().getClass().getName());
				// This attribute was already found null above, so an unsupported principal is
				// treated as unauthenticated.
				sessionInfosObject = req.getSession().getAttribute(API_SESSION_KEY);
			}			
		} else {
			logger.info("No session nor principal found, user not authenticated");
			sessionInfosObject = null;
		}
		
		return new SessionManager() {

			@Override
			public Optional<ApiSession> getSession() {
				if (sessionInfosObject == null) {
					return Optional.absent();
				}
				
				// A foreign type under API_SESSION_KEY is reported as a corrupt session rather
				// than treated as anonymous.
				if (! (sessionInfosObject instanceof SessionInfos) ) {
					throw new IllegalStateException("Wrong type '" + sessionInfosObject.getClass().getName() + "' is not a valid type for session informations (session corrupted)");
				}
				
				return sessionFactory.getSession((SessionInfos) sessionInfosObject);
			}

			@Override
			public ApiSession createSession(String login,
					String role,
					String caslogin,
					String passphrase,
					String vault,
					String tenant,
					boolean doValidation
					)  throws Exception {
				
				if (logger.isVerboseEnabled()) {
					logger.verbose("Creating a new session for user '{}'", login );
				}
				
				final ApiSession session;
				// An empty login means a CAS session; a non-empty one means a technical user
				// session.
				if (StringUtils.isEmpty(login)) {
					// Create a CAS session
					String passphrase_ = null;
					// Passphrase order is the argument, then the erAgentPassphrase header, then
					// the parameter. Header and parameter values are decrypted, and a decryption
					// error propagates to the caller.
					if (StringUtils.isEmpty(passphrase)) {
						if (StringUtils.isEmpty(req.getHeader(CAS_PASSPHRASE_HEADER))) {
							if (StringUtils.isEmpty(req.getParameter(CAS_PASSPHRASE_HEADER))) {
								passphrase_ = null;
							} else {
								passphrase_ = CryptUtils.decrypt(req.getParameter(CAS_PASSPHRASE_HEADER), SecurityHelper.getEncryptionKey());
							}
						} else {
							passphrase_ = CryptUtils.decrypt(req.getHeader(CAS_PASSPHRASE_HEADER), SecurityHelper.getEncryptionKey());
						}
					} else {
						passphrase_ = passphrase;
					}
					// A missing passphrase only logs a warning; session creation still proceeds.
					if(StringUtils.isEmpty(passphrase_) ) {
						logger.warn("No passphrase provided");
					} else if (logger.isVerboseEnabled()) {
						logger.verbose("Passphrase loaded");
					}
					
					session = sessionFactory.createCASSession(req,
							passphrase_,
							role,
							vault,
							tenant,
							caslogin,
							false,
							doValidation);
				} else {
					// Create a technical user session
					session = sessionFactory.createSession(login, role, caslogin, vault, tenant, doValidation);
				}
				
				// Set the user in session
				if (session != null) {
					if (logger.isVerboseEnabled()) {
						logger.verbose("Setting session infos for user '{}'", login);
					}
					// Storing the infos lets later requests in this HTTP session resolve through
					// the first branch of getSessionManager.
					req.getSession().setAttribute(API_SESSION_KEY, session.getSessionInfos());					
				}
				
				return session;
			}

			@Override
			public ApiSession fork(String login, String role, String casLogin, String vault, String tenant,
					boolean doValidation) throws Exception {
				// The passphrase is passed as null, so a CAS fork reads it from the request header
				// or parameter.
				return createSession(login, role, casLogin, null, vault, tenant, doValidation);
			}
		};
	}

	/**
	 * Get Input typed object from request content.
	 * @param req Current http request.
	 * @return Object bound to current request with service type of route.
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private I getParsedInput(HttpServletRequest req, SessionManager sessionManager) throws Exception {
		// The body can be read only once, and the stream is closed whatever happens. Without a
		// session, input is deserialized with no context. With one, the server version and data
		// models come from that session.
		InputStream inputStream = req.getInputStream();

		try {
			if (!sessionManager.getSession().isPresent()) {
				return (I) SerializationManager.getInstance()
						.getSerializer()
						.deSerialize(getInputClassMapping(), new InputStreamReader(inputStream, StandardCharsets.UTF_8));				
			} else {
				final ApiSession session = sessionManager.getSession().get();
				return (I) SerializationManager.getInstance()
						.getSerializer()
						.deSerialize(getInputClassMapping(), new InputStreamReader(inputStream, StandardCharsets.UTF_8), 
								new SerializationContext() {
									@Override
									public EnoviaServerVersion getEnoviaVersion() {
										return session.getServerVersion();
									}

									@Override
									public DataModel getDataModel(long schemaId) {
										return session.getDataModel(schemaId);
									}

									@Override
									public CVGraphManager<?> getCvGraphManager() {
										// The graph manager is the default configuration, not one
										// taken from the session.
										return DefaultCVGraphManager.defaultAvailableConfig();
									}

									
								});
			}
		} finally {
			inputStream.close();
		}
	}

	/**
	 * Write http response with serialized input object.
	 * @param response The data to write.
	 * @param out The writer that will write the response.
	 * @throws IOException
	 * @throws Exception
	 */
	private void writeResponse(ApiResponse<O> response, Writer out) throws UnsupportedEncodingException, IOException, Exception {
		// Error responses are logged here as well, so each error path leaves a log line even if
		// serialization then fails.
		if (response.getStatus() == ApiResponse.ResponseStatus.error) {
			if (StringUtils.isNotEmpty(response.getErrorMessage())) {
				if (StringUtils.isNotEmpty(response.getRemoteStackTrace())) {
					logger.error("An error has occured '{}' {}", response.getErrorMessage(), response.getRemoteStackTrace());
				} else {
					logger.error("An error has occured '{}'", response.getErrorMessage());
				}
			} else if (StringUtils.isNotEmpty(response.getRemoteStackTrace())) {
				logger.error("An error has occured '{}'", response.getRemoteStackTrace());
			}
		}
		
		SerializationManager.getInstance()
			.getSerializer()
			.serialize(response, out);
	}
	
	/**
	 * Get request parameters. Parameters could be used 
	 * to avoid parse http request content.
	 * @param request Current http request.
	 * @return Java Map containing HttpRequest parameters.
	 */
	private Map<String,String> getRequestParameters(HttpServletRequest request)
	{
		// Multi-valued parameters keep only their first value. Names are unique, so build() never
		// meets duplicate keys.
		ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
		@SuppressWarnings("rawtypes")
		Enumeration parameters = request.getParameterNames();

		while(parameters.hasMoreElements())
		{
			String name = (String) parameters.nextElement();
			builder.put(name, request.getParameter(name));
		}

		return builder.build();
	}

	/** Retrieve clients statuses informations. */
	protected Collection<ClientStatus> getClientStatuses() throws Exception {
		return ClientFactory.getInstance().getAllClientStatuses();
	}

	/** Parse Http request parameters to extract a typed input object from query parameters. */
	protected I parseRequestParameters(Map<String, String> parameters) {
		// The default returns null, so GET hands null input to process and POST falls back to the
		// JSON body.
		return null;
	}

	/**
	 * Implement this method with call which use a particular service.
	 * @param input Object data which is the input of the service.<br>
	 * It comes from Json conversion for a POST method, and from HTTP Query 
	 * parameters for a GET method.
	 * @param sessionManager Current user session manager.
	 * @param resp Current http response.
	 * @param out An output stream to the http response.
	 * @return Response object with some output object (query output result for query route for example).
	 * It is serialized into JSON format before the http response return.
	 */
	protected abstract ApiResponse<O> process(I input, SessionManager sessionManager, HttpServletResponse resp, OutputStream out);

	/**
	 * Return the current input class mapping.
	 * @return The current input class mapping reference.
	 */
	protected abstract Class<?> getInputClassMapping();

	/**
	 * Check if the allowed method is GET.
	 * @return True if the allowed method is GET, false otherwise.
	 */
	protected abstract boolean isGet();

	/**
	 * Check if the allowed method is POST.
	 * @return True if the allowed method is POST, false otherwise.
	 */
	protected abstract boolean isPost();

	/** 
	 * Check if servlet need an authenticated user. 
	 * @return true if the servlet need an authenticated user; false otherwise.
	 */
	protected abstract boolean isAuthenticationRequired();
	
	/**
	 * Check if passphrase validation should be done
	 */
	protected boolean doValidatePassphrase() {
		// The default is true: CAS requests need a valid session or a matching validation
		// passphrase.
		return true;
	}
	
	/**
	 * Agent UID
	 */
	protected String getAgentUID() {
		// Needs a factory, either set or installed by a first request; otherwise sessionFactory is
		// null here.
		return sessionFactory.getAgentUID();
	}
	
	/**
	 * Admin tenant
	 */
	protected String getAdminTenant() {
		return sessionFactory.getAdminTenant();
	}
	
	/** When a response can't be send, this method will be called
	 * 
	 * @param e
	 */
	protected abstract void onSendError(SessionManager sessionManager, ApiResponse<?> response, Throwable e);
}
