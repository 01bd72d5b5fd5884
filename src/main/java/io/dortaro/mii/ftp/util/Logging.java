package io.dortaro.mii.ftp.util;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import org.slf4j.LoggerFactory;


/**
 * Needs logback behind SLF4J; an unknown level name sets DEBUG.
 */
public class Logging {

	/**
	 * Set the level of the root logger, e.g. "DEBUG" or "INFO"
	 */
	public static void setLevel(String level) {
		((Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).setLevel(Level.toLevel(level));
	}
}
