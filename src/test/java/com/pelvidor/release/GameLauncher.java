/*
 * Runs the pelvidor activity as a launch, not as a check: it asserts nothing, streams the Android
 * log to standard output, takes the activity through setup, then runs the main looper's pending
 * work so that posted start-up output also prints.
 */
package com.pelvidor.release;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game screen under Robolectric with the stand-ins, as the Android host would, and
 * prints the Android log: mvn test -Dtest=GameLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
    @Test
    public void launch() {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(pelvidor.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
