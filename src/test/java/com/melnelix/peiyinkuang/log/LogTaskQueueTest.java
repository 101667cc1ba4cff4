/*
 * Checks that LogTaskQueue runs a queued DeleteLogTask on its own worker thread. The test joins
 * the worker for up to 5 s, then expects the file gone, the queue's running flag cleared, and the
 * temporary folder that held the file still present.
 */
package com.melnelix.peiyinkuang.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LogTaskQueueTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void queuedDeleteRemovesTheOldLogFile() throws Exception {
        File old = folder.newFile("1600000000000");
        LogTaskQueue<LogTask> queue = new LogTaskQueue<>();
        queue.addTask(new DeleteLogTask(old.getPath()));
        queue.worker.join(5000);
        assertFalse(old.exists());
        assertFalse(queue.running);
        assertTrue(folder.getRoot().exists());
    }
}
