/*
 * Before each test, every subclass gets a freshly launched Planetarium in app, with its samples
 * renamed and about a second of frames already run. Time moves only when frames(n) idles the
 * paused main looper. Touches and keys are therefore handled at once, while drawing, fading and
 * the loader's progress wait for frames. The touch helpers keep downTime between calls, so each
 * gesture must begin with ACTION_DOWN. Playback checks read Robolectric's shadow SoundPool by
 * path, which is why nameSamples must run before any sound plays.
 */
package processing.test.planetarium;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the sketch as Android starts it, through the manifest's launcher activity, on a
 * landscape tablet display, and drives it as a user would: frames on the main looper, touches on
 * the window, keys on the activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1400dp-h700dp-land-mdpi")
abstract class SketchHarness {
    /**
     * One frame step is 42 ms, about 24 per second; frames(25) idles 1050 ms.
     */
    static final long FRAME_MS = 42;

    Planetarium app;
    private long downTime;

    /** Gives each sample its own sound id, then lets a second pass, as before a user's first touch. */
    @Before
    public void launch() throws Exception {
        app = start();
        nameSamples();
        frames(24);
    }

    /** Launches the app and runs its frames until loadData, on its own thread, has finished. */
    static Planetarium start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Planetarium app = (Planetarium) Robolectric.buildActivity(activity, launch).setup().get();
        // At least one frame always runs. The real 5 ms sleep lets the loader thread, which the
        // paused clock does not drive, make progress before finished is checked again.
        do {
            frames(1);
            Thread.sleep(5);
        } while (!app.finished);
        return app;
    }

    static void frames(int n) {
        // idleFor advances the paused clock and runs every task due within that span. So frames(n)
        // gives as many draws as the sketch's frame rate fits into n x 42 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(n * FRAME_MS));
    }

    /**
     * Robolectric loads every file as sound id 0: each sample gets an id of its own, named by its
     * index, so that plays can be told apart.
     */
    private void nameSamples() {
        for (int i = 0; i < app.notes.length; i++) {
            // load records the path string, which is how plays(i) later finds sample i.
            app.notes[i] = app.sounds.load(String.valueOf(i), 1);
        }
    }

    int plays(int sample) {
        return shadowOf(app.sounds).getPathPlaybacks(String.valueOf(sample)).size();
    }

    /** The instrument samples played since the last clearPlayed, in sample order. */
    List<Integer> notesPlayed() {
        List<Integer> played = new ArrayList<>();
        // Only samples below iconeId count as notes. The list is ordered by sample index, not by
        // time: plays of 21 then 9 give [9, 21].
        for (int i = 0; i < app.iconeId; i++) {
            for (int n = plays(i); n > 0; n--) {
                played.add(i);
            }
        }
        return played;
    }

    void clearPlayed() {
        shadowOf(app.sounds).clearPlayed();
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            // Moves and the lift reuse this down time, so every event of one gesture reports the
            // same start.
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        app.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // One frame runs after the lift so that draw sees the tap.
        frames(1);
    }

    void press(Planetarium.Button button) {
        tap(button.x, button.y);
    }

    /** A finger goes down at (x, y), makes moves steps of (dx, dy), one a frame, and lifts. */
    void stroke(float x, float y, float dx, float dy, int moves) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(1);
        for (int i = 1; i <= moves; i++) {
            touch(MotionEvent.ACTION_MOVE, x + i * dx, y + i * dy);
            frames(1);
        }
        touch(MotionEvent.ACTION_UP, x + moves * dx, y + moves * dy);
        frames(1);
    }

    /** The button turned on, a stroke of 400 px to the right from (600, y) for each y, the button off. */
    void record(Planetarium.Button button, int... ys) {
        press(button);
        for (int y : ys) {
            // Each stroke runs from x = 600 to x = 1000 and takes 12 frames.
            stroke(600, y, 40, 0, 10);
        }
        press(button);
    }

    void type(int... keyCodes) {
        for (int code : keyCodes) {
            app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }
}
