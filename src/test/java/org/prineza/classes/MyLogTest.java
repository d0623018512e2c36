/*
 * Checks how MyLog splits output by level: errors go only to error.log, warnings only to info.log,
 * and debug lines go nowhere at level INFO.
 */
package org.prineza.classes;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.prineza.websocketServer.configs.LogConfig;

class MyLogTest {

    @Test
    void errorsGoToErrorLogAndTheRestToInfoLog(@TempDir Path dir) throws Exception {
        LogConfig logConfig = new LogConfig();
        // One folder is given with a trailing slash and one without, so both forms must resolve to
        // a file inside that folder.
        logConfig.errorDir = dir.resolve("errors") + "/";
        logConfig.infoDir = dir.resolve("info").toString();
        logConfig.level = "INFO";
        MyLog.init(logConfig);

        MyLog logger = new MyLog(MyLogTest.class);
        logger.getLogger().error("an error line");
        logger.getLogger().warn("a warn line");
        logger.getLogger().debug("a debug line");

        // The files are read right after logging, so the test expects each line to be written out
        // by the time the logging call returns.
        String errors = Files.readString(dir.resolve("errors/error.log"));
        String infos = Files.readString(dir.resolve("info/info.log"));
        assertTrue(errors.contains("an error line"));
        assertFalse(errors.contains("a warn line"));
        assertTrue(infos.contains("a warn line"));
        assertFalse(infos.contains("an error line"));
        assertFalse(infos.contains("a debug line"));
    }
}
