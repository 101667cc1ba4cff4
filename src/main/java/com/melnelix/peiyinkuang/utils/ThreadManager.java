package com.melnelix.peiyinkuang.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The app's thread pools: downloadPool runs downloads (three at a time, the rest wait and can be taken out
 * with remove), normalPool the other background work.
 */
public class ThreadManager {

    public static final ThreadPoolExecutor downloadPool = new ThreadPoolExecutor(3, 3,
            60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public static final Executor normalPool = Executors.newCachedThreadPool();
}
