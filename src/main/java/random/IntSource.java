/*
 * An abstract source of random ints of a given bit width. SHARED comes from the platform's default
 * source. INTERNAL is a serializable forwarder with no fields that looks up SHARED on every call.
 */
package random;

import java.io.Serializable;

import platform.PlatformSupport;

public abstract class IntSource {
    public abstract int nextInt(int bits);

    public static final SharedIntSource INTERNAL = new SharedIntSource();

    public static final class SharedIntSource extends IntSource implements Serializable {
        @Override
        public int nextInt(int bits) {
            return getShared().nextInt(bits);
        }

        public SharedIntSource() {
            super();
        }
    }

    public static final IntSource SHARED = PlatformSupport.IMPLEMENTATION.defaultSource();

    public static final IntSource getShared() {
        return SHARED;
    }
}
