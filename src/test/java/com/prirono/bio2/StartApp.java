/*
 * Launches the sign-in screen against a fresh backend and advances past the splash. It then lays
 * the whole window out at 480 by 800, prints every visible, non-empty text in it and draws it into
 * a PNG. The backend is stopped only after the file is written.
 */
package com.prirono.bio2;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirono.bio2.activities.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.StandInServer;

/**
 * The README's start command: the app as its host starts it, against the stand-in. Prints the
 * texts on the sign-in screen and writes target/signin.png. Not part of the test run; asserts
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StandInServer backend = Launch.backend();
        SignInActivity activity = Launch.signIn();
        // the splash shows for login_page_timer seconds, then the login page
        Launch.until(() -> activity.splashReady);
        // Advances past the splash so that the login page is what gets laid out and drawn; the
        // splash length comes from the backend data.
        Launch.advance(java.time.Duration.ofSeconds(3));
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at exactly 480 by 800 makes the view tree match the bitmap
        // below, whatever size the window had before.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Sign-in screen:");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/signin.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        backend.stop();
    }

    static void printTexts(View view) {
        // A view that is not visible ends the walk for its whole branch, so the children of a
        // hidden group are never printed, even when they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextViews too, so their labels and typed text are printed,
        // depth first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
