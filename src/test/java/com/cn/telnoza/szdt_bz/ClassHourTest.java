/*
 * Robolectric tests of the class-hour screens. The summary splits the "done/total" extra into
 * three counts and opens a list for each row. The list screen sets its title and rows from the
 * flag, still fills itself offline, and shows a no-data view when the list is empty.
 */
package com.cn.telnoza.szdt_bz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class ClassHourTest extends SchoolApp {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The rows the list shows, "NAME courseNum" each. */
    private List<String> rows(Activity a) {
        ListView lv = a.findViewById(R.id.lv_classhour);
        // The adapter is set once the reply arrives, so rows are read only after it appears.
        waitFor(() -> lv.getAdapter() != null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) lv.getChildAt(i);
            // The first two TextViews of a row hold the subject and the hours, as in "语文 40".
            rows.add(((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText());
        }
        return rows;
    }

    @Test
    public void classHourShowsCountsAndOpensEachList() {
        signIn("1001", "23", "2001");
        Activity a = launch(ClassHourActivity.class, new Intent().putExtra("data", "56/126"));
        assertEquals("56", text(a, R.id.tv_classhour_count0));
        // 126 − 56 = 70 hours not yet given.
        assertEquals("70", text(a, R.id.tv_classhour_count1));
        waitFor(() -> text(a, R.id.tv_classhour_count2).equals("126"));
        int[] rowIds = {R.id.rl_classhour0, R.id.rl_classhour1, R.id.rl_classhour2};
        // Rows 0, 1 and 2 open flags 1, 2 and 0, that is done, remaining and total, matching the
        // list titles below.
        String[] flags = {"1", "2", "0"};
        for (int i = 0; i < 3; i++) {
            a.findViewById(rowIds[i]).performClick();
            Intent started = nextStarted();
            assertEquals(ClassHourListActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(flags[i], started.getStringExtra("flag"));
        }
    }

    @Test
    public void listTitleAndCoursesPerFlagThenCachedOffline() {
        signIn("1001", "23", "2001");
        String[] titles = {"总课时", "已上课时", "未上课时"};
        // Remaining hours per subject are total minus done, as 语文 40 − 12 = 28; 数学, at 40 − 40 =
        // 0, is left out.
        String[] lists = {"[语文 40, 数学 40, 英语 30, 美术 16]", "[语文 12, 数学 40, 英语 0, 美术 4]",
                "[语文 28, 英语 30, 美术 12]"};
        for (int flag = 0; flag < 3; flag++) {
            Activity a = launch(ClassHourListActivity.class, new Intent().putExtra("flag", "" + flag));
            assertEquals(titles[flag], text(a, R.id.tv_main_title));
            assertEquals(lists[flag], rows(a).toString());
        }
        // With no active network NetWorkUtil.hasNetWork returns 0, so the rows must come from data
        // kept from the earlier flag 0 run.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Activity offline = launch(ClassHourListActivity.class, new Intent().putExtra("flag", "0"));
        assertEquals(lists[0], rows(offline).toString());
    }

    @Test
    public void emptyListShowsNoData() {
        // A user with an empty stuId; the screen must hide the list frame and show the no-data
        // view.
        signIn("1003", "23", "");
        Activity a = launch(ClassHourListActivity.class, new Intent().putExtra("flag", "0"));
        waitFor(() -> a.findViewById(R.id.fl_classhour).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.classhour_nodata).getVisibility());
    }
}
