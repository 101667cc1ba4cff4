/*
 * Log task that appends one message to today's log file, with the timestamp placed directly before
 * the text and no separator. Null or empty messages are skipped.
 */
package com.melnelix.peiyinkuang.log;

import android.text.TextUtils;

public class WriteLogTask implements LogTask {
    String message;

    public WriteLogTask(String message) {
        this.message = message;
    }

    @Override
    public void execute() {
        if (!TextUtils.isEmpty(message)) {
            String path = LogFileWriter.getDailyLogPath();
            String time = LogFileWriter.getTimestamp();
            LogFileWriter.appendToFile(path, time + this.message);
        }
    }
}
