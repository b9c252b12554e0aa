/*
 * Runs the same launch as SketchHarness.start and prints the loading count, the frame count and
 * the size. It asserts nothing, so it fails only when launching or loading throws.
 */
package processing.test.planetarium;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app in its host, as README's start command does: Robolectric launches the launcher
 * activity on a landscape tablet display, the sketch's frames run until loading has finished,
 * and what the app then holds is printed. Not part of the suite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1400dp-h700dp-land-mdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Planetarium app = SketchHarness.start();
        System.out.println("Planetarium: " + app.percent + " of " + app.loadFilesSize + " files loaded, "
                + app.frameCount + " frames drawn, sketch " + app.width + " x " + app.height);
    }
}
