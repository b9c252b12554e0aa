/*
 * Stand-in for Processing's PVector, which no package registry serves for Android: a 2D vector
 * with only the members that the sketch calls.
 */
package processing.core;

public class PVector {
    public float x;
    public float y;

    public PVector(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Returns void here, while Processing's add and mult return the vector.
     */
    public void add(PVector v) {
        x += v.x;
        y += v.y;
    }

    public void mult(float n) {
        x *= n;
        y *= n;
    }
}
