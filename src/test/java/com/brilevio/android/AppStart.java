/*
 * Runs the app once without a device: main starts the back-end process, runs the start test in
 * this JVM through JUnit, stops the process and exits with the test's outcome. start follows the
 * launch intent from screen to screen. It builds each activity under Robolectric and takes the
 * next in-app activity that screen starts. It then draws the last screen, or a dialog showing over
 * it, to a PNG and prints its visible texts. The back end is up before the test runs and down only
 * after it, so every screen the test opens can reach it.
 */
package com.brilevio.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * README's start command: starts the back-end stand-in, then runs the app under Robolectric as its
 * host, and stops the stand-in after. It launches the manifest's
 * launcher activity, runs its looper, launches in turn each activity the app starts, then writes
 * target/screen.png of the last screen and prints the texts it shows. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) throws Exception {
        Backend.start();
        // Running the class through JUnitCore keeps control in main, so the back end can be
        // stopped whatever the test's result.
        Result result = JUnitCore.runClasses(AppStart.class);
        Backend.stop();
        // Each failure's trace goes to standard error; any failure gives exit status 1, a clean
        // run 0.
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // At most ten screens are followed, so a chain of screens that keeps starting activities
        // still ends; the loop also ends once a screen starts no further in-app activity.
        for (int screens = 0; intent != null && screens < 10; screens++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("== " + cls.getSimpleName());
            // setup takes the activity through its lifecycle to resumed and visible before its
            // looper is run.
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            intent = shadowOf(activity).getNextStartedActivity();
            // Intents with no component, or naming another package, are printed and skipped; each
            // skip pulls the next recorded start until an in-app one or none is left.
            while (intent != null && (intent.getComponent() == null
                    || !intent.getComponent().getPackageName().equals(app.getPackageName()))) {
                System.out.println("   (starts outside the app: " + intent + ")");
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        View root = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog still showing covers the activity, so its window is drawn instead.
        if (dialog != null && dialog.isShowing()) {
            root = dialog.getWindow().getDecorView();
        }
        // A view that was never laid out has zero width or height, and createBitmap refuses a zero
        // size; clamping to 1 gives at least a one-pixel image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== texts on the last screen (target/screen.png):");
        printTexts(root);
    }

    /**
     * Twenty rounds of running the main looper's queue with 100 ms pauses give about two seconds
     * for work finishing on other threads to post back before the next started intent is read.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /**
     * Walks the tree depth first; a view that is not visible hides its whole subtree. A TextView
     * prints its text, or its hint in brackets when the text is empty, and prints nothing when
     * both are empty.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                System.out.println("   " + text);
            } else if (hint != null && hint.length() > 0) {
                System.out.println("   [" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
