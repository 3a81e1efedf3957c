/*
 * Gives each thread its own Random: getRandom reads a thread-local holder and checks that the
 * value is non-null.
 */
package random;

import java.util.Random;

import checks.NullChecks;

public final class PerThreadRandomProvider extends RandomProvider {
    public PerThreadRandomProvider() {
        super();
    }

    @Override
    public Random getRandom() {
        Object value = storage.get();
        NullChecks.checkNotNullValue(value, "implStorage.get()");
        return (Random) value;
    }

    public final RandomHolder storage = new RandomHolder();
}
