/*
 * Tests the reply screens ReplyQsActivity and ReplyQsActivity2 and the RecordVisit button: text
 * length checks, picking pictures through LoadImgActivity from a media provider the test
 * registers, switching between text and voice through ReleaseActivity2, sending, and retrying. The
 * field c holds the screen under test, and answer runs the screen it started for a result, then
 * stops, feeds back and resumes c. Audio comes from a generated tone given to ShadowAudioRecord.
 * The screen's recodeTime field is read and set by reflection, so hold can wait until a recording
 * is long enough and a test can skip a minute.
 */
package com.cn.telnoza.szdt_bz;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import com.cn.telnoza.szdt_v2.util.CommenUtil;
import com.cn.telnoza.szdt_v2.util.SharedPreferencesUtil;
import com.cn.telnoza.szdt_v2.view.AudioRecorder;
import com.cn.telnoza.szdt_v2.view.RecordVisit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ReplyTest extends SchoolApp {
    /**
     * Controller of the screen from open. answer and pick read it to drive its lifecycle and
     * views.
     */
    ActivityController<? extends Activity> c;

    <T extends Activity> T open(Class<T> screen) {
        // Seed user 1001, type 23, student 2001.
        signIn("1001", "23", "2001");
        SharedPreferencesUtil.saveStringData(app, "imgWidth", "200"); // as MainActivity saves it
        c = Robolectric.buildActivity(screen, new Intent(app, screen)
                .putExtra("questionId", "31").putExtra("answerId", "7")).setup();
        return screen.cast(c.get());
    }

    /** Runs what the screen started for a result, lets the user act, returns the result. */
    <T extends Activity> void answer(Class<T> screen, Consumer<T> user) {
        // Takes the newest started intent and checks that it targets the expected screen.
        Intent asked = nextStarted();
        assertEquals(screen.getName(), asked.getComponent().getClassName());
        T t = Robolectric.buildActivity(screen, asked).setup().get();
        user.accept(t);
        assertTrue(t.isFinishing());
        // The caller is paused and stopped before the result arrives and restarted after it, in
        // the order Android uses when a started screen returns.
        c.pause().stop();
        shadowOf(c.get()).receiveResult(asked, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
        c.restart().resume();
    }

    /** Pictures on the device, as its media store lists them. */
    void gallery(int count) throws Exception {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each picture is a 40x30 PNG named by its index, so gallery row i is i.png.
            File f = new File(app.getCacheDir(), i + ".png");
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
            paths.add(f.getPath());
        }
        // Registers under the media authority, and every query returns one row per picture path,
        // whatever it asks.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor m = new MatrixCursor(p);
                paths.forEach(path -> m.addRow(new Object[] {path}));
                return m;
            }

            public boolean onCreate() { return true; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    /** Taps the add tile, ticks rows (row i is i.png) in LoadImgActivity, confirms. */
    void pick(int... rows) {
        GridView tiles = c.get().findViewById(R.id.gv_reply_qs);
        // The add tile is always the grid's last item, so this taps that tile.
        tiles.performItemClick(null, tiles.getCount() - 1, 0);
        answer(LoadImgActivity.class, l -> {
            for (int i : rows) {
                ((GridView) l.findViewById(R.id.gv_load_img)).performItemClick(null, i, i);
            }
            l.findViewById(R.id.tv_complete).performClick();
            // The picker's done button must return result code 1.
            assertEquals(1, shadowOf(l).getResultCode());
        });
        // Returns only once the send button reads 发送 again.
        waitFor(() -> "发送".contentEquals(((TextView) c.get().findViewById(R.id.tv_send)).getText()));
    }

    Map<String, String> sent() {
        // The reply is sent on another thread, so this waits for the screen to finish and the
        // server to hold a reply.
        waitFor(() -> c.get().isFinishing() && !server.replies.isEmpty());
        assertEquals(1, server.replies.size());
        return server.replies.get(0);
    }

    @Test
    public void replyWithPictures() throws Exception {
        ReplyQsActivity a = open(ReplyQsActivity.class);
        GridView g = a.findViewById(R.id.gv_reply_qs);
        String add = CommenUtil.headerImgPath() + "/addmore.png";
        // Before any pick, the grid holds only the add tile, an image written under headerImgPath
        // that must be non-empty.
        assertEquals(add, g.getAdapter().getItem(0));
        assertTrue(new File(add).length() > 0);
        gallery(3);
        pick(0, 2);
        assertNull(ShadowToast.getLatestToast());
        // Picking 2.png again drops the duplicate with a toast, so the grid holds 0.png, 2.png and
        // the add tile: three items.
        pick(2);
        assertEquals("已删除重复照片", ShadowToast.getTextOfLatestToast());
        assertEquals(3, g.getAdapter().getCount());
        // Picked pictures are copied into tempImgPath under their own names.
        File second = new File(CommenUtil.tempImgPath(), "2.png");
        assertEquals(second.getPath(), g.getAdapter().getItem(1));
        assertEquals(add, g.getAdapter().getItem(2));
        ((TextView) a.findViewById(R.id.et_reply_qs)).setText(" 谢谢老师的回答 ");
        a.findViewById(R.id.tv_send).performClick();
        Map<String, String> r = sent();
        assertEquals("谢谢老师的回答", r.get("content"));
        assertEquals("31", r.get("questionId"));
        assertEquals("7", r.get("answerId"));
        // Each picture is sent by file name as originalN, with originalN.size holding the copy's
        // byte length. There are two pictures, so original2 is absent.
        assertEquals("0.png", r.get("original0"));
        assertEquals("" + second.length(), r.get("original1.size"));
        assertNull(r.get("original2"));
    }

    @Test
    public void replyChecksAndModes() throws Exception {
        ReplyQsActivity a = open(ReplyQsActivity.class);
        View send = a.findViewById(R.id.tv_send);
        TextView text = a.findViewById(R.id.et_reply_qs);
        send.performClick();
        assertEquals("请输入回复内容", ShadowToast.getTextOfLatestToast());
        // Two characters and 401 characters both get the same length toast.
        for (String t : new String[] {"谢谢", "谢".repeat(401)}) {
            ShadowToast.reset();
            text.setText(t);
            send.performClick();
            assertEquals("回复内容的长度限制为4-500个字符", ShadowToast.getTextOfLatestToast());
        }
        gallery(9);
        pick(0, 1, 2, 3, 4, 5, 6, 7, 8);
        ((GridView) a.findViewById(R.id.gv_reply_qs)).performItemClick(null, 9, 9);
        assertEquals("图片不能超过9张", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        // true picks tv_release_yy, which shows the voice bar and hides the text and send views;
        // false picks tv_release_tw, which brings them back.
        for (boolean yy : new boolean[] {true, false}) {
            a.findViewById(R.id.img_select).performClick();
            int choice = yy ? R.id.tv_release_yy : R.id.tv_release_tw;
            answer(ReleaseActivity2.class, r -> r.findViewById(choice).performClick());
            assertEquals(yy, a.findViewById(R.id.rl_reply_qs_btm).isShown());
            assertEquals(!yy, text.isShown());
            assertEquals(!yy, send.isShown());
        }
        assertEquals(0, server.replies.size());
    }

    @Test
    public void textOnlyReply() {
        ReplyQsActivity2 a = open(ReplyQsActivity2.class);
        View send = a.findViewById(R.id.tv_send);
        TextView text = a.findViewById(R.id.et_reply_qs);
        send.performClick();
        assertEquals("请输入回复内容", ShadowToast.getTextOfLatestToast());
        text.setText("谢谢");
        send.performClick();
        assertEquals("回复内容的长度限制为4-500个字符", ShadowToast.getTextOfLatestToast());
        text.setText("谢谢老师的回答");
        send.performClick();
        Map<String, String> r = sent();
        assertEquals("谢谢老师的回答", r.get("content"));
        assertEquals("31", r.get("questionId"));
    }

    @Test
    public void failedReplyStaysAndCanBeSentAgain() throws Exception {
        // The same failure and retry is run on both screens, and each screen adds one reply.
        for (Class<? extends Activity> screen : List.of(ReplyQsActivity.class, ReplyQsActivity2.class)) {
            Activity a = open(screen);
            ((TextView) a.findViewById(R.id.et_reply_qs)).setText("谢谢老师的回答");
            failRequests(true);
            ShadowToast.reset();
            a.findViewById(R.id.tv_send).performClick();
            waitForToast("回复失败");
            // After a failed send the screen stays open with its text, so the same button can send
            // again.
            assertFalse(a.isFinishing());
            failRequests(false);
            a.findViewById(R.id.tv_send).performClick();
            waitFor(a::isFinishing);
        }
        assertEquals(2, server.replies.size());
    }

    void touch(View b, int action, float y) {
        if (action == ACTION_DOWN) { // the user presses again half a second later
            long t = System.currentTimeMillis() + 500;
            waitFor(() -> System.currentTimeMillis() > t);
        }
        // Down time, event time and meta state are 0, and x is 10. y of 100 is a plain press,
        // while 40 is a slide that cancels the recording (see voiceReply).
        b.dispatchTouchEvent(obtain(0, 0, action, 10, y, 0));
    }

    /** The timer's seconds (recodeTime), set first when set >= 0. */
    static float clock(View b, float set) {
        try {
            Field f = b.getClass().getDeclaredField("recodeTime");
            f.setAccessible(true);
            // A negative value only reads the field, as in clock(b, -1).
            if (set >= 0) {
                f.setFloat(b, set);
            }
            return f.getFloat(b);
        } catch (ReflectiveOperationException e) {
            // Fails the test if the view has no recodeTime field.
            throw new AssertionError(e);
        }
    }

    int shown() {
        ImageView img = ShadowDialog.getLatestDialog().findViewById(R.id.record_dialog_img);
        // Returns the resource id of the image in the latest record dialog, such as the volume or
        // cancel drawable.
        return shadowOf(img.getDrawable()).getCreatedFromResId();
    }

    /** The microphone hears a 400 Hz tone, at the pace of real time (8000 samples a second). */
    static void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] s, int off, int n, boolean blocking) {
                for (int i = 0; i < n; i++) {
                    // The wave repeats every 20 samples; at 8000 samples a second that is 400 Hz.
                    // The phase starts over at each read.
                    s[off + i] = (short) (2000 * Math.sin(i * Math.PI / 10));
                }
                // 125,000 ns is one sample at 8000 per second, so a read of 800 samples takes 100
                // ms.
                LockSupport.parkNanos(n * 125_000L);
                return n;
            }
        });
    }

    /** Holds past 1.45 s with the volume shown, then slides to y and lets go. */
    void hold(View b, float y) {
        touch(b, ACTION_DOWN, 100);
        // Waits for the volume image and a timer past 1.45 s, so the recording is long enough to
        // keep.
        waitFor(() -> shown() == R.drawable.record_animate_07 && clock(b, -1) > 1.45f);
        touch(b, ACTION_MOVE, y);
        touch(b, ACTION_UP, y);
    }

    String warned() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_w)).getText().toString();
    }

    @Test
    public void voiceReply() throws Exception {
        microphone();
        ReplyQsActivity a = open(ReplyQsActivity.class);
        a.findViewById(R.id.img_select).performClick();
        answer(ReleaseActivity2.class, r -> r.findViewById(R.id.tv_release_yy).performClick());
        View b = a.findViewById(R.id.btn_reply_qs_audio);
        // An immediate press and release is refused as too short.
        touch(b, ACTION_DOWN, 100);
        touch(b, ACTION_UP, 100);
        assertEquals("时间太短  录音失败", warned());
        hold(b, 40);
        // Sliding to y 40 before letting go shows the cancel image, and nothing is sent.
        assertEquals(R.drawable.record_cancel, shown());
        touch(b, ACTION_DOWN, 100);
        waitFor(() -> shown() == R.drawable.record_animate_07);
        clock(b, 61); // the timer counts real 100 ms sleeps: a test cannot wait a minute
        touch(b, ACTION_UP, 100);
        // A 61 s timer is refused with the 60-second toast.
        assertEquals("录音不能超过60秒", ShadowToast.getTextOfLatestToast());
        assertTrue(server.replies.isEmpty());
        failRequests(true);
        hold(b, 100);
        // A failed upload gives a toast and keeps the screen open.
        waitForToast("评论失败");
        assertFalse(a.isFinishing());
        failRequests(false);
        hold(b, 100);
        Map<String, String> r = sent();
        // A voice reply is sent with tag "1", the question id and the MP3 file.
        assertEquals("1", r.get("tag"));
        assertEquals("31", r.get("questionId"));
        assertEquals("" + (int) clock(b, -1), r.get("soundTime")); // whole seconds
        assertEquals("reply.mp3", r.get("audioFile"));
        byte[] mp3 = Files.readAllBytes(new File("/sdcard/reply.mp3").toPath());
        assertEquals("" + mp3.length, r.get("audioFile.size"));
        assertEquals((byte) 0xFF, mp3[0]); // an MP3 frame, not raw samples
    }

    @Test
    public void recordVisit() throws Exception {
        microphone();
        // RecordVisit is placed on a plain Activity, so the test depends on no reply screen.
        RecordVisit v = new RecordVisit(Robolectric.buildActivity(Activity.class).setup().get());
        AudioRecorder recorder = new AudioRecorder();
        String[] told = new String[2];
        v.setAudioRecord(recorder, () -> told[1] = "end");
        // The listener stores the path only if the file there is non-empty. Otherwise it stores a
        // message that fails the comparison below.
        v.setRecordListener(p -> told[0] = new File(p).length() > 0 ? p : "no recording at " + p);
        touch(v, ACTION_DOWN, 100);
        touch(v, ACTION_UP, 100);
        assertEquals("时间太短  录音失败", warned());
        hold(v, 40);
        // A cancelled hold must call neither callback.
        assertArrayEquals(new String[2], told);
        hold(v, 100);
        // A kept recording is reported at its path, and the end callback runs.
        assertEquals("/sdcard/reply2.mp3", told[0]);
        assertEquals("end", told[1]);
        assertEquals("2", v.time()); // 1.5 s, rounded
    }
}
