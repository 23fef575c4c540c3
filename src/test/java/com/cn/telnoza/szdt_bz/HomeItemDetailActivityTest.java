/*
 * Drives HomeItemDetailActivity on the server that SchoolApp starts before each test, and checks
 * which page the web view loads, the offline reload, the vote bar, the more menu, the comment
 * screen and full-screen video. Each test launches the screen through open, which stores it in the
 * field that every small view helper reads. The tests then poll with waitFor, because answers from
 * the server arrive on other threads. Vote and collect checks read the server's own news record
 * under its lock, so one test sees both what the screen shows and what reached the server.
 */
package com.cn.telnoza.szdt_bz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;
import org.junit.Test;
import server.SchoolServer;

public class HomeItemDetailActivityTest extends SchoolApp {
    /**
     * The screen appends the bare item id to this prefix, so item "101" is expected at PAGE +
     * "101".
     */
    static final String PAGE = "http://api.example/interface/AschoolState/SchoolStateInfoUrl.do?id=";
    /**
     * The screen under test. It is replaced by each open call, and every helper below reads the
     * latest one.
     */
    Activity a;

    void open(Intent i) {
        a = launch(HomeItemDetailActivity.class, i);
    }

    void openItem(String id) {
        // The title "T", date "D" and comment count 3 passed here reappear in the comment screen's
        // header in commentOpensAndVideoGoesFullScreenAndBack.
        open(new Intent().putExtra("etItemId", id).putExtra("itemTitle", "T").putExtra("itemDate", "D").putExtra("itemCommentCount", 3));
        // A bare id is loaded only after the screen hears back, so this polls. A full http address
        // is loaded at once and is asserted without waiting.
        waitFor(() -> (PAGE + id).equals(url()));
    }

    String url() {
        // Robolectric's record of the web view's last loadUrl, so this is null until the screen
        // loads anything.
        return shadowOf((WebView) a.findViewById(R.id.wv_home_item_detail)).getLastLoadedUrl();
    }

    boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        a.findViewById(id).performClick();
    }

    String icon(int id) {
        // Maps the drawable the background was created from back to its resource entry name, so
        // icons compare as "up" or "uped".
        return a.getResources().getResourceEntryName(
                shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId());
    }

    String bar() {
        // Formats as "dcount/ccount dIcon cIcon". For example, "5/2 uped down" means 5 under the d
        // button, 2 under the c button, and the d icon in its chosen state.
        return ((TextView) a.findViewById(R.id.tv_hid_dcount)).getText() + "/"
                + ((TextView) a.findViewById(R.id.tv_hid_ccount)).getText() + " "
                + icon(R.id.iv_hid_d) + " " + icon(R.id.iv_hid_c);
    }

    String news(String id) {
        // The server's request threads change these records, so the record is read while holding
        // the server's monitor.
        synchronized (server) {
            SchoolServer.NewsItem n = server.news.get(id);
            // Formats as "up/down vote collectors" for user 1001. For example, "4/3 2 [1001]"
            // means the user's vote is 2 and the user is among the collectors, while null means no
            // vote.
            return n.up + "/" + n.down + " " + n.userVotes.get("1001") + " " + n.collectors;
        }
    }

    TextView more() {
        click(R.id.iv_more);
        // Opens the popup from the more button and returns its collect item, whose text toggles
        // between the collect and uncollect labels.
        PopupWindow p = shadowOf(app).getLatestPopupWindow();
        assertTrue(p.isShowing());
        return p.getContentView().findViewById(R.id.tv_alert_bindschool_unbind);
    }

    void network(NetworkInfo info) {
        // Null makes the shadow report no active network. Passing back the saved info restores it.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    @Test
    public void eachEntryLoadsItsPage() {
        // The leading slash is dropped from an id given with isRoll, and the page is loaded after
        // a wait.
        open(new Intent().putExtra("isRoll", "1").putExtra("etItemId", "/101"));
        waitFor(() -> (PAGE + "101").equals(url()));
        open(new Intent().putExtra("isRoll", "1").putExtra("etItemId", "http://x.example/a.html"));
        assertEquals("http://x.example/a.html", url());
        // Message and push entries load their own address and hide both the bottom bar and the
        // more button.
        open(new Intent().putExtra("isMsg", "1").putExtra("mesId", "7"));
        assertEquals("http://api.example/interface/ames/messageInfo?mesId=7", url());
        assertFalse(shown(R.id.ll_hid_bottom) || shown(R.id.iv_more));
        open(new Intent().putExtra("jpushUrl", "103"));
        assertEquals(PAGE + "103", url());
        assertFalse(shown(R.id.ll_hid_bottom) || shown(R.id.iv_more));
    }

    @Test
    public void offlineShowsReloadAndReloadLoadsThePage() {
        // Saves the network Robolectric reports by default so it can be put back later.
        NetworkInfo on = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network(null);
        open(new Intent().putExtra("isRoll", "1").putExtra("etItemId", "http://x.example/a.html"));
        assertTrue(shown(R.id.iv_homeitemdetail_reload) && shown(R.id.tv_homeitemdetail_reload));
        assertFalse(shown(R.id.wv_home_item_detail));
        network(on);
        // With the network back, reload loads the same address and swaps the reload views for the
        // web view.
        click(R.id.iv_homeitemdetail_reload);
        assertEquals("http://x.example/a.html", url());
        assertTrue(shown(R.id.wv_home_item_detail));
        assertFalse(shown(R.id.iv_homeitemdetail_reload) || shown(R.id.tv_homeitemdetail_reload));

        // offline, the item's address cannot be fetched: reload asks getData again
        SchoolServer.NewsItem n;
        synchronized (server) {
            // While item 103 is gone from the server, the screen cannot learn its page address, so
            // it must ask again on reload.
            n = server.news.remove("103");
        }
        network(null);
        open(new Intent().putExtra("isRoll", "1").putExtra("etItemId", "/103"));
        // The reload views appear only after that request fails, so this waits for them.
        waitFor(() -> shown(R.id.iv_homeitemdetail_reload));
        synchronized (server) {
            // Restored before reconnecting, so the repeated request finds the item.
            server.news.put("103", n);
        }
        network(on);
        click(R.id.iv_homeitemdetail_reload);
        waitFor(() -> (PAGE + "103").equals(url()));
    }

    @Test
    public void votesChangeAtOnceAndReachTheServer() {
        // User 1001 matches the key that news reads, and item 102 starts with this user's d vote.
        signIn("1001", "23", "2001");
        openItem("102");
        assertEquals("5/2 uped down", bar());
        // Each step gives the button, the bar expected at once, and the server record expected
        // later. Tracing from "5/2 uped down": c moves the vote (4/3, vote 2), d moves it back
        // (5/2, vote 1), and d again cancels it (4/2, null). Collectors stay [1001] throughout.
        String[][] steps = {
            {"c", "4/3 up downed", "4/3 2 [1001]"},
            {"d", "5/2 uped down", "5/2 1 [1001]"},
            {"d", "4/2 up down", "4/2 null [1001]"},
            {"c", "4/3 up downed", "4/3 2 [1001]"},
            {"c", "4/2 up down", "4/2 null [1001]"},
            {"d", "5/2 uped down", "5/2 1 [1001]"},
        };
        for (String[] s : steps) {
            click(s[0].equals("d") ? R.id.ll_home_item_detail_d : R.id.ll_home_item_detail_c);
            // The bar is asserted without waiting, so it must change before the server answers.
            assertEquals(s[1], bar());
            waitFor(() -> s[2].equals(news("102")));
        }
    }

    @Test
    public void loggedOutOrOfflineActionsAreRefused() throws Exception {
        // Routes http to the host that hangs up, so the item's data never comes and the more
        // button stays hidden.
        failRequests(true); // the item's data cannot be had: no more menu
        open(new Intent().putExtra("etItemId", "101"));
        waitFor(() -> !shown(R.id.iv_more));
        failRequests(false);
        // No signIn here, so the visitor is logged out.
        openItem("101");
        assertEquals("12/1 up down", bar());
        // A vote while logged out starts LoginActivity with login extra "home_reply".
        click(R.id.ll_home_item_detail_d);
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("home_reply", login.getStringExtra("login"));
        TextView collect = more();
        assertEquals("收藏", collect.getText());
        collect.performClick();
        waitForToast("请先登录");
        // With the network off, the vote is refused with a toast, and both the bar and the server
        // record stay as they were.
        network(null);
        click(R.id.ll_home_item_detail_c);
        waitForToast("网络未连接");
        assertEquals("12/1 up down", bar());
        assertEquals("12/1 null []", news("101"));
    }

    @Test
    public void moreCollectsUncollectsAndShares() {
        signIn("1001", "23", "2001");
        openItem("102");
        // Item 102 starts collected by user 1001, so the first tap of the collect item uncollects
        // it.
        more().performClick();
        waitForToast("取消收藏成功");
        assertEquals("5/2 1 []", news("102"));
        // more() reopens the popup, whose label now offers collecting again.
        TextView collect = more();
        assertEquals("收藏", collect.getText());
        collect.performClick();
        waitForToast("收藏成功");
        assertEquals("5/2 1 [1001]", news("102"));
        assertEquals("取消收藏", more().getText());
        // The popup's other item shares the page.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_alert_bindschool_switch)
                .performClick();
        // Sharing goes through a chooser that wraps an ACTION_SEND whose text contains the page
        // address.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(PAGE + "102"));
    }

    @Test
    public void commentOpensAndVideoGoesFullScreenAndBack() {
        openItem("101");
        click(R.id.ll_home_item_detail_comment);
        Intent i = nextStarted();
        assertEquals("101", i.getStringExtra("etItemId"));
        // Launching the comment screen with the started intent shows title, date, the up and down
        // counts (12 and 1, as in the bar) and the comment count 3.
        Activity c = launch(HomeItemCommentActivity.class, i);
        assertEquals("T\nD\n顶 12    踩 1    评论 3",
                ((TextView) c.findViewById(R.id.tv_plain_content)).getText().toString());

        WebView wv = a.findViewById(R.id.wv_home_item_detail);
        ViewGroup rl = a.findViewById(R.id.rl_home_item_detail);
        // Takes the chrome client the screen installed and calls its custom-view callbacks
        // directly, as a page's full-screen video would.
        WebChromeClient cc = shadowOf(wv).getWebChromeClient();
        View video = new View(a);
        boolean[] hidden = new boolean[2];
        // Showing a custom view puts the video into rl in place of the web view and hides the
        // title.
        cc.onShowCustomView(video, () -> hidden[0] = true);
        assertTrue(video.getParent() == rl && wv.getParent() == null && !shown(R.id.home_item_detail_maintitle));
        // A second show while one is up calls its own callback at once and leaves the first view
        // showing.
        cc.onShowCustomView(new View(a), () -> hidden[1] = true);
        assertTrue(hidden[1] && !hidden[0]);
        // Hiding calls the first view's callback and puts the web view and title back.
        cc.onHideCustomView();
        assertTrue(hidden[0] && video.getParent() == null && wv.getParent() == rl);
        assertTrue(shown(R.id.home_item_detail_maintitle));
    }
}
