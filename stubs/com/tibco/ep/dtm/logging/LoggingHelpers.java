/*
 * Stand-in for the runtime's logging helpers, which are not part of this project: only the warning
 * that the OIDC realm logs.
 */
package com.tibco.ep.dtm.logging;

import org.slf4j.Logger;

/**
 * Logging helpers of the runtime.
 */
public final class LoggingHelpers {

    private LoggingHelpers() {}

    /**
     * Logs the throwable's message as a warning.
     *
     * @param logger the logger to log to
     * @param throwable what went wrong
     */
    public static void warn(Logger logger, Throwable throwable) {
        logger.warn(throwable.getMessage());
    }
}
