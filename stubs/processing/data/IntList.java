/*
 * Stand-in for Processing's IntList, which no package registry serves for Android: a growable
 * list of ints with only the members that the sketch calls.
 */
package processing.data;

import java.util.Arrays;

/**
 * Only a no-argument constructor, unlike Processing's IntList, which can also take a length or
 * values.
 */
public class IntList {
    private int[] data = new int[10];
    private int count;

    public void append(int value) {
        if (count == data.length) {
            data = Arrays.copyOf(data, count * 2);
        }
        data[count++] = value;
    }

    public int get(int index) {
        if (index < 0 || index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return data[index];
    }

    public int size() {
        return count;
    }

    public void clear() {
        count = 0;
    }

    public void sort() {
        Arrays.sort(data, 0, count);
    }

    /** Removes the value at that index and gives it back. */
    public int remove(int index) {
        int value = get(index);
        System.arraycopy(data, index + 1, data, index, count - index - 1);
        count--;
        return value;
    }

    /** The index of the first entry equal to value, or -1 when there is none. */
    public int index(int value) {
        for (int i = 0; i < count; i++) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** A copy of the values, as long as the list. */
    public int[] array() {
        return Arrays.copyOf(data, count);
    }
}
