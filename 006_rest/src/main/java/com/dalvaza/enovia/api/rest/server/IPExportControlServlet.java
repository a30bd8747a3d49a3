/*
 * Answers GET requests with a JSON object giving the session's login state and, when logged in,
 * the user, a restricted-interface string and a login location. Every platform class is reached by
 * reflection from a class name, so none of them is needed at compile time. doGet first calls
 * isLoggedIn, then obtains the context with getContext and hands it to getUser, getInterfaces and
 * getPhysicalLocation. Failures while reading interfaces or location become "_error" fields, while
 * failures in isLoggedIn, getContext or getUser propagate out of doGet. No per-request state is
 * kept, and classes and methods are looked up again on each call.
 */
package com.dalvaza.enovia.api.rest.server;

import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonWriter;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Only doGet is overridden, so other HTTP methods get HttpServlet's default handling.
 */
@WebServlet("/enovia-agent/ipexportcontrol")
public class IPExportControlServlet extends HttpServlet {

	/**
	 * Shared by all requests; it records each reflective failure before that failure is rethrown.
	 */
	private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(IPExportControlServlet.class);
	
	private static final long serialVersionUID = 2951573934110230743L;
	/**
	 * These names are resolved at run time with Class.forName; a missing class surfaces as an
	 * exception only when its method is first called.
	 */
	private static final String FRAMEWORK_CLASS = "com.matrixone.servlet.Framework";
	private static final String PERSON_UTIL_CLASS = "com.matrixone.apps.domain.util.PersonUtil";
	private static final String JPO_CLASS = "matrix.db.JPO";
	/**
	 * The only class whose absence is tolerated: if it cannot be loaded, getInterfaces falls back
	 * to the JPO call.
	 */
	private static final String EXPORTCONTROL_CLASS = "com.dassault_systemes.cv.security.ExportControl";
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		// Fields are added in call order and written once at the end; an exception from
		// isLoggedIn, getContext or getUser aborts before anything is written.
		final JsonObjectBuilder builder = Json.createObjectBuilder();
		if(isLoggedIn(request)) {
			builder.add("loggedIn", true);
			
			final Object context = this.getContext(request);
			// A null context only skips the user field; it is still passed on below, where calling
			// getClass on it throws and is reported as an error field.
			if(context != null) {
				builder.add("user", getUser(context));
			}

			// Catching Throwable keeps one failed lookup from dropping the rest of the response;
			// the failure goes to the servlet log too.
			try {
				builder.add("interfaces", getInterfaces(context));
			} catch(Throwable e) {
				// Exceptions without a message, such as many NullPointerExceptions, fall back to
				// toString so the field is never null.
				builder.add("interfaces_error", e.getMessage() != null ? e.getMessage() : e.toString());
				log("Failed to get interfaces", e);
			}
			
			try {
				final String location = getPhysicalLocation(context);
				// A null location means no property map was found, so the field is left out rather
				// than written as null.
				if(location != null) {
					builder.add("location", location);
				}
			} catch(Throwable e) {
				builder.add("location_error", e.getMessage() != null ? e.getMessage() : e.toString());
				log("Failed to get location", e);
			}
			
		}else {
			// The response for an anonymous request is just {"loggedIn":false}.
			builder.add("loggedIn", false);
		}
		
		// Content type and encoding must be set before getWriter is called, because the writer's
		// charset is fixed when it is obtained.
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		JsonWriter writer = Json.createWriter(response.getWriter());
		writer.writeObject(builder.build());
		// Closing the JsonWriter also closes the response writer underneath it.
		writer.close();
	}
	
	/**
	 * Only a ClassNotFoundException triggers the fallback; any other failure inside
	 * invokeExportControl arrives as an IllegalStateException and is not retried.
	 */
	private static final String getInterfaces(Object context) {
		try {
			return invokeExportControl(context);
		} catch(ClassNotFoundException e) {
			return invokeJPO(context, "EXCPersonLicenseCheck", "getPersonRestrictedInterfacesString");
		}
	}
	
	private static final String invokeExportControl(Object context) throws ClassNotFoundException {

		// Kept outside the try so a missing class escapes as ClassNotFoundException, the signal
		// getInterfaces uses to choose the JPO path.
		@SuppressWarnings("rawtypes")
		final Class clazz = Class.forName(EXPORTCONTROL_CLASS);
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		final Constructor constructor;
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		final Method method;
		
		try {
			// Needs a public constructor taking a List; an empty list is passed.
			constructor = clazz.getConstructor(List.class);
			Object exportControl = constructor.newInstance(Collections.emptyList());
			
			// getMethod matches parameter types exactly, so the method must be declared for the
			// context's own runtime class, not a supertype.
			method = clazz.getMethod("buildIPExportQuery", context.getClass());
			Object query = method.invoke(exportControl, context);
			// A null result passes this cast; the caller's builder.add then rejects the null, and
			// the failure ends up in interfaces_error.
			return String.class.cast(query);
			
		} catch (InstantiationException e) {
			logger.error("Cannot instanciate class '{}'", e, EXPORTCONTROL_CLASS);
			throw new IllegalStateException("Cannot instanciate class '" + EXPORTCONTROL_CLASS + "'", e);
		} catch (IllegalAccessException e) {
			logger.error("Cannot access class '{}'", e, EXPORTCONTROL_CLASS);
			throw new IllegalStateException("Cannot access class '" + EXPORTCONTROL_CLASS + "'", e);
		} catch (IllegalArgumentException e) {
			logger.error("Invalid arguement in method of '{}'", e, EXPORTCONTROL_CLASS);
			throw new IllegalStateException("Invalid arguement in method of '" + EXPORTCONTROL_CLASS + "'", e);
		} catch (SecurityException e) {
			logger.error("Security excn '{}'", e, EXPORTCONTROL_CLASS);
			throw new IllegalStateException("Security excn '" + EXPORTCONTROL_CLASS + "'", e);
		} catch (NoSuchMethodException e) {
			logger.error("No method '{}'", e, EXPORTCONTROL_CLASS);
			throw new IllegalStateException("No method '" + EXPORTCONTROL_CLASS + "'", e);
		} catch (InvocationTargetException e) {
			logger.error("Invalid invocation '{}'", e, EXPORTCONTROL_CLASS);
			throw new IllegalStateException("Invalid invocation '" + EXPORTCONTROL_CLASS + "'", e);
		}
	}

	
	/**
	 * Calls the static JPO invoke with the context, the program name, a null argument array, the
	 * method name, another null array and String.class, then returns the result cast to String.
	 */
	private static final String invokeJPO(Object context, String programName, String methodName) {

		@SuppressWarnings({ "unchecked", "rawtypes" })
		final Method method;
		
		try {
			Class<?> clazz = Class.forName(JPO_CLASS);
			// As with ExportControl, the first parameter type is the context's exact runtime
			// class.
			method = clazz.getMethod("invoke", context.getClass(), String.class, String[].class, String.class, String[].class, Class.class);
			
			Object result = method.invoke(null, context, programName, null, methodName, null, String.class);
			return (String) result;
		} catch (IllegalAccessException e) {
			logger.error("Cannot instanciate class '{}'", e, JPO_CLASS);
			throw new IllegalStateException("Cannot instanciate class '" + JPO_CLASS + "'", e);
		} catch (IllegalArgumentException e) {
			logger.error("Cannot instanciate class '{}'", e, JPO_CLASS);
			throw new IllegalStateException("Cannot instanciate class '" + JPO_CLASS + "'", e);
		} catch (InvocationTargetException e) {
			logger.error("Cannot instanciate class '{}'", e, JPO_CLASS);
			throw new IllegalStateException("Cannot instanciate class '" + JPO_CLASS + "'", e);
		} catch (NoSuchMethodException e) {
			logger.error("Cannot instanciate class '{}'", e, JPO_CLASS);
			throw new IllegalStateException("Cannot instanciate class '" + JPO_CLASS + "'", e);
		} catch (SecurityException e) {
			logger.error("Cannot instanciate class '{}'", e, JPO_CLASS);
			throw new IllegalStateException("Cannot instanciate class '" + JPO_CLASS + "'", e);
		} catch (ClassNotFoundException e) {
			logger.error("Cannot instanciate class '{}'", e, JPO_CLASS);
			throw new IllegalStateException("Cannot instanciate class '" + JPO_CLASS + "'", e);
		}
	}
	
	/**
	 * Calls the no-argument getUser on the context and casts the result to String; failures are
	 * rethrown unchecked and are not caught by doGet.
	 */
	private static String getUser(Object context) {
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		final Method method;
		
		try {
			method = context.getClass().getMethod("getUser");
			return (String) method.invoke(context);
		} catch (IllegalAccessException e) {
			logger.error("Cannot access method class '{}.getUser()'", e, context.getClass().getName());
			throw new IllegalStateException("Cannot access method '" + context.getClass().getName() + ".getUser()'", e);
		} catch (IllegalArgumentException e) {
			logger.error("Cannot access method class '{}.getUser()'", e, context.getClass().getName());
			throw new IllegalStateException("Cannot access method '" + context.getClass().getName() + ".getUser()'", e);
		} catch (InvocationTargetException e) {
			logger.error("Cannot access method class '{}.getUser()'", e, context.getClass().getName());
			throw new IllegalStateException("Cannot access method '" + context.getClass().getName() + ".getUser()'", e);
		} catch (NoSuchMethodException e) {
			logger.error("Cannot access method class '{}.getUser()'", e, context.getClass().getName());
			throw new IllegalStateException("Cannot access method '" + context.getClass().getName() + ".getUser()'", e);
		} catch (SecurityException e) {
			logger.error("Cannot access method class '{}.getUser()'", e, context.getClass().getName());
			throw new IllegalStateException("Cannot access method '" + context.getClass().getName() + ".getUser()'", e);
		}
		
	}
	
	
	/**
	 * Works in three stages, each with its own handlers: load the class, find the static
	 * getContext(HttpServletRequest), then invoke it. The result is returned as is, so doGet must
	 * handle null.
	 */
	private static Object getContext(HttpServletRequest request) {
		
		@SuppressWarnings("rawtypes")
		final Class framework;
		
		try {
			framework = Class.forName(FRAMEWORK_CLASS);
		} catch (ClassNotFoundException e) {
			logger.error("Cannot load class '{}'", e, FRAMEWORK_CLASS);
			throw new IllegalStateException("Cannot load class '" + FRAMEWORK_CLASS + "'", e);
		}
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		final Method method;
		
		try {
			method = framework.getMethod("getContext", HttpServletRequest.class);
		} catch (NoSuchMethodException e) {
			logger.error("Cannot access method '{}.getContext({})'", e, FRAMEWORK_CLASS, HttpServletRequest.class.getName());
			throw new IllegalStateException("Cannot access method '" + FRAMEWORK_CLASS + "'.getContext(" + HttpServletRequest.class.getName() + ")'", e);
		} catch (SecurityException e) {
			logger.error("Cannot access method '{}.getContext({})'", e, FRAMEWORK_CLASS, HttpServletRequest.class.getName());
			throw new IllegalStateException("Cannot access method '" + FRAMEWORK_CLASS + "'.getContext(" + HttpServletRequest.class.getName() + ")'", e);
		}
			
		try {
			// Static method, so the receiver is null.
			return method.invoke(null, request);
		} catch (IllegalAccessException e) {
			logger.error("Cannot access method '{}.getContext({})'", e, FRAMEWORK_CLASS, HttpServletRequest.class.getName());
			throw new IllegalStateException("Cannot access method '" + FRAMEWORK_CLASS + "'.getContext(" + HttpServletRequest.class.getName() + ")'", e);
		} catch (IllegalArgumentException e) {
			logger.error("Cannot access method '{}.getContext({})'", e, FRAMEWORK_CLASS, HttpServletRequest.class.getName());
			throw new IllegalStateException("Cannot access method '" + FRAMEWORK_CLASS + "'.getContext(" + HttpServletRequest.class.getName() + ")'", e);
		} catch (InvocationTargetException e) {
			logger.error("Cannot access method '{}.getContext({})'", e, FRAMEWORK_CLASS, HttpServletRequest.class.getName());
			throw new IllegalStateException("Cannot access method '" + FRAMEWORK_CLASS + "'.getContext(" + HttpServletRequest.class.getName() + ")'", e);
		}
	}
	
	/**
	 * Same load, look up and invoke stages as getContext, but calling isLoggedIn; doGet calls it
	 * before anything else.
	 */
	private static boolean isLoggedIn(HttpServletRequest request) {
		
		@SuppressWarnings("rawtypes")
		final Class framework;
		
		try {
			framework = Class.forName(FRAMEWORK_CLASS);
		} catch (ClassNotFoundException e) {
			logger.error("Cannot load class '{}'", e, FRAMEWORK_CLASS);
			throw new IllegalStateException("Cannot load class '" + FRAMEWORK_CLASS + "'", e);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		final Method method;
	
		try {
			method = framework.getMethod("isLoggedIn", HttpServletRequest.class);
		} catch (NoSuchMethodException e) {
			logger.error("Cannot access method '{}.isLoggedIn({})'", e, FRAMEWORK_CLASS, HttpServletRequest.class.getName());
			throw new IllegalStateException("Cannot access method '" + FRAMEWORK_CLASS + "'.isLoggedIn(" + HttpServletRequest.class.getName() + ")'", e);
		} catch (SecurityException e) {
			logger.error("Cannot access method '{}.isLoggedIn({})'", e, FRAMEWORK_CLASS, HttpServletRequest.class.getName());
			throw new IllegalStateException("Cannot access method '" + FRAMEWORK_CLASS + "'.isLoggedIn(" + HttpServletRequest.class.getName() + ")'", e);
		}
		
		try {
			// The cast unboxes the result, so a null return would throw NullPointerException,
			// which none of the handlers below catches.
			return (boolean) method.invoke(null, request);
		} catch (IllegalAccessException e) {
			logger.error("Cannot access method '{}.isLoggedIn({})'", e, FRAMEWORK_CLASS, HttpServletRequest.class.getName());
			throw new IllegalStateException("Cannot access method '" + FRAMEWORK_CLASS + "'.isLoggedIn(" + HttpServletRequest.class.getName() + ")'", e);
		} catch (IllegalArgumentException e) {
			logger.error("Cannot access method '{}.isLoggedIn({})'", e, FRAMEWORK_CLASS, HttpServletRequest.class.getName());
			throw new IllegalStateException("Cannot access method '" + FRAMEWORK_CLASS + "'.isLoggedIn(" + HttpServletRequest.class.getName() + ")'", e);
		} catch (InvocationTargetException e) {
			logger.error("Cannot access method '{}.isLoggedIn({})'", e, FRAMEWORK_CLASS, HttpServletRequest.class.getName());
			throw new IllegalStateException("Cannot access method '" + FRAMEWORK_CLASS + "'.isLoggedIn(" + HttpServletRequest.class.getName() + ")'", e);
		}
	}
	
	/**
	 * Reads the person property named EXCLocation and returns its login_location entry; a property
	 * map holding login_location=site-A yields "site-A". A result that is not a Map, or an entry
	 * that is not a String, throws ClassCastException, which doGet reports as location_error.
	 */
	public static String getPhysicalLocation(Object context) throws Exception {
		Object location = Class.forName(PERSON_UTIL_CLASS).getMethod("getPersonProperty", context.getClass(), String.class).invoke(null, context, "EXCLocation");
		if(location != null) {
			return (String) ((Map<?,?>) location).get("login_location");
		}else {
			return null;
		}
	}
}
