/*
 * Streams a file's binary content to the client. The request is a FileContainerResponse, taken
 * from JSON or built from four query parameters. It is handed to a GetBinaryStreamCommand run in
 * the session, and the first command result, a BinaryResult, is written straight into the
 * serializer stream. Failures are written as errors into that same stream and logged with the
 * tenant, instead of being returned as an ApiResponse. The stream is closed at the end whichever
 * path is taken, and getBinaryFileName supplies the download name from the same response object.
 */
package com.dalvaza.enovia.api.rest.server.impl;

import com.dalvaza.enovia.api.client.command.CommandResult;
import com.dalvaza.enovia.api.client.command.impl.GetBinaryStreamCommand;
import com.dalvaza.enovia.api.container.BinaryResult;
import com.dalvaza.enovia.api.container.FileContainer;
import com.dalvaza.enovia.api.rest.common.json.ApiResponse;
import com.dalvaza.enovia.api.rest.common.json.FileContainerResponse;
import com.dalvaza.enovia.api.rest.common.serialization.json.BinaryResultStreamSerializer;
import com.dalvaza.enovia.api.rest.server.ApiSession;
import com.dalvaza.enovia.api.rest.server.SessionCommandResult;
import com.dalvaza.enovia.api.rest.server.SessionManager;
import com.dalvaza.enovia.api.rest.server.json.BinaryServlet;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.dalvaza.papi.enovia.commons.utils.ThrowableUtils;

import jakarta.servlet.annotation.WebServlet;

import java.util.Map;

@WebServlet("/enovia-agent/binarycheckout")
public class CheckoutBinaryServlet extends BinaryServlet<FileContainerResponse> {

  private static final long serialVersionUID = 1L;

  private static final String FILE_NAME_REQ_PARAM = "fileName";
  private static final String FILE_FORMAT_REQ_PARAM = "fileFormat";
  private static final String FILE_OBJECT_ID_REQ_PARAM = "objectId";
  private static final String FILE_LOCATIONS_PARAM = "fileLocations";

  private static LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(CheckoutBinaryServlet.class);

  @Override
  protected boolean isAuthenticationRequired() {
    return true;
  }

  @Override
  protected boolean isGet() {
    return true;
  }

  @Override
  protected boolean isPost() {
    return true;
  }

  @Override
  protected String getBinaryFileName(FileContainerResponse response, SessionManager manager) {
    return response.getName();
  }

  @Override
  protected void writeBinaryInOutputStream(FileContainerResponse response, SessionManager manager, BinaryResultStreamSerializer.BinaryStreamSerializer outStream) {
    // The context string is built once and reused in every log line and error message. For a
    // request built from query parameters it shows size 0 and a null action URL.
    String context = "Checking binary on file '" + response.getName() + "' with format '" + response.getFormat() + "' with size " + response.getSize() + "', actionURL '" + response.getTicketActionURL() + "' on object '" + response.getObjectId() + "'";
    try {
      // With no session, Optional.get throws NoSuchElementException; the outer Throwable catch
      // writes it into the stream as an error.
      final ApiSession session = manager.getSession().get();
      final String tenant = session.getSessionInfos().getTenant();
      logger.verboseTenant(tenant, context);
      SessionCommandResult result;
      // Errors from running the command are written to the stream, logged, and end the method; the
      // finally block still closes the stream.
      try {
        result = session.run(new GetBinaryStreamCommand(response));
      } catch (Exception e) {
        outStream.writeError(ThrowableUtils.generateException("Failed when " + context, e));
        logger.errorTenant(tenant, "Failed when " + context, e);
        return;
      }
      CommandResult commandResult = result.getCommandResult();
      try {
        // A null or empty result falls through to the "No stream found" error below.
        if (commandResult != null && commandResult.hasNext()) {
          BinaryResult binary = (BinaryResult) commandResult.next();
          // The binary is copied into the client stream here; the return skips the no-stream
          // error, and finally then closes the stream.
          binary.writeTo(outStream);
          logger.infoTenant(tenant, "Suceeded when " + context);
          return;
        }
      } catch (Exception e) {
        outStream.writeError(ThrowableUtils.generateException("Failed to open stream when " + context, e));
        logger.errorTenant(tenant, "Failed to open stream when " + context, e);
        return;
      }
      outStream.writeError(ThrowableUtils.generateException("No stream found when " + context, null));
      logger.errorTenant(tenant, "No stream found when " + context);
    } catch (Throwable t) {
      outStream.writeError(t);
    } finally {
      outStream.close();
    }
  }

  @Override
  protected void onSendError(SessionManager manager, ApiResponse<?> apiResponse, Throwable error) {
    // Nothing to do
  }

  @Override
  protected Class<?> getInputClassMapping() {
    return FileContainerResponse.class;
  }

  @Override
  protected FileContainerResponse parseRequestParameters(Map<String, String> parameters) {
    // All four keys must be present, but the value of fileLocations is not read here.
    if (parameters.containsKey(FILE_NAME_REQ_PARAM) && parameters.containsKey(FILE_FORMAT_REQ_PARAM)
        && parameters.containsKey(FILE_OBJECT_ID_REQ_PARAM) && parameters.containsKey(FILE_LOCATIONS_PARAM)) {
      final String fileName = parameters.get(FILE_NAME_REQ_PARAM);
      final String fileFormat = parameters.get(FILE_FORMAT_REQ_PARAM);
      final String objectId = parameters.get(FILE_OBJECT_ID_REQ_PARAM);
      // The anonymous container exposes only name, format and object id. Ticket fields and the
      // modified date are null and the size is 0.
      return new FileContainerResponse(new FileContainer() {
        @Override
        public String getName() {
          return fileName;
        }

        @Override
        public String getFormat() {
          return fileFormat;
        }

        @Override
        public String getTicketExportString() {
          return null;
        }

        @Override
        public String getTicketActionURL() {
          return null;
        }

        @Override
        public DateTimeWrapper getTicketCreationDateTime() {
          return null;
        }

        @Override
        public ENOVIADateTime getModified() {
          return null;
        }

        @Override
        public long getSize() {
          return 0;
        }

        @Override
        public String getObjectId() {
          return objectId;
        }
      });
    }
    if (logger.isVerboseEnabled()) {
      logger.verbose("No file informations provided to request parameters");
    }
    // Returning null here, unlike the other servlets, does not fall back to the superclass's
    // parameter parsing.
    return null;
  }

}
