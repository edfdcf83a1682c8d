package com.selralio.kheni.nuktamember;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selralio.kheni.nuktamember.Activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The program's start (README): Robolectric is the Android host. Starts the server stand-in, launches the
 * launcher activity, lets its first calls complete, prints the visible texts and writes target/main-screen.png.
 */
@RunWith(StandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        // The returned server is unused; the call starts the server so that it is running before
        // the activity's first requests.
        StandInRunner.server();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // This is a fixed window rather than StandInRunner.waitFor because there is no condition
        // to wait for, so anything the app has not shown by then is missing from the output.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("== main screen ==");
        printTexts(screen);
        // The decor view already has its size from the layout pass in setupActivity; a width or
        // height of 0 would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory has to exist already, because FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/main-screen.png ==");
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with all of its children, so text under a
        // hidden parent is never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out. Buttons and edit texts are TextViews as well, so their labels
        // print too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
