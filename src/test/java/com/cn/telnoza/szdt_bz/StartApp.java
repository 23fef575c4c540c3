/*
 * Finds the app's launcher activity through the package manager and builds it with Robolectric,
 * with a fixed device id already in place. It then repeats an already-true waitFor every 50 ms for
 * three seconds, so queued answers and images get their turn before anything is drawn. The
 * activity's window is drawn into one bitmap, with the latest showing dialog drawn centred on top.
 * print walks the view tree depth first and prints the text it finds.
 */
package com.cn.telnoza.szdt_bz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start of README (mvn -Pstart test), not a test: the manifest's launcher activity, started by its
 * launcher intent against stubs/server, as a device would show it; prints its texts, writes target/start/MainActivity.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp extends SchoolApp {

    @Test
    public void start() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The id is set before the activity is built, so anything that reads it during create or
        // resume sees this value.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
        // asSubclass throws ClassCastException if the launcher's class is not an Activity, and
        // setup() takes it through create, start and resume.
        Activity screen = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            waitFor(() -> true);
            Thread.sleep(50);
        }
        View decor = screen.getWindow().getDecorView();
        // The decor's size comes from the @Config qualifiers, where one dp is one pixel at mdpi;
        // createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        System.out.println("== " + screen.getClass().getSimpleName());
        print(decor);
        // Only the latest dialog is checked, so any earlier dialog is neither printed nor drawn.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogDecor = dialog.getWindow().getDecorView();
            System.out.println("== dialog");
            print(dialogDecor);
            // Centres the dialog over the screen, which is already drawn: a 300 px wide dialog on
            // a 360 px decor moves right by (360 - 300) / 2 = 30.
            canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f, (decor.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
        }
        File png = new File("target/start/MainActivity.png");
        // The path is relative, so target/start is created under the working directory.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== written " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // A hidden or gone view returns before its children, so its whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels and contents print as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
