/*
 * Fans each log call out to every registered LogHandler, in list order, through one shared static
 * broadcaster.
 */
package logging2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Logger {
    /**
     * The list is raw and copy-on-write, so listeners can be added or removed while a broadcast
     * runs. Entries must be LogHandler instances, or the broadcast's cast fails.
     */
    public static final List listeners = new CopyOnWriteArrayList();
    public static final LogHandler broadcaster = new LogHandler() {
        @Override
        public void handle(String message, Object... arguments) {
            // The iterator walks a snapshot, so a listener removed meanwhile still gets this one.
            for (Object listener : getListeners()) {
                ((LogHandler) listener).handle(message, arguments);
            }
        }
    };

    public static List getListeners() {
        return listeners;
    }

    public static void log(String message, Object... arguments) {
        broadcaster.handle(message, arguments);
    }

    public abstract static class LogHandler {
        public final ThreadLocal threadState = new ThreadLocal();

        public abstract void handle(String message, Object... arguments);
    }
}
