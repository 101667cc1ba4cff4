/*
 * Runnable that drains its list of log tasks on a worker thread that addTask starts. Tasks are
 * removed from the head, so they run in the order they were added, and the loop ends once the list
 * is empty. running is set only inside run(), while the loop is active.
 */
package com.melnelix.peiyinkuang.log;

import android.util.Log;

import java.util.LinkedList;

public class LogTaskQueue<T extends LogTask> implements Runnable {
    boolean running = false;
    LinkedList<T> tasks;
    Thread worker;

    public void start() {
        if (!this.running) {
            this.worker = new Thread(this);
            this.worker.start();
        }
    }

    public void addTask(T task) {
        if (this.tasks == null) {
            // Created on the first add, so run() sees null only if no task has ever been added.
            this.tasks = new LinkedList();
        }
        if (task != null) {
            Log.i("LogSingleton","tasks.add(entity);");
            this.tasks.add(task);
            start();
        }
    }

    @Override
    public void run() {
        this.running = true;
        if (this.tasks != null) {
            while (this.tasks.size() > 0) {
                ((LogTask) this.tasks.remove()).execute();
            }
        }
        this.running = false;
    }
}
