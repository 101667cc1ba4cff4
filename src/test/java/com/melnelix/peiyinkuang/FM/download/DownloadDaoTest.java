package com.melnelix.peiyinkuang.FM.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnelix.peiyinkuang.FM.modle.FMEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs one DownloadDao through a full cycle on two programmes: queue, finish, pause all and
 * delete. The programme helper builds each programme's title and file paths from its id.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadDaoTest {

    private static FMEntity programme(int id, int state) {
        return new FMEntity(id, "节目" + id, "内容", "cover" + id, "voice" + id, "0", "100", state,
                "/sdcard/fm/" + id + ".mp3", "/sdcard/fm/" + id + ".jpg");
    }

    @Test
    public void downloadIsQueuedFinishedListedAndDeleted() {
        DownloadDao dao = DownloadDao.getInstance(RuntimeEnvironment.getApplication());
        dao.insert(programme(7, 0));
        dao.insert(programme(8, 1));

        // Rows 7 and 8 are both unfinished, and 7 is the one returned as next.
        assertEquals(7, dao.queryNextPending().getListenId());
        assertEquals(2, dao.countUnfinished());

        dao.updateProgress(7, 100, 100);
        // After progress 100 of 100 and state 3, row 7 is the only completed row and keeps its
        // title, progress string and local path.
        dao.updateState(7, 3);
        assertEquals(1, dao.queryCompleted().size());
        FMEntity done = dao.queryCompleted().get(0);
        assertEquals("节目7", done.getTitle());
        assertEquals("100", done.getProgress());
        assertEquals("/sdcard/fm/7.mp3", done.getLocalVoicePath());

        // pausing all downloads leaves finished rows finished
        dao.markAllPaused();
        assertEquals(1, dao.queryCompleted().size());
        assertEquals(1, dao.queryUnfinished().size());
        // After markAllPaused, queryUnfinished still returns row 8 while countUnfinished reports
        // 0, so the query and the count do not cover the same states.
        assertEquals(0, dao.countUnfinished());

        dao.deleteByListenId(7);
        assertFalse(dao.existsByListenId(7));
        assertNull(dao.queryByListenId(7));
        assertTrue(dao.existsByListenId(8));
    }
}
