/*
 * A ThreadLocal that creates a new Random the first time each thread reads it.
 */
package random;

import java.util.Random;

public final class RandomHolder extends ThreadLocal<Random> {
    public RandomHolder() {
        super();
    }

    @Override
    public Random initialValue() {
        return new Random();
    }
}
