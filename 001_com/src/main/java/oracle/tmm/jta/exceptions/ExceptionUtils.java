/*
 * Builds a one-line summary of an exception for log messages. When the exception has neither a
 * cause nor a message, it also logs the full stack trace.
 */
package oracle.tmm.jta.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionUtils {
	private static final  Logger LOGGER = LoggerFactory.getLogger(ExceptionUtils.class);

	private ExceptionUtils() {
	}

	public static String getExceptionMetadata(Exception e) {
		Throwable cause = e.getCause();
		StringBuilder exceptionMetadata = new StringBuilder();
		// The order is: the cause's class name, the cause's toString with no separator, a space,
		// the message or "", and a space. For example, no cause and message "boom" gives " boom ".
		exceptionMetadata.append(cause != null ? cause.getClass().getName() : "").append(cause != null ? cause : "")
				.append(" ").append(Optional.ofNullable(e.getMessage()).orElse("")).append(" ");

		// Without a cause or message, log the stack trace so the exception can still be traced
		if (cause == null && (e.getMessage() == null || e.getMessage().isEmpty())) {
			LOGGER.error("Exception stack : " + getStackTrace(e));
		}
		return exceptionMetadata.toString();
	}

	private static String getStackTrace(Exception e) {
		StringWriter stringWriter = new StringWriter();
		e.printStackTrace(new PrintWriter(stringWriter));
		return stringWriter.toString();
	}
}
