/*
 * Hands out one shared SLF4J logger named io.dortaro for the application.
 */
package io.dortaro.gui;

import org.slf4j.LoggerFactory;

public class Logger {

    private static final org.slf4j.Logger LOG = LoggerFactory.getLogger("io.dortaro");

    public static org.slf4j.Logger getLogger() {
        return LOG;
    }

}
