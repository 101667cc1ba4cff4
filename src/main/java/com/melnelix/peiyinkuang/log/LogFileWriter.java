/*
 * Static helpers for plain-text log files: formatting an error line, choosing one file per day,
 * timestamping and appending in UTF-8. WriteLogTask combines them by adding a timestamp to its
 * message and appending the result to the daily path.
 */
package com.melnelix.peiyinkuang.log;

import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class LogFileWriter {
    /**
     * Builds "name(id);ErrorMessage:msg" with placeholder text for null parts. For example, ("a",
     * null, "x") gives "a(videoid is null);ErrorMessage:x".
     */
    public static String buildErrorMessage(String name, String id, String errorMessage) {
        StringBuilder sb = new StringBuilder();
        if (name == null) {
            sb.append("videoName is null");
        } else {
            sb.append(name);
        }
        sb.append("(");
        if (id == null) {
            sb.append("videoid is null");
        } else {
            sb.append(id);
        }
        sb.append(");");
        sb.append("ErrorMessage:");
        if (errorMessage == null) {
            sb.append("null");
        } else {
            sb.append(errorMessage);
        }
        return sb.toString();
    }

    public static void appendToFile(String fileName, String content) {
        File file = new File(fileName);
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            // mkdir creates only one directory level, so the message is dropped silently if a
            // higher level is missing.
            boolean created = parentFile.mkdir();
            if (!created) {
                return;
            }
        }
        // Every entry ends with two spaces and a newline.
        content = content + "  \n";
        // The first write to a new file is preceded by a timestamped init line.
        if (!file.exists()) {
            // 新建日志文件时先写入一行初始化记录
            content = getTimestamp() + " : WorkInitLog Success" + "  \n" + content;
        }
        OutputStreamWriter outfile = null;
        try {
            // Append mode keeps earlier entries. Exceptions are only printed, never passed to the
            // caller.
            outfile = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            outfile.write(content);
            outfile.flush();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        } finally {
            if (outfile != null) {
                try {
                    outfile.close();
                } catch (IOException e4) {
                    e4.printStackTrace();
                }
            }
        }
    }

    public static String getDailyLogPath() {
        long timeMillis = System.currentTimeMillis();
        // Dividing by 86,400,000 ms (one day) floors to UTC midnight, and the zone's raw offset is
        // then subtracted. In UTC+8 (28,800,000 ms) the result is 8 hours before that UTC
        // midnight, which is local midnight. The name is all digits, which lets LogSingleton parse
        // it to find the oldest file.
        long day = timeMillis / 86400000;
        long timestamp = day * 86400000  - TimeZone.getDefault().getRawOffset();

        return GlobalUtil.LOG_PATH + timestamp;
    }

    public static String getTimestamp() {
        Date date = new Date();
        // In SimpleDateFormat, SS is milliseconds padded to at least two digits.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd HH:mm:ss SS");
        return sdf.format(date);
    }
}
