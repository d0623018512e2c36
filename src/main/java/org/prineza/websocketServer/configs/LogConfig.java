package org.prineza.websocketServer.configs;

/**
 * Folders of error.log and info.log, and the level name of the org.prineza loggers.
 */
public class LogConfig {
    /**
     * MyLogTest shows error lines going to error.log here and lower levels to info.log, with or
     * without a trailing slash.
     */
    public String errorDir;
    public String infoDir;
    public String level;
}
