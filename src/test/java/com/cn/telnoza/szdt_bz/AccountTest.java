/*
 * Robolectric tests of the account screens, driven through their widgets: login validation and
 * where each login goes next, password-change validation, and the buttons on the success screen.
 * Each step clicks a button and waits for the toast it should produce, then checks saved
 * preferences, started intents and the requests the server recorded.
 */
package com.cn.telnoza.szdt_bz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.cn.telnoza.szdt_v2.fragment.ChildFragment;
import com.cn.telnoza.szdt_v2.fragment.UserCenterFragment;
import com.cn.telnoza.szdt_v2.util.SharedPreferencesUtil;
import java.util.Set;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends SchoolApp {

    String pref(String key) {
        // Reads the same config preferences the app writes; null means the key was never saved.
        return SharedPreferencesUtil.getStringData(app, key, null);
    }

    void type(Activity a, int field, String text) {
        ((EditText) a.findViewById(field)).setText(text);
    }

    void click(Activity a, int view, String toast) {
        a.findViewById(view).performClick();
        // Waits for the expected toast, which a network reply may show only after the click
        // returns.
        waitForToast(toast);
    }

    String text(Activity a, int view) {
        return ((TextView) a.findViewById(view)).getText().toString();
    }

    Intent started(Class<?> screen) {
        Intent next = nextStarted();
        // Fails unless the next started screen is the given class.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void loginChecksFieldsSavesUserAndReturnsToChildTabOrCaller() {
        // The "child" extra selects the path that reopens MainActivity.
        LoginActivity login = launch(LoginActivity.class, new Intent().putExtra("login", "child"));
        // Empty fields are rejected in order, account first and then password.
        click(login, R.id.tv_login, "请输入账号");
        type(login, R.id.et_login_name, "parent1");
        click(login, R.id.tv_login, "请输入密码");
        type(login, R.id.et_login_pass, "654321");
        click(login, R.id.tv_login, "用户名或密码错误");
        // A wrong password must leave no user saved.
        assertNull(pref("userId"));
        type(login, R.id.et_login_pass, "123456");
        click(login, R.id.tv_login, "登录成功");
        assertEquals(Set.of("/interface/auser/login.do"), server.securePaths); // over TLS
        assertEquals("1001 23 2001 小明妈妈 http://a.campus-app.example/images/head1001.png", String.join(" ",
                pref("userId"), pref("userType"), pref("stuId"), pref("nickName"), pref("headerImg")));
        // isFinishing is true because exit() finished every registered screen, this login
        // included.
        assertTrue(login.isFinishing());
        Intent main = started(MainActivity.class);
        assertEquals("1", main.getStringExtra("ctflag"));
        assertTrue(MainActivityTest.shown(launch(MainActivity.class, main)) instanceof ChildFragment);

        // With no login extra, a successful login only finishes, so no screen is started.
        login = launch(LoginActivity.class, new Intent());
        // Clears the earlier toasts so the next wait matches this login's toast, not the first
        // one's.
        ShadowToast.reset();
        type(login, R.id.et_login_name, "teacher1");
        type(login, R.id.et_login_pass, "456789");
        click(login, R.id.tv_login, "登录成功");
        // This account's type differs from the first one, which shows the saved fields are
        // replaced.
        assertEquals("21", pref("userType"));
        assertTrue(login.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void changePassChecksSavesNewPasswordAndGoesToUserCentre() {
        ChangePass2Activity cp = launch(ChangePass2Activity.class, new Intent());
        click(cp, R.id.tv_complete, "请输入新密码");
        type(cp, R.id.et_newspass1, "abcde");
        click(cp, R.id.tv_complete, "请输入确认密码");
        type(cp, R.id.et_newspass2, "abcde");
        // Five characters fail the length check; six, in the next step, pass it and reach the
        // match check.
        click(cp, R.id.tv_complete, "密码长度应大于6位小于32位");
        type(cp, R.id.et_newspass1, "abcdef");
        click(cp, R.id.tv_complete, "新密码和确认密码不一致");
        type(cp, R.id.et_newspass2, "abcdef");
        // This still fails, while the same input succeeds after signIn below.
        click(cp, R.id.tv_complete, "密码修改失败");

        signIn("1001", "23", "2001");
        click(cp, R.id.tv_complete, "密码修改成功");
        assertTrue(cp.isFinishing());
        synchronized (server) {
            assertEquals("abcdef", server.users.get("1001").password);
        }
        assertEquals(Set.of("/interface/auser/setNewPwd.do"), server.securePaths); // over TLS
        Intent next = started(ChangePassSuccessActivity.class);
        // "0" marks a changed password; the found-password case below uses "1".
        assertEquals("0", next.getStringExtra("flag"));
        // LoginActivity registers itself with MyApplication, so its finishing below shows that the
        // button also closed the registered screens.
        Activity other = launch(LoginActivity.class, new Intent());
        Activity done = launch(ChangePassSuccessActivity.class, next);
        assertEquals("恭喜，您的密码修改成功 进入个人中心", text(done, R.id.tv_cgs_1) + " " + text(done, R.id.tv_gt_uc));
        done.findViewById(R.id.tv_gt_uc).performClick();
        assertTrue(other.isFinishing() && done.isFinishing());
        assertTrue(MainActivityTest.shown(launch(MainActivity.class, started(MainActivity.class)))
                instanceof UserCenterFragment);
    }

    @Test
    public void passwordFoundScreenGoesToLoginHomeOrBack() {
        Intent found = new Intent().putExtra("flag", "1");
        Activity done = launch(ChangePassSuccessActivity.class, found);
        assertEquals("恭喜，您的密码找回成功 进入登陆页", text(done, R.id.tv_cgs_1) + " " + text(done, R.id.tv_gt_uc));
        done.findViewById(R.id.tv_gt_uc).performClick();
        started(LoginActivity.class);
        // Preset to a non-zero tab so that the home button's reset to "0" can be seen.
        SharedPreferencesUtil.saveStringData(app, "rb_nav", "4");
        done.findViewById(R.id.tv_backhome).performClick();
        assertEquals("0", pref("rb_nav"));
        started(MainActivity.class);
        assertTrue(done.isFinishing());
        done = launch(ChangePassSuccessActivity.class, found);
        // The title-bar back button only finishes the screen.
        done.findViewById(R.id.iv_back).performClick();
        assertTrue(done.isFinishing());
    }
}
