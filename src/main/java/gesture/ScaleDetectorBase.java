/*
 * Abstract ScaleGestureDetector base whose constructor passes a null context and listener, plus a
 * zero-flags constant.
 */
package gesture;

import android.view.ScaleGestureDetector;

public abstract class ScaleDetectorBase extends ScaleGestureDetector {

    protected ScaleDetectorBase() {
        super(null, null);
    }

    public static final int NO_FLAGS = 0;
}
