package com.dalnetia.janis.picking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the program as its host would: the real Application and Login under Robolectric, against the
 * stub Janis server. Each code of -Dcodes (comma separated) is typed in turn as a keyboard-wedge scanner
 * does; after each step the texts of the screen are printed and a PNG of it is saved in target/screens/.
 * Not part of the test run: mvn -q test -Dtest=Launch [-Dcodes=...]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends JanisTest {

    @Test
    public void run() throws Exception {
        Activity screen = Robolectric.buildActivity(Login.class).setup().get();
        show(screen, 0);
        String codes = System.getProperty("codes", "");
        int step = 1;
        for (String code : codes.isEmpty() ? new String[0] : codes.split(",")) {
            type(screen, code);
            pass(screen, 30);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            show(screen, step++);
        }
    }

    /** Lets time pass in steps of 100 ms, drawing the screen each step as a device does, so animations run. */
    private static void pass(Activity screen, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            View root = screen.getWindow().getDecorView();
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            root.draw(new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888)));
        }
    }

    private static void show(Activity screen, int step) throws Exception {
        pass(screen, 40);
        View root = screen.getWindow().getDecorView();
        System.out.println("== " + step + ": " + screen.getClass().getSimpleName() + "\n" + texts(root));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + step + "-" + screen.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(saved " + file + ")");
    }
}
