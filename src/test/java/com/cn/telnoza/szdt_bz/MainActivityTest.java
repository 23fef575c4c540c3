package com.cn.telnoza.szdt_bz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.RadioGroup;
import com.cn.telnoza.szdt_v2.fragment.HomeFragment;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends SchoolApp {

    @Test
    public void launcherIntentOpensHomeTab() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        FragmentActivity main = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(FragmentActivity.class), launcher)
                .setup().get();
        assertEquals(R.id.rb_home, ((RadioGroup) main.findViewById(R.id.rg_main)).getCheckedRadioButtonId());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof HomeFragment);
    }
}
