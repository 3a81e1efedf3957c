/*
 * A mutable record of one logging call, filled in through setters, with getters for level and
 * logger only.
 */
package logging;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.event.Level;

import markers.LogMarker;

import loggers.DelegatingLogger;

public class RecordedLogEvent implements LogEventInfo {
    public long timestamp;
    public String message;
    public Throwable throwable;
    public Level level;
    public String threadName;
    public Object[] arguments;
    public String loggerName;
    public List markers;
    public DelegatingLogger logger;

    /**
     * Null markers are ignored. The list is created on the first real marker with capacity 2, so
     * events without markers keep markers null.
     */
    public void addMarker(LogMarker marker) {
        if (marker == null) {
            return;
        }

        if (markers == null) {
            markers = new ArrayList(2);
        }
        markers.add(marker);
    }

    public Level getLevel() {
        return level;
    }

    public DelegatingLogger getLogger() {
        return logger;
    }

    public void setArguments(Object[] args) {
        arguments = args;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void setLogger(DelegatingLogger logger) {
        this.logger = logger;
    }

    public void setLoggerName(String name) {
        loggerName = name;
    }

    public void setMessage(String msg) {
        message = msg;
    }

    public void setThreadName(String name) {
        threadName = name;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
