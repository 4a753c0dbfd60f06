/*
 * Each round builds at most one activity, from the intent collected in the round before. If a
 * screen starts two activities within one second, the second waits for a later round. A null
 * intent skips the build. The paused Robolectric main looper runs nothing on its own, so posted
 * timers only fire inside idleFor. This is how splash delays lead on to the next screen.
 */
package com.bribero.microphonemicannouncer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app's start under Robolectric, its host here (run by the README's start command, not a
 * test): launches the manifest's launcher activity, advances the clock a second at a time and
 * launches each screen that a screen starts, printing each screen and the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Rounds 0 to 12 give thirteen screen checks across about twelve seconds of simulated
        // time.
        for (int second = 0; second <= 12; second++) {
            if (intent != null) {
                Activity activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                System.out.println("[" + second + " s] screen: " + activity.getClass().getSimpleName());
                printTexts(activity.getWindow().getDecorView());
            }
            // A real pause lets work on other threads, which the simulated clock does not drive,
            // post its results before the looper runs.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Takes the oldest started intent not yet collected, or null when nothing was started,
            // which ends the building until a later start.
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    private static void printTexts(View view) {
        // isShown also needs every ancestor to be visible. The recursion below still walks into
        // hidden groups, but prints nothing from them.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
