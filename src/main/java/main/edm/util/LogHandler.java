/*
 * java.util.logging handler that forwards each record's message to the slf4j logger named
 * Datatransformation: SEVERE or higher as error, anything lower as info.
 */
package main.edm.util;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands java.util.logging records on to the service log.
 */

public class LogHandler extends Handler {
	/**
	 * Static, so every handler instance writes to the same logger.
	 */
	static Logger jdbcLogger = LoggerFactory.getLogger("Datatransformation");

	@Override
	public void publish(LogRecord record) {
		// Compares numeric levels, so any custom level above SEVERE also goes to error.
		if (record.getLevel().intValue() >= Level.SEVERE.intValue()) {
			// getMessage is the raw message: record parameters are not substituted and any thrown
			// exception is not passed on.
			jdbcLogger.error(record.getMessage());
		} else {
			jdbcLogger.info(record.getMessage());
		}
	}

	/**
	 * Nothing is buffered here, so flush and close have no work.
	 */
	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
