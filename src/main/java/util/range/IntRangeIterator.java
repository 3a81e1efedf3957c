/*
 * Yields ints from start toward end by step, stopping after it returns finalElement.
 */
package util.range;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntRangeIterator extends IntIterator {
    public final int finalElement;
    public boolean hasNext;
    public final int step;
    public int next;

    public IntRangeIterator(int start, int end, int step) {
        this.step = step;
        this.finalElement = end;
        boolean hasElements = false;
        if (step > 0 ? start <= end : start >= end) {
            hasElements = true;
        }
        this.hasNext = hasElements;
        // When empty, next is set to end and hasNext to false, so nextInt throws at once.
        this.next = !hasElements ? end : start;
    }

    @Override
    public boolean hasNext() {
        return this.hasNext;
    }

    @Override
    public int nextInt() {
        int current = this.next;
        // Relies on reaching finalElement exactly: (1, 5, 2) yields 1, 3, 5, and only the value
        // equal to end clears hasNext.
        if (current != this.finalElement) {
            this.next = this.step + current;
            return current;
        }
        if (this.hasNext) {
            this.hasNext = false;
            return current;
        }
        throw new NoSuchElementException();
    }
}
