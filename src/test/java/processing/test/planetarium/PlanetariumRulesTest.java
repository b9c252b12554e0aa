/*
 * Checks, one at a time, the single rules that the job tests depend on. These are the la majeur,
 * degree 1 note pools; the note a tap plays and the delay before the harmony changes; one trail
 * note per 400 px; the bounds of the trail pool; multi-taps on the loop button; and the line
 * layout of a sent group. It uses the same SketchHarness launch, so each test starts from a loaded
 * sketch with no button pressed. It reuses PlanetariumJobsTest.DROPBOX to find the sent file.
 */
package processing.test.planetarium;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** The rules that the jobs rest on, each once. */
public class PlanetariumRulesTest extends SketchHarness {
    /** The comments' worked example: la majeur, degree 1, arpeggio 1. */
    @Test
    public void notePoolsOfLaMajeurDegreeOne() {
        // The unite pool is 9, 13 and 16, repeated every 12 up to 57. The trail pool adds 14, 26,
        // 38 and 50, each five semitones above a 9 + 12k.
        assertArrayEquals(new int[] { 9, 13, 16, 21, 25, 28, 33, 37, 40, 45, 49, 52, 57 },
                app.uniteNotesPool.array());
        assertArrayEquals(new int[] { 9, 13, 14, 16, 21, 25, 26, 28, 33, 37, 38, 40, 45, 49, 50, 52, 57 },
                app.trailNotesPool.array());
    }

    /** A tap plays no trail note, so the harmony changes about a second after the finger is lifted. */
    @Test
    public void aTapPlaysTheNoteOfItsGridCellAndChangesTheHarmonyASecondLater() {
        int degree = app.currentDegree;
        tap(450, 550);
        // Sample 21 is the fourth entry of the unite pool shown in the test above.
        assertEquals(List.of(21), notesPlayed());
        assertEquals(degree, app.currentDegree);
        // 25 frames are 1050 ms, about one second.
        frames(25);
        assertNotEquals(degree, app.currentDegree);
    }

    @Test
    public void aStrokePlaysOneNotePer400PxOfTravelWhateverItsSpeed() {
        // Steps of 400, 40 and 10 px, with 2, 20 and 80 moves, all cover 800 px. So each stroke
        // must play its birth note and the next two trail notes.
        for (int step : new int[] { 400, 40, 10 }) {
            // The pools are read inside the loop because each stroke changes the harmony, and with
            // it the pools.
            int birth = app.uniteNotesPool.get(4); // (300, 350) is column 1, row 3
            int index = app.trailNotesPool.index(birth);
            List<Integer> up = List.of(birth, app.trailNotesPool.get(index + 1), app.trailNotesPool.get(index + 2));
            clearPlayed();
            stroke(300, 350, step, 0, 800 / step);
            assertEquals("steps of " + step + " px", up, notesPlayed());
        }
    }

    @Test
    public void trailNotesBounceBackFromBothEndsOfThePool() {
        // A finger down at (700, 350) with no lift keeps a live trail in newSystems[0].
        touch(MotionEvent.ACTION_DOWN, 700, 350);
        Planetarium.SystemObj trail = app.newSystems[0];
        int size = app.trailNotesPool.size();
        for (int i = 0; i < 20; i++) {
            // From the top index, a step up must stay within the last three entries; from index 1,
            // a step down must land on 1 to 3. All twenty rounds must stay in range.
            trail.trailPoolIndex = size - 1;
            trail.whichNote(1);
            assertTrue(trail.trailPoolIndex >= size - 3 && trail.trailPoolIndex < size);
            trail.trailPoolIndex = 1;
            trail.whichNote(-1);
            assertTrue(trail.trailPoolIndex >= 1 && trail.trailPoolIndex <= 3);
        }
    }

    @Test
    public void aDoubleTapOnBoucleRemovesTheLastLayerAndATripleTapAll() {
        press(app.onOffButton);
        // Records four layers, at y = 100 to 400. Each is followed by 25 frames so that the next
        // presses are not read as part of a multi-tap.
        for (int layer = 0; layer < 4; layer++) {
            press(app.recLoopButton);
            stroke(600, 100 + 100 * layer, 40, 0, 10);
            frames(20);
            press(app.recLoopButton);
            frames(25);
        }
        assertEquals(4, app.loopList.size());
        Planetarium.Loop third = app.loopList.get(2);
        // Two presses one frame apart drop only the last layer; the third layer stays the same
        // object.
        press(app.recLoopButton);
        press(app.recLoopButton);
        assertEquals(3, app.loopList.size());
        assertSame(third, app.loopList.get(2));
        // These 25 frames keep the triple tap separate from the double tap before it.
        frames(25);
        press(app.recLoopButton);
        press(app.recLoopButton);
        press(app.recLoopButton);
        assertTrue(app.loopList.isEmpty());
        assertFalse(app.recLoopButton.isOnIt);
    }

    /** Sent with no name, a group gives ten lines per trail, the birth frame before the instrument. */
    @Test
    public void aGroupWithNoNameIsSentAsNoNameInTenLinesPerTrail() throws Exception {
        press(app.onOffButton);
        record(app.recAllButton, 200, 500);
        List<Planetarium.SystemObj> trails = app.sosList.get(0).trailList;
        press(app.sendButton);
        tap(600, 200);
        // DEL then ENTER sends with an empty name, which is filed under NO-NAME.
        type(KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER);
        frames(1);
        File[] sent = PlanetariumJobsTest.DROPBOX.listFiles((folder, name) -> name.startsWith("P_NO-NAME_"));
        try {
            assertEquals(1, sent.length);
            List<String> lines = Files.readAllLines(sent[0].toPath());
            assertEquals(20, lines.size());
            for (int i = 0; i < 2; i++) {
                Planetarium.SystemObj trail = trails.get(i);
                assertEquals(String.join(",", app.str(trail.yList.array())), lines.get(10 * i + 1));
                assertEquals(String.valueOf(trail.bornTime), lines.get(10 * i + 8));
                assertEquals(String.valueOf(trail.instru), lines.get(10 * i + 9));
            }
            // Sending the group also removes it from sosList.
            assertTrue(app.sosList.isEmpty());
        } finally {
            for (File file : sent) {
                file.delete();
            }
        }
    }
}
