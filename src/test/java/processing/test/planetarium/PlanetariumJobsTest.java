/*
 * Runs each user job of the sketch from start to finish through SketchHarness. Every test begins
 * with a sketch that was just launched and has finished loading. It taps buttons, draws strokes
 * with one or two fingers and types keys, then checks the sketch's public fields and which samples
 * it played. Time passes only through frames(n), so every wait, such as the fade of lifted trails,
 * is written as a frame count. Most tests first press onOffButton, which turns expertMode on,
 * before they use the other buttons. The send test writes real files into DROPBOX and deletes what
 * it finds there in a finally block.
 */
package processing.test.planetarium;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowInputMethodManager;

import processing.core.PImage;

/** One test a job, each run as a user runs it. */
public class PlanetariumJobsTest extends SketchHarness {
    /**
     * The send job writes to this folder. The send tests pick their files out of it by name prefix
     * and delete them, and PlanetariumRulesTest reads the folder from here.
     */
    static final File DROPBOX = new File("/storage/emulated/0/Processing/dropbox/tabParis/");

    @Test
    public void startsFullScreenInLandscapeLoadsEverythingAndDraws() {
        // The harness launch has already run loading to the end and then 24 more frames, so the
        // orientation and window flags are the ones the sketch set during start-up.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.getRequestedOrientation());
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The 1400 x 700 size comes from the harness's w1400dp-h700dp qualifier at mdpi, where one
        // dp is one pixel.
        assertEquals(1400, app.width);
        assertEquals(700, app.height);
        // The sketch loads 302 files; percent counts them and must end equal to loadFilesSize.
        assertEquals(302, app.percent);
        assertEquals(app.loadFilesSize, app.percent);
        // The loose images are gathered into a fourth row so that one loop covers every image. A
        // null entry would stop the test with a NullPointerException on image.bitmap rather than
        // with an assertion.
        for (PImage[] images : new PImage[][] { app.imgs, app.bgImgs, app.nbr,
                { app.titre, app.iconImg, app.flecheLeft, app.flecheRight, app.tonUp, app.tonLow } }) {
            for (PImage image : images) {
                assertNotNull(image.bitmap);
            }
        }
        // frames(24) advances the clock by 24 x 42 = 1008 ms, so the check is "at least 24", not
        // exactly 24: the sketch's own frame rate decides how many draws fit in that time.
        int frame = app.frameCount;
        frames(24);
        assertTrue(app.frameCount >= frame + 24);
    }

    @Test
    public void fingersDrawTrailsThatFadeWhenLiftedAndChangeTheHarmony() {
        int degree = app.currentDegree;
        // The first finger goes down at (300, 200) and plays one note.
        fingers(MotionEvent.ACTION_DOWN, 1, 300);
        // Pointer index 1 sits above ACTION_POINTER_INDEX_SHIFT, so this action reads as the
        // second finger going down, at (300, 500).
        fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 300);
        assertEquals(2, notesPlayed().size());
        // Eleven moves of 40 px, one per frame, take both fingers from x = 300 to 740. That is 440
        // px of travel, past the 400 px that earns each finger one more note, so 4 notes in all.
        for (int x = 340; x <= 740; x += 40) {
            frames(1);
            fingers(MotionEvent.ACTION_MOVE, 2, x);
        }
        assertEquals(4, notesPlayed().size());
        assertFalse(app.newSystems[0].dead());
        assertFalse(app.newSystems[1].dead());
        // The fingers lift in reverse order, the second one named by index 1 in the action, both
        // at x = 740 where the moves ended.
        fingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 740);
        fingers(MotionEvent.ACTION_UP, 1, 740);
        // Lifted trails move to oldSystems and, since they are not eternal, they fade. 150 frames
        // (6300 ms) is enough for both to disappear.
        assertEquals(2, app.oldSystems.size());
        assertFalse(app.oldSystems.get(0).particles.get(0).isEternal);
        // By the time both fingers are up, the test expects the harmony degree to have changed.
        assertNotEquals(degree, app.currentDegree);
        frames(150);
        assertTrue(app.oldSystems.isEmpty());
    }

    /** An event from count fingers, finger i at (x, 200 + 300 * i). */
    private void fingers(int action, int count, float x) {
        PointerProperties[] properties = new PointerProperties[count];
        PointerCoords[] coords = new PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new PointerProperties();
            // Pointer ids equal their index, so the index inside a POINTER_DOWN or POINTER_UP
            // action names the finger with that id.
            properties[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = x;
            // All fingers share x; only y tells them apart: 200 for the first finger, 500 for the
            // second.
            coords[i].y = 200 + 300 * i;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both "now" for every event. Meta and button state are 0,
        // both precisions are 1, and device, edge flags, source and flags are 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        // Dispatching through the decor view reaches the sketch's content view and then
        // surfaceTouchEvent, the same path a real touch takes. Dispatch finishes before recycle
        // returns the event to the pool.
        app.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void optionsShowsAndHidesTheMenuAndDrawsANewHarmony() {
        int degree = app.currentDegree;
        // Per the test, the first press turns expertMode on, draws a new harmony and lights the
        // central degree button, degreeButtons[0].
        press(app.onOffButton);
        assertTrue(app.expertMode);
        assertNotEquals(degree, app.currentDegree);
        assertTrue(app.degreeButtons[0].isOnIt);
        press(app.onOffButton);
        assertFalse(app.expertMode);
    }

    @Test
    public void infosMakesAButtonSelectItsHelpInsteadOfActing() {
        press(app.infosButton);
        assertTrue(app.infosMode);
        // With infosMode on, this press selects the first help entry and leaves expertMode off.
        press(app.onOffButton);
        assertTrue(app.helpBool[0]);
        assertFalse(app.expertMode);
        // Leaving infos mode also clears the selected help.
        press(app.infosButton);
        assertFalse(app.infosMode);
        assertFalse(app.helpBool[0]);
    }

    @Test
    public void individuelKeepsATrailThatATapReplaysAndADoubleTapErases() {
        press(app.onOffButton);
        // Records one stroke from (600, 300) to (1000, 300). At 400 px it gives a birth note plus
        // one more, the two recTrailNotes checked below.
        record(app.recButton, 300);
        // 150 frames let every trail that is not eternal fade, so the only trail left in
        // oldSystems is the recorded one.
        frames(150);
        assertEquals(1, app.oldSystems.size());
        Planetarium.SystemObj trail = app.oldSystems.get(0);
        assertTrue(trail.eternal);
        assertEquals(2, trail.recTrailNotes.size());
        clearPlayed();
        // A tap on the trail's start point replays it. 40 frames give the replay time to play both
        // notes and run playImageCounter to the end of its points.
        tap(600, 300);
        frames(40);
        assertEquals(2, notesPlayed().size());
        assertEquals(trail.xList.size(), trail.playImageCounter);
        // Two taps two frames apart count as a double tap and erase the trail, which then fades
        // within 150 frames.
        tap(600, 300);
        frames(2);
        tap(600, 300);
        frames(150);
        assertTrue(app.oldSystems.isEmpty());
    }

    @Test
    public void groupeReplaysItsStrokesInTheirTimingAndADoubleTapErasesThem() {
        press(app.onOffButton);
        // Records two strokes into one group, at y = 200 and y = 500, each taking 12 frames (down,
        // 10 moves, up).
        record(app.recAllButton, 200, 500);
        assertEquals(1, app.sosList.size());
        Planetarium.SoS group = app.sosList.get(0);
        assertEquals(2, group.trailList.size());
        Planetarium.SystemObj first = group.trailList.get(0);
        Planetarium.SystemObj second = group.trailList.get(1);
        // Tapping the first trail's start replays the group: the first trail starts at once, the
        // second only after the gap between their birth frames.
        tap(600, 200);
        assertTrue(first.started);
        assertFalse(second.started);
        // bornTime is a frame number, so this difference is how many frames the second trail
        // waited when it was recorded.
        frames(second.bornTime - first.bornTime);
        assertTrue(second.started);
        tap(600, 200);
        frames(2);
        tap(600, 200);
        // The double tap removes the group at once; its trails then fade out of oldSystems.
        assertTrue(app.sosList.isEmpty());
        frames(150);
        assertTrue(app.oldSystems.isEmpty());
    }

    @Test
    public void boucleReplaysItsLayersOnEveryPass() {
        press(app.onOffButton);
        press(app.recLoopButton);
        // 20 moves of 40 px cover 800 px, so each pass of this layer plays 3 notes: the birth note
        // and one per 400 px.
        stroke(600, 300, 40, 0, 20);
        // Ten idle frames before stopping make the loop longer than the stroke itself.
        frames(10);
        press(app.recLoopButton);
        assertEquals(1, app.loopList.size());
        // firstLoopLength is the pass length in frames, so 3 * pass frames hold three passes and 3
        // * 3 notes.
        int pass = app.firstLoopLength;
        clearPlayed();
        frames(3 * pass);
        assertEquals(3 * 3, notesPlayed().size());

        press(app.recLoopButton);
        // Records a second layer, 200 px lower, on top of the first.
        stroke(600, 500, 40, 0, 20);
        frames(10);
        press(app.recLoopButton);
        assertEquals(2, app.loopList.size());
        Planetarium.SystemObj layered = app.loopList.get(1).trailList.get(0);
        int starts = 0;
        // Counts the frames where the layered trail goes from not started to started. At least two
        // such restarts in three passes show that it replays on every pass.
        for (int i = 0; i < 3 * pass; i++) {
            boolean started = layered.started;
            frames(1);
            starts += !started && layered.started ? 1 : 0;
        }
        assertTrue(starts >= 2);
    }

    @Test
    public void envoyerWritesATappedTrailUnderTheTypedName() throws Exception {
        press(app.onOffButton);
        record(app.recButton, 300);
        press(app.sendButton);
        // With the send button on, tapping the recorded trail selects it and opens the soft
        // keyboard.
        tap(600, 300);
        ShadowInputMethodManager keyboard = shadowOf(
                (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE));
        assertTrue(keyboard.isSoftInputVisible());
        // The keys spell "a,b", erase the b, then add "c 1" and confirm. The file name the test
        // expects, AC-1, shows the comma dropped, the letters in upper case and the space turned
        // into a dash.
        type(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_COMMA, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_DEL,
                KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER);
        frames(1);
        File[] sent = DROPBOX.listFiles((folder, name) -> name.startsWith("P_AC-1_"));
        try {
            assertEquals(1, sent.length);
            // After the name come six groups of two digits, each preceded by an underscore, then
            // one group of three digits and .txt.
            assertTrue(sent[0].getName().matches("P_AC-1(_\\d\\d){6}_\\d{3}\\.txt"));
            Planetarium.SystemObj trail = app.oldSystems.get(0);
            List<String> lines = Files.readAllLines(sent[0].toPath());
            // A single trail gives 9 lines: the x points joined by commas come first and "0" comes
            // last.
            assertEquals(9, lines.size());
            assertEquals(String.join(",", app.str(trail.xList.array())), lines.get(0));
            assertEquals("0", lines.get(8));
            assertFalse(keyboard.isSoftInputVisible());
            // Sample iconeId + 1 lies outside the instrument samples that notesPlayed counts; the
            // test expects it to play once when the file is sent.
            assertEquals(1, plays(app.iconeId + 1));
        } finally {
            // This runs even when an assertion fails, so a failed run leaves behind no file that a
            // later run would also count.
            for (File file : sent) {
                file.delete();
            }
        }
    }

    @Test
    public void effacerErasesEveryRecordedTrailAndGroup() {
        press(app.onOffButton);
        record(app.recButton, 200);
        // The group's single stroke, at y = 500, also sits in oldSystems, which is why there are
        // two trails there and one group.
        record(app.recAllButton, 500);
        assertEquals(2, app.oldSystems.size());
        assertEquals(1, app.sosList.size());
        press(app.eraseButton);
        assertTrue(app.oldSystems.isEmpty());
        assertTrue(app.sosList.isEmpty());
    }

    @Test
    public void tonalityMovesBySemitonesRoundTwelveWithItsFrenchName() {
        press(app.onOffButton);
        // Starting from la (9), one semitone up gives 10.
        press(app.tonUPButton);
        assertEquals(10, app.tonality);
        assertEquals("la dièse", app.tonActuel);
        press(app.tonUPButton);
        // Two more presses pass through 11 and wrap round to 0, which is do.
        press(app.tonUPButton);
        assertEquals(0, app.tonality);
        assertEquals("do", app.tonActuel);
        int[] scale = app.major[app.currentDegree - 1];
        // The lowest note of the unite pool is the smallest of entries 0, 2 and 4 in the current
        // degree's row of major. The rows are indexed from 0, while degrees start at 1.
        assertEquals(Math.min(scale[0], Math.min(scale[2], scale[4])), app.uniteNotesPool.get(0));
        // Going down from 0 wraps to 11, which is si.
        press(app.tonLowButton);
        assertEquals(11, app.tonality);
        assertEquals("si", app.tonActuel);
    }

    @Test
    public void modeSwitchesBetweenMajeurAndMineur() {
        press(app.onOffButton);
        // From majeur, one press gives mode 0; the button's name shows the mode it is now in.
        press(app.modeButton);
        assertEquals(0, app.mode);
        assertEquals("Mineur", app.modeButton.name);
        assertEquals("mineur", app.modeActuel);
        // Presses degrees 1 to 6. After each, every trail note must lie on the harmonic minor
        // scale of the tonality: 0, 2, 3, 5, 7, 8 or 11 semitones above it.
        for (int degree = 1; degree < 7; degree++) {
            press(app.degreeButtons[degree]);
            // Adding 12 before taking % 12 keeps the result non-negative when a note's pitch class
            // is below the tonality. For example, note 9 with tonality 10 gives 11.
            for (int note : app.trailNotesPool.array()) {
                assertTrue("degree " + degree + ", note " + note,
                        List.of(0, 2, 3, 5, 7, 8, 11).contains((note - app.tonality + 12) % 12));
            }
        }
        press(app.modeButton);
        assertEquals(1, app.mode);
        assertEquals("Majeur", app.modeButton.name);
        assertEquals("majeur", app.modeActuel);
    }

    @Test
    public void instrumentCyclesAndNewTrailsUseIt() {
        press(app.onOffButton);
        // There are five instruments, so the sixth press comes back to the first name in the list.
        String[] names = { "boite à musique", "boite à musique 2", "métallophone", "harpe", "piano",
                "boite à musique" };
        for (String name : names) {
            press(app.soundButton);
            assertEquals(name, app.soundButton.name);
        }
        int note = app.uniteNotesPool.get(7); // (600, 300) is column 3, row 4
        clearPlayed();
        tap(600, 300);
        // The test expects the played sample to be the cell's pool note shifted up by nbrSamples
        // for this instrument.
        assertEquals(List.of(note + app.nbrSamples), notesPlayed());
    }

    @Test
    public void aNumberedDegreeLocksTheHarmonyAndTheCentralOneFreesIt() {
        press(app.onOffButton);
        // Pressing a numbered degree sets blocked and makes degree 3 current.
        press(app.degreeButtons[3]);
        assertTrue(app.blocked);
        assertEquals(3, app.currentDegree);
        // A 480 px stroke, which would otherwise change the harmony, leaves degree 3 in place.
        stroke(600, 300, 40, 0, 12);
        assertEquals(3, app.currentDegree);
        // The central button, degreeButtons[0], lifts the lock, and the same stroke then changes
        // the degree.
        press(app.degreeButtons[0]);
        assertFalse(app.blocked);
        int degree = app.currentDegree;
        stroke(600, 300, 40, 0, 12);
        assertNotEquals(degree, app.currentDegree);
    }

    @Test
    public void melangeAddsAndRemovesStarsFromTheSelectedDegreesMix() {
        press(app.onOffButton);
        press(app.melangeModeButton);
        assertTrue(app.melangeMode);
        // While the central degree is selected, tapping a star adds nothing.
        tapStar(0);
        assertEquals(0, app.degreeButtons[0].starsSelected.size());
        // After degree 2 is selected, two star taps give this five-entry mix, held both on the
        // button and in etoilesSelected.
        press(app.degreeButtons[2]);
        tapStar(0);
        tapStar(3);
        int[] mix = { 0, 19, 21, 27, 33 };
        assertArrayEquals(mix, app.degreeButtons[2].starsSelected.array());
        assertArrayEquals(mix, app.etoilesSelected);
        // A finger down with no lift leaves the new trail in newSystems[0]. Each of its particles
        // must use an image that degree 2 has selected.
        touch(MotionEvent.ACTION_DOWN, 800, 300);
        for (Planetarium.Particle star : app.newSystems[0].particles) {
            assertTrue(app.degreeButtons[2].butImgSelected[star.imgId] == 1);
        }
    }

    private void tapStar(int i) {
        // Taps the centre of icon i, using w for both width and height.
        Planetarium.IconImages star = app.icons[i];
        tap(star.x + star.w / 2, star.y + star.w / 2);
    }

    @Test
    public void theArrowMovesTheMenuToTheOtherSide() {
        press(app.onOffButton);
        // Moving the menu to the right puts recButton at width - x2; moving it back puts it at x2.
        press(app.leftRightButton);
        assertFalse(app.toLeft);
        assertEquals(app.width - app.recButton.x2, app.recButton.x);
        press(app.leftRightButton);
        assertTrue(app.toLeft);
        assertEquals(app.recButton.x2, app.recButton.x);
    }
}
