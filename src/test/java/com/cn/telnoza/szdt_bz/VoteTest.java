/*
 * Drives the vote list and the two vote screens against the inherited in-process server. The
 * checks cover paging, pull-to-refresh, failed requests, which screen a row opens, and the votes
 * the server records. Rows are read by scrolling them into view first. Pulls go through the list's
 * private refresh listener. A vote screen's intent is taken from a tap on a row of a freshly
 * launched list. Reads of server.votes happen inside synchronized (server), the lock the server
 * holds while it answers a request.
 */
package com.cn.telnoza.szdt_bz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.cn.telnoza.szdt_v2.bean.VoteItemDetailBean;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.lang.reflect.Field;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class VoteTest extends SchoolApp {

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static ListView list(Activity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.rlv_vote_list)).getRefreshableView();
    }

    /** Waits for the list to hold n votes; returns the titles of the first and the last. */
    private String titles(Activity a, int n) {
        ListView lv = list(a);
        // The adapter holds two entries besides the n votes, one on each side, so the votes sit at
        // positions 1 to n.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == n + 2);
        return text(row(lv, 1), R.id.tv_vli_title) + "/" + text(row(lv, n), R.id.tv_vli_title);
    }

    private View row(ListView lv, int position) {
        // setSelection scrolls the row into view so that it is laid out; getChildAt counts only
        // visible children, so with position 10 and first visible 8 it takes child 2.
        lv.setSelection(position);
        waitFor(() -> true);
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    private void click(ListView lv, int position) {
        // The id passed is the position itself, so a listener reading either one gets the same
        // number.
        lv.performItemClick(row(lv, position), position, position);
    }

    /** Pulls as the library does on release: through its OnRefreshListener2. */
    @SuppressWarnings("unchecked")
    private static void pull(Activity a, boolean up) throws Exception {
        PullToRefreshListView ptr = a.findViewById(R.id.rlv_vote_list);
        // The refresh listener is private in PullToRefreshBase, so reflection reads it, and a pull
        // calls the same method a release would.
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        PullToRefreshBase.OnRefreshListener2<ListView> l = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(ptr);
        if (up) {
            l.onPullUpToRefresh(ptr);
        } else {
            l.onPullDownToRefresh(ptr);
        }
    }

    /** The vote screen's intent, as a tap on the list's row (header first) starts it. */
    private Intent open(int position) {
        Activity a = launch(VoteListActivity.class, new Intent());
        titles(a, 10);
        click(list(a), position);
        return waitForStarted();
    }

    /** Option i as shown: name, count, button. */
    private static String option(Activity v, int i) {
        // The grid's children follow the option order, so index i is the i-th option as shown.
        View o = ((ViewGroup) v.findViewById(R.id.mgv_vote_img)).getChildAt(i);
        return text(o, R.id.tv_name_item_vote_img) + " " + text(o, R.id.tv_count_item_vote_img) + " "
                + text(o, R.id.tv_vote_item_vote_img);
    }

    private static void vote(Activity v, int i) {
        ((ViewGroup) v.findViewById(R.id.mgv_vote_img)).getChildAt(i).findViewById(R.id.tv_vote_item_vote_img).performClick();
    }

    @Test
    public void voteListPagesRefreshesAndShowsNoData() throws Exception {
        Activity a = launch(VoteListActivity.class, new Intent());
        // The first page holds ten votes. A pull up adds the next page, which here holds two more,
        // and a pull down reloads page one alone.
        assertEquals("冬季运动项目选择/春季手抄报评选", titles(a, 10));
        pull(a, true);
        assertEquals("冬季运动项目选择/寒假托管意向调查", titles(a, 12));
        pull(a, false);
        assertEquals("冬季运动项目选择/春季手抄报评选", titles(a, 10));
        assertEquals(View.GONE, a.findViewById(R.id.nodata).getVisibility());
        failRequests(true);
        pull(a, false); // the rows go at once, not with the answer
        // Only the two extra entries remain as children, so the vote rows are gone.
        waitFor(() -> list(a).getChildCount() == 2);
        failRequests(false);
        // The list is emptied under the lock the server holds while answering, so no request reads
        // it half changed.
        synchronized (server) {
            server.votes.clear();
        }
        pull(a, false);
        waitFor(() -> a.findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
    }

    @Test
    public void rowOpensVoteScreenOncePerResume() throws Exception {
        ActivityController<VoteListActivity> c = Robolectric.buildActivity(VoteListActivity.class,
                new Intent(app, VoteListActivity.class)).setup();
        ListView lv = list(c.get());
        titles(c.get(), 10);
        failRequests(true);
        click(lv, 1);
        waitForToast("网络不稳定"); // and the rows answer taps again
        failRequests(false);
        // position, vote id, screen, type
        Object[][] cases = {{1, "12", VoteActivity.class, 3}, {3, "10", VoteActivity.class, 1},
                {4, "9", VoteActivity.class, 0}, {10, "3", VoteImgActivity.class, -1}};
        for (Object[] k : cases) {
            click(lv, (Integer) k[0]);
            Intent started = waitForStarted();
            assertEquals(((Class<?>) k[2]).getName(), started.getComponent().getClassName());
            assertEquals(k[1], ((VoteItemDetailBean) started.getSerializableExtra("voteItemDetail")).id);
            assertEquals(k[3], started.getIntExtra("type", -1));
            // A second tap before the screen is resumed is expected to start nothing, and pause
            // then resume opens the rows to taps again.
            click(lv, 2); // not until resumed
            c.pause().resume();
        }
    }

    @Test
    public void voteImgShowsVoteAndCountsOnce() {
        signIn("1001", "23", "2001");
        Activity v = launch(VoteImgActivity.class, open(6));
        assertEquals("最美教室评选", text(v.getWindow().getDecorView(), R.id.tv_vote_img_title));
        assertEquals("活动日期2026-06-01 至 2099-12-31", text(v.getWindow().getDecorView(), R.id.tv_date_vote_img));
        v.findViewById(R.id.rl_des_vote_img).performClick();
        PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        assertEquals("请为最美教室投票。", text(pop.getContentView(), R.id.tv_vote_img_alert_content));
        pop.getContentView().findViewById(R.id.tv_vote_img_alert_exit).performClick();
        assertFalse(pop.isShowing());
        ViewGroup grid = v.findViewById(R.id.mgv_vote_img);
        // Waits until all four options show an image, so the grid is filled before its texts are
        // read.
        waitFor(() -> {
            for (int i = 0; i < 4; i++) {
                if (((ImageView) grid.getChildAt(i).findViewById(R.id.iv_header_item_vote_img)).getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });
        assertEquals("五年级二班 5 票 投票", option(v, 1));
        vote(v, 1);
        // The count goes from 5 to 6 and the button text changes once the answer arrives.
        waitFor(() -> option(v, 1).equals("五年级二班 6 票 已投票"));
        vote(v, 0);
        // After one vote, a tap on another option shows this toast, and the server keeps only the
        // first choice.
        assertEquals("投票已结束", ShadowToast.getTextOfLatestToast());
        synchronized (server) {
            // choices maps user id to the chosen option id, so one entry means one recorded vote.
            assertEquals("{1001=72}", server.votes.get("7").choices.toString());
            assertEquals(6, server.votes.get("7").options.get(1).count);
        }
        v.findViewById(R.id.iv_share).performClick();
        // The share screen is a chooser, which carries the real share intent in EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "http://api.campus-vote.example/interface/iuser/shareVotePage.do?voteId=7&"));
        v.findViewById(R.id.rl_vote_img_comment).performClick();
        Intent comments = nextStarted();
        assertEquals(VoteCommentListActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("7", comments.getStringExtra("voteId"));
    }

    @Test
    public void votingNeedsLoginAndAnOpenVote() {
        // A controller is kept so that the screen can be paused and resumed after signing in.
        ActivityController<VoteActivity> c = Robolectric.buildActivity(VoteActivity.class, open(8)).setup();
        vote(c.get(), 2);
        // Without a signed-in user, a vote tap opens the login screen marked with "vote" instead
        // of voting.
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("vote", login.getStringExtra("login"));
        signIn("1001", "23", "2001");
        c.pause().resume();
        vote(c.get(), 2);
        waitFor(() -> option(c.get(), 2).equals("不满意 2 票 已投票"));
        // Row 10 opens vote 3, which is shown as ended, as in the cases of
        // rowOpensVoteScreenOncePerResume.
        Activity ended = launch(VoteImgActivity.class, open(10));
        assertEquals("二年级三班 7 票 已结束", option(ended, 1));
        vote(ended, 0);
        assertEquals("投票已结束", ShadowToast.getTextOfLatestToast());
        synchronized (server) {
            assertEquals("{1001=53}", server.votes.get("5").choices.toString());
            // The tap on the ended vote leaves its first option's count at 10.
            assertEquals(10, server.votes.get("3").options.get(0).count);
        }
    }
}
