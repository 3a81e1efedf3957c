/*
 * A logger that reports every level as enabled and writes nothing. Instead, it turns each logging
 * call into a RecordedLogEvent and appends it to a queue that the caller supplies. Each event
 * carries the delegating logger and the name captured at construction, so whoever drains the queue
 * can tell which logger it came from.
 */
package logging;

import java.util.Queue;

import org.slf4j.event.Level;

import markers.LogMarker;

import loggers.BaseLogger;
import loggers.DelegatingLogger;

public class BufferingLogger extends BaseLogger {
    public DelegatingLogger logger;
    public String name;
    public Queue<LogEventInfo> events;

    public BufferingLogger(DelegatingLogger logger, Queue<LogEventInfo> events) {
        this.logger = logger;
        // The name is read once here. Later changes to the delegate's name are not reflected in
        // events.
        name = logger.getName();
        this.events = events;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isTraceEnabled() {
        return true;
    }

    @Override
    public boolean isDebugEnabled() {
        return true;
    }

    @Override
    public boolean isInfoEnabled() {
        return true;
    }

    @Override
    public boolean isWarnEnabled() {
        return true;
    }

    @Override
    public boolean isErrorEnabled() {
        return true;
    }

    @Override
    public void handleLoggingCall(Level level, LogMarker marker, String String, Object[] argArray, Throwable t) {
        RecordedLogEvent event = new RecordedLogEvent();
        // Each event gets the wall-clock time and the caller's thread name at the moment of the
        // call.
        event.setTimestamp(System.currentTimeMillis());
        event.setLevel(level);
        event.setLogger(logger);
        event.setLoggerName(name);
        if (marker != null) {
            event.addMarker(marker);
        }
        event.setMessage(String);
        event.setThreadName(Thread.currentThread().getName());
        event.setArguments(argArray);
        event.setThrowable(t);

        // Thread safety here depends entirely on the queue passed to the constructor.
        events.add(event);
    }
}
