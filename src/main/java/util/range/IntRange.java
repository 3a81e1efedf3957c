/*
 * Closed range of ints with step 1, bounded by getFirst and getLast. Any range whose first value
 * is greater than its last is empty, and equality and hashing treat all empty ranges alike.
 */
package util.range;

import runtime.ConstructorMarker;

public final class IntRange extends StepProgression {
    public static final Companion Companion = new Companion(null);
    /**
     * Empty because 1 > 0.
     */
    public static final IntRange EMPTY = new IntRange(1, 0);

    public IntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }

    public boolean contains(int value) {
        return getFirst() <= value && value <= getLast();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof IntRange)) {
            return false;
        }
        // Compares bounds unless both ranges are empty, so IntRange(5, 2) equals EMPTY.
        if (!isEmpty() || !((IntRange) other).isEmpty()) {
            return getFirst() == ((IntRange) other).getFirst() && getLast() == ((IntRange) other).getLast();
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Every empty range hashes to -1, consistent with equals; 2..4 hashes to 2 * 31 + 4 = 66.
        if (isEmpty()) {
            return -1;
        }
        return (getFirst() * 31) + getLast();
    }

    @Override
    public boolean isEmpty() {
        return getFirst() > getLast();
    }

    @Override
    public String toString() {
        return getFirst() + ".." + getLast();
    }

    public static final class Companion {

        public Companion(ConstructorMarker defaultConstructorMarker) {
            this();
        }

        public Companion() {
        }
    }
}
