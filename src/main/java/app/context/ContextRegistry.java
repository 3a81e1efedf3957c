/*
 * Holds the current Context and pushes it to listeners: each listener added after a context exists
 * is told at once, and each setContext call notifies all listeners; clearContext notifies no one.
 */
package app.context;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ContextRegistry {

    public final Set<ContextListener> listeners = new CopyOnWriteArraySet<>();
    public volatile Context context;

    public synchronized void addListener(ContextListener listener) {
        // The volatile field is read once, so the null check and the callback see the same value
        // even if clearContext runs meanwhile.
        Context context = this.context;
        if (context != null) {
            listener.onContextAvailable(context);
        }
        listeners.add(listener);
    }

    public void clearContext() {
        context = null;
    }

    public synchronized void setContext(Context context) {
        this.context = context;
        for (ContextListener listener : listeners) {
            listener.onContextAvailable(context);
        }
    }

}
