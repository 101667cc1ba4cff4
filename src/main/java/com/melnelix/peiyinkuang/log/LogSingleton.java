/*
 * Enum singleton that turns an error message into file tasks. When the log directory is full, it
 * first schedules deletion of old log files, then schedules a WriteLogTask. Every addTask call
 * goes to a new LogTaskQueue, so each task runs on its own thread, independently of the others.
 */
package com.melnelix.peiyinkuang.log;

import android.text.TextUtils;
import android.util.Log;

import com.melnelix.peiyinkuang.utils.GlobalUtil;

import java.io.File;
import java.util.ArrayList;

public enum LogSingleton {
    INSTANCE;

    public LogTaskQueue createTaskQueue() {
        return new LogTaskQueue();
    }

    public static void logError(String errMsg) {
        Log.i("LogSingleton","errmsg:"+errMsg);
        // Null or empty messages reach logcat only and are never written to a file.
        if (TextUtils.isEmpty(errMsg)) {
            return;
        }
        File dir = new File(GlobalUtil.LOG_PATH);
        if (dir.exists() && dir.isDirectory()) {
            ArrayList<String> deleteLogFiles = collectLogFileNames(dir.list());
            if (deleteLogFiles != null) {
                for (String fileName : deleteLogFiles) {
                    INSTANCE.createTaskQueue().addTask(new DeleteLogTask(GlobalUtil.LOG_PATH + fileName));
                }
            }
        }
        INSTANCE.createTaskQueue().addTask(new WriteLogTask(errMsg));
    }

    // 日志文件超过5个时，收集最旧的日志文件和名字不是时间戳的文件以便删除
    private static ArrayList<String> collectLogFileNames(String[] files) {
        // At five or fewer entries nothing is collected and null is returned.
        if (files != null && files.length > 5) {
            ArrayList<String> deleteFiles = new ArrayList();
            long theOldest = 0L;
            for (String file : files) {
                if (!TextUtils.isEmpty(file)) {
                    try {
                        long time = Long.parseLong(file);
                        // For example, names "100","50","x","200","300","400" give theOldest 50,
                        // while "x" fails to parse. The result is ["x","50"], so each call removes
                        // only one timestamp file.
                        if (theOldest == 0L || time < theOldest) {
                            theOldest = time;
                        }
                    } catch (NumberFormatException e) {
                        deleteFiles.add(file);
                    }
                }
            }
            // If no name parses as a number, null is returned, and any non-numeric names found are
            // not deleted.
            if (theOldest > 0) {
                deleteFiles.add(theOldest + "");
                return deleteFiles;
            }
        }
        return null;
    }
}
