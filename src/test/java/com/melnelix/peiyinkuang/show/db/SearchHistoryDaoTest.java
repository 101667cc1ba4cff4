/*
 * Checks SearchHistoryDao's limit, order and de-duplication: fourteen additions leave ten names
 * newest first, a repeated name moves to the front only once, a name with an apostrophe survives,
 * and deleteHistory removes a name.
 */
package com.melnelix.peiyinkuang.show.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryDaoTest {

    private static void add(SearchHistoryDao dao, String name) throws InterruptedException {
        dao.addHistory(name, 1);
        // create_time orders the list: keep the entries apart
        SystemClock.sleep(5);
        // Sleeping on both clocks moves Android time and wall time alike, so create_time differs
        // between entries.
        Thread.sleep(5);
    }

    @Test
    public void keepsTheNewestTenNewestFirstWithQuotes() throws InterruptedException {
        SearchHistoryDao dao = SearchHistoryDao.getInstance(RuntimeEnvironment.getApplication());
        dao.clearHistory();
        for (int i = 0; i < 12; i++) {
            add(dao, "v" + i);
        }
        add(dao, "Tom's");
        add(dao, "v5");

        List<String> history = dao.getHistoryList();
        // Thirteen distinct names went in, so the newest ten are v5, Tom's, v11 down to v6, then
        // v4 and v3, and v2 is dropped.
        assertEquals(10, history.size());
        assertEquals("v5", history.get(0));
        assertEquals("Tom's", history.get(1));
        assertEquals("v11", history.get(2));
        assertFalse(history.contains("v2"));
        assertEquals(1, history.stream().filter("v5"::equals).count());

        dao.deleteHistory("v11");
        assertFalse(dao.getHistoryList().contains("v11"));
    }
}
