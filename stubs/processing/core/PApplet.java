/*
 * Stand-in for Processing for Android's PApplet, which no package registry serves. It holds only
 * the members that the Planetarium sketch calls. The sketch is the Activity: on create it reads
 * the display, runs setup() once and then draw() once a frame on the main looper; touches on its
 * view go to surfaceTouchEvent and released keys to keyReleased. The renderer is a plain
 * stand-in: background, fill, image, text and the other drawing calls draw nothing.
 */
package processing.core;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class PApplet extends Activity {
    public static final int CORNER = 0;
    public static final int CORNERS = 1;
    public static final int LANDSCAPE = 2;
    public static final int CENTER = 3;
    /** Text alignments, with the values of the arrow keys as in Processing for Android. */
    public static final int LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
    public static final int RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
    public static final String P2D = "P2D";
    public static final char ENTER = '\n';
    public static final float PI = (float) Math.PI;
    public static final float TWO_PI = 2 * PI;

    public int displayWidth;
    public int displayHeight;
    public int width;
    public int height;
    public int frameCount;
    /** The rate measured between the last two frames. */
    public float frameRate;
    public char key;
    public int keyCode;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private float targetFrameRate = 60;
    private long startTime;
    private long lastFrameTime;

    /** Frames follow a fixed clock from the start, so their mean rate is the one asked for. */
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            // Processing for Android smooths frameRate into a running average; here it is the rate
            // of the last interval alone.
            frameRate = 1000f / Math.max(1, now - lastFrameTime);
            lastFrameTime = now;
            frameCount++;
            draw();
            handler.postAtTime(this, startTime + (long) ((frameCount + 1) * 1000 / targetFrameRate));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;
        width = sketchWidth();
        height = sketchHeight();
        setContentView(new View(this) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return surfaceTouchEvent(event);
            }
        });
        setup();
        startTime = SystemClock.uptimeMillis();
        lastFrameTime = startTime;
        handler.postAtTime(frame, startTime + (long) (1000 / targetFrameRate));
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(frame);
        super.onDestroy();
    }

    /**
     * Only key releases reach the sketch here, through keyReleased. Processing also calls
     * keyPressed on every key down.
     */
    @Override
    public boolean onKeyUp(int code, KeyEvent event) {
        keyCode = code;
        key = (char) event.getUnicodeChar();
        keyReleased();
        return super.onKeyUp(code, event);
    }

    public void setup() {
    }

    public void draw() {
    }

    public void keyReleased() {
    }

    /**
     * Returns true and sets nothing. Processing, unlike this stub, turns each event into mouseX,
     * mouseY, touches and the touch callbacks.
     */
    public boolean surfaceTouchEvent(MotionEvent event) {
        return true;
    }

    public int sketchWidth() {
        return displayWidth;
    }

    public int sketchHeight() {
        return displayHeight;
    }

    public String sketchRenderer() {
        return P2D;
    }

    public void frameRate(float fps) {
        targetFrameRate = fps;
    }

    /**
     * Only LANDSCAPE is acted on here; Processing also accepts PORTRAIT.
     */
    public void orientation(int which) {
        if (which == LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /** Runs the sketch's public method of that name on a new thread. */
    public void thread(final String name) {
        new Thread(() -> {
            try {
                getClass().getMethod(name).invoke(this);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }, name).start();
    }

    public PImage loadImage(String name) {
        try (InputStream in = getAssets().open(name)) {
            return new PImage(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            println("loadImage: no asset named " + name);
            return null;
        }
    }

    /** Opens a writer on that file, making the folders that it lacks. */
    public PrintWriter createWriter(String path) {
        // The path is used as given, so a relative path resolves against the working directory.
        // Processing puts a relative path under the sketch's own folder.
        File file = new File(path);
        file.getAbsoluteFile().getParentFile().mkdirs();
        try {
            return new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    // ***** maths

    public float random(float high) {
        // Here a negative high gives low, which is 0. Processing's random(high) returns a value
        // between high and 0.
        return random(0, high);
    }

    /** A value from low up to, but never reaching, high. */
    public float random(float low, float high) {
        if (high <= low) {
            return low;
        }
        float value;
        do {
            value = low + (high - low) * random.nextFloat();
        } while (value >= high);
        return value;
    }

    public static float map(float value, float start1, float stop1, float start2, float stop2) {
        return start2 + (stop2 - start2) * (value - start1) / (stop1 - start1);
    }

    public static float constrain(float value, float low, float high) {
        return Math.min(Math.max(value, low), high);
    }

    public static int constrain(int value, int low, int high) {
        return Math.min(Math.max(value, low), high);
    }

    public static float dist(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    public static float sin(float angle) {
        return (float) Math.sin(angle);
    }

    public static float atan2(float y, float x) {
        return (float) Math.atan2(y, x);
    }

    // ***** text and time

    /** The number with zeros in front up to that many digits: nf(7, 3) gives "007". */
    public static String nf(int num, int digits) {
        // Here the sign counts toward the width, so nf(-7, 3) gives "-07". Processing gives
        // "-007".
        return String.format(Locale.ROOT, "%0" + digits + "d", num);
    }

    public static String str(int value) {
        return String.valueOf(value);
    }

    public static String[] str(int[] values) {
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = String.valueOf(values[i]);
        }
        return out;
    }

    public static String join(String[] parts, String separator) {
        return String.join(separator, parts);
    }

    public static int year() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static int month() {
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    public static int day() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    public static int hour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public static int minute() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    public static int second() {
        return Calendar.getInstance().get(Calendar.SECOND);
    }

    public static void println(String what) {
        System.out.println(what);
    }

    // ***** renderer stand-in: these draw nothing

    public void background(int rgb) {
    }

    public void fill(int rgb) {
    }

    public void noFill() {
    }

    public void stroke(int rgb) {
    }

    public void stroke(float r, float g, float b) {
    }

    public void tint(int rgb) {
    }

    public void tint(float gray, float alpha) {
    }

    public void noTint() {
    }

    public void image(PImage img, float x, float y, float w, float h) {
    }

    public void text(String str, float x, float y) {
    }

    public void text(int num, float x, float y) {
    }

    public void text(String str, float x1, float y1, float x2, float y2) {
    }

    public void textSize(float size) {
    }

    public void textAlign(int alignX) {
    }

    public void textAlign(int alignX, int alignY) {
    }

    public void ellipse(float x, float y, float w, float h) {
    }

    public void rect(float x, float y, float w, float h) {
    }

    public void line(float x1, float y1, float x2, float y2) {
    }

    public void imageMode(int mode) {
    }

    public void rectMode(int mode) {
    }

    public void pushStyle() {
    }

    public void popStyle() {
    }

    public void pushMatrix() {
    }

    public void popMatrix() {
    }

    public void translate(float x, float y) {
    }

    public void rotate(float angle) {
    }
}
