/*
 * Checks that a line passed to LogSingleton.logError reaches the file named by
 * LogFileWriter.getDailyLogPath. The line is made unique with System.nanoTime, so text left from
 * an earlier run cannot satisfy the check. The file is polled for up to 15 s rather than read at
 * once, and it must also hold the writer's start-up line and lie under GlobalUtil.LOG_PATH.
 */
package com.melnelix.peiyinkuang.log;

import static org.junit.Assert.assertTrue;

import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.utils.GlobalUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The log writer: an error line goes to the day's log file. */
@RunWith(RobolectricTestRunner.class)
public class LogWriterTest {

    @BeforeClass
    public static void host() throws Exception {
        AppHost.start();
    }

    @Test
    public void logErrorWritesALineToTheDaysLogFile() throws Exception {
        String line = "播放失败 " + System.nanoTime();
        LogSingleton.logError(line);
        File day = new File(LogFileWriter.getDailyLogPath());
        assertTrue(AppHost.waitFor(() -> day.isFile() && read(day).contains(line), 15000));
        String text = read(day);
        assertTrue(text, text.contains("WorkInitLog Success"));
        assertTrue(day.getPath(), day.getPath().startsWith(GlobalUtil.LOG_PATH));
    }

    /**
     * Returns "" on any read failure, so the poll keeps waiting while the file is missing or not
     * yet readable.
     */
    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
