/*
 * Stand-in for Processing for Android's PImage, which no package registry serves: it holds the
 * bitmap that PApplet.loadImage decoded.
 */
package processing.core;

import android.graphics.Bitmap;

/**
 * Only a bitmap, unlike Processing's PImage, which has width, height and pixels.
 */
public class PImage {
    public final Bitmap bitmap;

    public PImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
