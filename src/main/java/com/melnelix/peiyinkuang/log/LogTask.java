/*
 * Single-method contract for work that LogTaskQueue runs on its worker thread.
 */
package com.melnelix.peiyinkuang.log;

public interface LogTask {

    public void execute();
}
