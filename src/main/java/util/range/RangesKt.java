package util.range;

public abstract class RangesKt extends RangesBase {
    public static int maxInt(int a, int b) {
        return a >= b ? a : b;
    }

    public static int minInt(int a, int b) {
        return a <= b ? a : b;
    }

    public static long minLong(long a, long b) {
        return a <= b ? a : b;
    }

    /**
     * Descending with step -1. Example: downTo(3, 1) gives 3, 2, 1, and it is empty when from <
     * to.
     */
    public static StepProgression downTo(int from, int to) {
        return StepProgression.Companion.fromClosedRange(from, to, -1);
    }
}
