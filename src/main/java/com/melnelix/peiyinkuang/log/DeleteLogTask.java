/*
 * Log task that deletes one file by path. A null or empty path, or a file that does not exist,
 * does nothing, and the result of delete is ignored.
 */
package com.melnelix.peiyinkuang.log;

import android.text.TextUtils;

import java.io.File;

public class DeleteLogTask implements LogTask {

    String path;

    public DeleteLogTask(String path) {
        this.path = path;
    }

    @Override
    public void execute() {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
