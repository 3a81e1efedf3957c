/*
 * Cancels a stored CancellationSignal at most once and wakes threads waiting on this object when
 * cancellation finishes.
 */
package compat;

import android.os.CancellationSignal;

public final class CancelableSignal {
    public boolean canceled;
    public boolean cancelling;
    public Object signal;

    // Cancels the stored CancellationSignal once; waiting threads are notified when done.
    public void cancel() {
        Object signalToCancel;
        synchronized (this) {
            if (this.canceled) {
                return;
            }
            this.canceled = true;
            this.cancelling = true;
            signalToCancel = this.signal;
        }
        // The signal is cancelled outside the lock. If that throws, cancelling is still cleared
        // and waiters are notified before the error propagates.
        if (signalToCancel != null) {
            try {
                ((CancellationSignal) signalToCancel).cancel();
            } catch (Throwable e) {
                synchronized (this) {
                    this.cancelling = false;
                    notifyAll();
                }
                throw e;
            }
        }
        synchronized (this) {
            this.cancelling = false;
            notifyAll();
        }
    }
}
