/*
 * Adapts Runnable to a String-varargs callback: run() forwards the constructor's args, null when
 * the no-argument constructor was used.
 */
package com.melnelix.peiyinkuang.base;

public abstract class VarargsRunnable implements Runnable {
    private String[] args;

    public VarargsRunnable() {
    }

    public VarargsRunnable(String... args) {
        this.args = args;
    }

    @Override
    public void run() {
        run(args);
    }

    public abstract void run(String... args);
}
