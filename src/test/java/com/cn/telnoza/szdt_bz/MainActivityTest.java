/*
 * Tests MainActivity's start-up: the launcher entry, the first-run install report and token, the
 * header image copy, the update dialog with its download checks, account checks, and tab
 * switching. Tests launch MainActivity through SchoolApp, then poll with waitFor for work done off
 * the main thread. Effects are read from shared preferences through pref and from the server's
 * fields. The helper update() launches the screen and resets the dialog and toast shadows, so each
 * later wait sees only what follows.
 */
package com.cn.telnoza.szdt_bz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.widget.RadioGroup;
import com.cn.telnoza.szdt_v2.fragment.*;
import com.cn.telnoza.szdt_v2.util.CommenUtil;
import com.cn.telnoza.szdt_v2.util.SharedPreferencesUtil;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends SchoolApp {

    @Test
    public void launcherIntentOpensHomeTab() throws Exception {
        // Resolves the launcher intent from the manifest instead of naming MainActivity, so the
        // test also checks which activity the manifest launches.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        FragmentActivity main = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(FragmentActivity.class), launcher)
                .setup().get();
        assertEquals(R.id.rb_home, ((RadioGroup) main.findViewById(R.id.rg_main)).getCheckedRadioButtonId());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof HomeFragment);
    }

    String pref(String key) {
        // Null when the key was never saved.
        return SharedPreferencesUtil.getStringData(app, key, null);
    }

    AlertDialog update() {
        launch(MainActivity.class, new Intent());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Clears the shadows, so the next getLatestAlertDialog or toast check sees only ones made
        // after this call.
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        return d;
    }

    @Test
    public void newUserStartReportsInstallGetsTokenRestoresHeaderAsksToUpdate() throws Exception {
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
        File header = new File(CommenUtil.headerImgPath(), "header.png");
        // A one-byte header file is placed first; the launch must overwrite it with the asset
        // header.png.
        Files.write(header.toPath(), new byte[] {1});
        launch(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The token and the install report come from background requests, so this polls until both
        // exist.
        waitFor(() -> pref("Token") != null && server.installs.size() == 1);
        assertTrue(pref("Token").startsWith("tk"));
        assertArrayEquals(app.getAssets().open("header.png").readAllBytes(), Files.readAllBytes(header.toPath()));
        assertEquals("86", pref("imgWidth"));
        assertEquals("44", pref("imgHeight"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("更新提示", shadowOf(d).getTitle());
        assertEquals(server.versionDes, shadowOf(d).getMessage());
        // The negative button only dismisses the dialog.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !d.isShowing());
    }

    @Test
    public void updateOpensInstallerOnlyForApkOfThisAppAndSigner() throws Exception {
        AlertDialog d = update();
        synchronized (server) {
            // The version changes after the dialog offered the update, and the download that
            // follows fails with an HTTP 404 toast.
            server.newestVersion = "3.0";
        }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("下载失败HTTP 404"));

        // each update() below needs the dialog offered again after that failure
        String apk = Environment.getExternalStorageDirectory() + "/szdt_bz_3.0.apk";
        Signature ours = new Signature("0a0b"), theirs = new Signature("0c0d");
        // Gives the installed app the signature ours, which each archive is compared against.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {ours};
        PackageInfo info = new PackageInfo();
        // Three cases, each refused with a failure toast and the file removed: no archive info,
        // another package with our signer, and our package with another signer.
        for (Object[] c : new Object[][] {{null, null}, {"other.app", ours}, {app.getPackageName(), theirs}}) {
            info.packageName = (String) c[0];
            info.signatures = new Signature[] {(Signature) c[1]};
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk, c[0] == null ? null : info);
            update().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitForToast("下载失败");
            assertFalse(new File(apk).exists());
        }
        // The package name left by the last case is the app's own, so only the signer changes, and
        // this archive is accepted.
        info.signatures = new Signature[] {ours};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk, info);
        update().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The installer is started from a background thread, so this waits for it.
        Intent install = waitForStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk, install.getData().getPath());
        // Despite the repeated launches, the server holds a single install record.
        assertEquals(1, server.installs.size());
    }

    @Test
    public void blacklistedParentGoesToLoginAndUnboundParentToBindSchool() {
        // Launching for user 1002 shows a toast, starts LoginActivity and finishes the main
        // screen.
        signIn("1002", "23", "2002");
        MainActivity main = launch(MainActivity.class, new Intent());
        waitForToast("登录异常");
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());

        // User 1003 has an empty student id, so the launch goes to BindSchoolActivity and clears
        // stuId.
        signIn("1003", "23", "");
        launch(MainActivity.class, new Intent());
        assertEquals(BindSchoolActivity.class.getName(), waitForStarted().getComponent().getClassName());
        assertNull(pref("stuId"));
    }

    static Fragment shown(FragmentActivity main) {
        // Runs pending main-looper work, so fragment transactions are committed before fl_main is
        // read.
        shadowOf(main.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fl_main);
    }

    @Test
    public void tabsShowTheirPagesChildNeedsLoginRbNavAndCtflagChooseFirst() {
        MainActivity main = launch(MainActivity.class, new Intent());
        // tabs and pages are parallel arrays: clicking tabs[i] must show pages[i], and home comes
        // last so the child check below starts from HomeFragment.
        int[] tabs = {R.id.rb_community, R.id.rb_contact, R.id.rb_usercenter, R.id.rb_home};
        Class<?>[] pages = {CommunityFragment.class, ContactFragment.class, UserCenterFragment.class, HomeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            assertEquals(pages[i], shown(main).getClass());
        }
        // The child tab while logged out starts login with extra "child" and leaves home shown.
        main.findViewById(R.id.rb_child).performClick();
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("child", login.getStringExtra("login"));
        assertTrue(shown(main) instanceof HomeFragment);

        // rb_nav "4" opens the user center and is removed once read.
        SharedPreferencesUtil.saveStringData(app, "rb_nav", "4");
        assertTrue(shown(launch(MainActivity.class, new Intent())) instanceof UserCenterFragment);
        assertNull(pref("rb_nav"));
        SharedPreferencesUtil.saveStringData(app, "rb_nav", "3");
        // ctflag "5" wins over rb_nav "3" and still opens the user center.
        assertTrue(shown(launch(MainActivity.class, new Intent().putExtra("ctflag", "5"))) instanceof UserCenterFragment);
        signIn("1004", "21", "");
        // A type-21 user with ctflag "1" gets the child page.
        assertTrue(shown(launch(MainActivity.class, new Intent().putExtra("ctflag", "1"))) instanceof ChildFragment);
    }
}
