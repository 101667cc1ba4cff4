package com.melnelix.peiyinkuang.elective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.melnelix.peiyinkuang.AppHost;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.dynamic.MediaSteps;
import com.melnelix.peiyinkuang.elective.activity.CourseIntroduceActivity;
import com.melnelix.peiyinkuang.elective.activity.CourseListActivity;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Courses: the course tab's list, a course's introduction, the course list of a language.
 */
@RunWith(RobolectricTestRunner.class)
public class CourseJobsTest {

    @BeforeClass
    public static void host() throws Exception {
        AppHost.start();
    }

    private static IndexActivity courseTab() {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        index.findViewById(R.id.fl_course).performClick();
        assertTrue("the course list does not show:\n" + AppHost.screen(index),
                AppHost.waitFor(() -> MediaSteps.findText(index, "Sample course: greetings") != null, 10000));
        return index;
    }

    @Test
    public void courseTabListsCoursesAndOpensTheIntroduction() {
        IndexActivity index = courseTab();

        MediaSteps.tapText(index, "Sample course: greetings");
        CourseIntroduceActivity intro = MediaSteps.follow(index, CourseIntroduceActivity.class);
        assertTrue("the introduction does not show:\n" + AppHost.screen(intro), AppHost.waitFor(() ->
                "Sample course: greetings".equals(((TextView) intro.findViewById(R.id.tv_course_name)).getText().toString()), 10000));
        assertTrue(((TextView) intro.findViewById(R.id.tv_teacher)).getText().toString().contains("Sample Teacher"));
    }

    @Test
    public void courseListOfALanguageFromAnAdvert() {
        IndexActivity index = courseTab();
        // an advert of jump type 8 opens the course list of a language
        GeneralUtils.advJumpEvent(index, "8", "1");
        CourseListActivity list = MediaSteps.follow(index, CourseListActivity.class);
        assertTrue("the language's courses do not show:\n" + AppHost.screen(list),
                AppHost.waitFor(() -> MediaSteps.findText(list, "Sample course: at the shop") != null, 10000));
        assertEquals("课程列表", ((TextView) list.findViewById(R.id.titleTt)).getText().toString());
    }
}
