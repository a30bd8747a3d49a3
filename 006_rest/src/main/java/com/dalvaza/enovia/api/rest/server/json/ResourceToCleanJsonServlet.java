/*
 * Adapts the parent's stream-aware processing hook to a simpler abstract one that sees only the
 * request value and session manager, so subclasses just return an ApiResponse. When an error
 * response goes out, it cancels the session's command result registered under that response's
 * payload reference id, if one is set.
 */
package com.dalvaza.enovia.api.rest.server.json;

import com.dalvaza.enovia.api.container.helper.ClosingHelper;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.Payload;
import com.dalvaza.enovia.api.rest.server.ApiSession;
import com.dalvaza.enovia.api.rest.server.SessionManager;

import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStream;

import org.apache.commons.lang3.StringUtils;

public abstract class ResourceToCleanJsonServlet<I, O extends Payload> extends ApiServlet<I, O>
{

   /** Serial UID. */
   private static final long serialVersionUID = 1L;

   /** {@inheritDoc} */
   @Override
   protected ApiResponse<O> process(I fromRequest, SessionManager sessionManager, HttpServletResponse resp,
      OutputStream outputStream)
   {
      // The HTTP response and output stream are dropped here, so subclasses cannot write to the
      // response directly.
      return process(fromRequest, sessionManager);
   }

   /** Default processing code. */
   protected abstract ApiResponse<O> process(I fromRequest, SessionManager sessionManager);

   /** {@inheritDoc} */
   @Override
   protected void onSendError(SessionManager sessionManager, ApiResponse<?> response, Throwable throwable)
   {
      ApiSession apiSession = sessionManager.getSession().get();
      // StringUtils.isNotEmpty is false for both null and "", so responses without a payload
      // reference skip cleanup.
      if (StringUtils.isNotEmpty(response.getPayloadRefId())) {
         try {
            // Looks up the command result already stored in the session under the payload
            // reference id and cancels it.
            ClosingHelper.cancel(apiSession.getExistingCommandResult(response.getPayloadRefId()).getCommandResult());
         } catch (Exception e) {
            // Cleanup failures are logged and swallowed so they do not stop the error response
            // from being sent.
            logger.error("Failed to cleanup session '{}' of event iterator upon sending error", e,
               new Object[] { response.getPayloadRefId(), response.getPayloadRefId() });
         }
      }
   }
}
