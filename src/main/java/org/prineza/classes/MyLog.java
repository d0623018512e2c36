/*
 * Configures Log4j 2 at runtime and hands out SLF4J loggers. init picks output directories and a
 * level from a LogConfig. It then attaches size-rolled file appenders to the logger configuration
 * that governs org.prineza and pushes the change to live loggers. setLogLevel later changes levels
 * under the same name. Instances only wrap an SLF4J logger named after a class, so their output
 * reaches these appenders when the SLF4J binding routes to Log4j.
 */
package org.prineza.classes;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.LevelRangeFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.prineza.websocketServer.configs.LogConfig;

public class MyLog {

    private final Logger mLogger;


    /**
     * Sets up an error-only rolling file appender, plus an optional info appender, on the
     * "org.prineza" logger config.
     */
    public static void init(LogConfig logConfig) {
        String errorDir = null;

        if (logConfig.errorDir != null) {
            // Drops one trailing slash so the patterns below join cleanly, e.g. logs/ becomes logs
            // and the file is logs/error.log rather than logs//error.log.
            if (logConfig.errorDir.endsWith("/")) {
                errorDir = logConfig.errorDir.substring(0, logConfig.errorDir.length() - 1);
            } else {
                errorDir = logConfig.errorDir;
            }
        } else {
            // Without a configured directory, the default depends on Util.isWindows().
            if (Util.isWindows()) {
                errorDir = "D:/java";
            } else {
                errorDir = "/var/log";
            }
        }

        Level level = Level.ERROR;

        if (logConfig.level != null) {
            // Level.getLevel looks the name up among known levels and returns null when none
            // matches.
            level = Level.getLevel(logConfig.level);
        }
        // The cast to the core LoggerContext succeeds only when log4j-core backs the Log4j API;
        // otherwise it throws ClassCastException.
        LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
        Configuration configuration = loggerContext.getConfiguration();
        // If no config exists for "org.prineza", this returns the nearest parent config (often the
        // root), so the changes below apply to that one.
        LoggerConfig loggerConfig = configuration.getLoggerConfig("org.prineza");
        loggerConfig.setLevel(level);

        // Both appenders share this policy and strategy: a file rolls once it reaches 20 MB, and
        // through the %i in the file pattern at most five indexed archives such as error1.log and
        // error2.log are kept.
        TriggeringPolicy triggeringPolicy = SizeBasedTriggeringPolicy.createPolicy("20 MB");
        DefaultRolloverStrategy rolloverStrategy = DefaultRolloverStrategy
                .newBuilder()
                .withMax("5")
                .build();

        // LevelRangeFilter accepts events whose level falls inside its min-max span and denies the
        // rest; together with the ERROR threshold on the appender reference below, this keeps the
        // file to the ERROR span.
        LevelRangeFilter filter = LevelRangeFilter.createFilter(null, Level.ERROR, Filter.Result.ACCEPT, Filter.Result.DENY);

        PatternLayout layout = PatternLayout.newBuilder()
                .withPattern("[%level] %d{yyyy-MM-dd HH:mm:ss.SSS} %c{1} - %msg%n")
                .build();

        RollingFileAppender errorAppender = RollingFileAppender
                .newBuilder()
                .withFilePattern(errorDir + "/error%i.log")
                .withFileName(errorDir + "/error.log")
                .setLayout(layout)
                .withPolicy(triggeringPolicy)
                .withStrategy(rolloverStrategy)
                .setFilter(filter)
                .setName("errorFile")
                .build();

        // An appender has to be started before it accepts events.
        errorAppender.start();

        // Registering on the configuration makes the appender findable by its name, as setLogLevel
        // does with errorFile.
        configuration.addAppender(errorAppender);
        loggerConfig.addAppender(errorAppender, Level.ERROR, null);


        if (logConfig.infoDir != null) {
            String infoDir = null;
            if (logConfig.infoDir.endsWith("/")) {
                infoDir = logConfig.infoDir.substring(0, logConfig.infoDir.length() - 1);
            } else {
                infoDir = logConfig.infoDir;
            }

            // Min WARN and max ALL select int levels from WARN (300) up to ALL. So WARN, INFO,
            // DEBUG and TRACE pass, while ERROR (200) and FATAL (100) are denied, which keeps
            // errors out of the info file.
            filter = LevelRangeFilter.createFilter(Level.WARN, Level.ALL, Filter.Result.ACCEPT, Filter.Result.DENY);
            RollingFileAppender infoAppender = RollingFileAppender
                    .newBuilder()
                    .withFilePattern(infoDir + "/info%i.log")
                    .withFileName(infoDir + "/info.log")
                    .setLayout(layout)
                    .withPolicy(triggeringPolicy)
                    .withStrategy(rolloverStrategy)
                    .setFilter(filter)
                    .setName("infoFile")
                    .build();

            infoAppender.start();

            configuration.addAppender(infoAppender);
            // The TRACE threshold lets every level through to the filter, which does the
            // selecting; the logger config's own level is still checked before either.
            loggerConfig.addAppender(infoAppender, Level.TRACE, null);
        }

        // Without updateLoggers, existing loggers keep the configuration they were built with and
        // miss the new level and appenders.
        loggerContext.updateLoggers();
    }

    public MyLog(Class<?> cls) {
        // Returns SLF4J's logger for the class name; which events are written depends on the Log4j
        // configuration, not on this wrapper.
        mLogger = LoggerFactory.getLogger(cls);
    }

    public static void setLogLevel(Level level) {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);

        // Changes the level of "org.prineza" and of every logger below it.
        Configurator.setAllLevels("org.prineza", level);

        Configuration configuration = ctx.getConfiguration();
        RollingFileAppender errorAppender = configuration.getAppender("errorFile");
    }

    public Logger getLogger() {
        return mLogger;
    }
}
