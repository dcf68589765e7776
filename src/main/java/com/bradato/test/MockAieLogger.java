package com.bradato.test;

import com.bradato.sdk.error.ErrorCode;
import com.bradato.sdk.server.util.AieLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * A mock logger that stores logged messages for later analysis.
 */
public class MockAieLogger implements AieLogger {

    /**
     * Events are kept in call order, and every access happens under the instance lock.
     */
    private final List<LoggingEvent> events = new ArrayList<LoggingEvent>();

    public synchronized void clear() {
        events.clear();
    }

    /**
     * check the log for a specific message
     *
     * @param messageContents The exact message, or a regex to look for in log messages
     * <p>
     * this will match the entire log message
     * <p>
     * if you need to match substrings, prepend/append .* around your regex to
     * match
     * @param exact           also count messages that are equal to messageContents
     */
    public synchronized int count(final String messageContents, boolean exact) {
        int count = 0;
        for (final LoggingEvent event : events) {
            // The equality test runs first so a literal message is counted without compiling it;
            // when it is not equal, the text is still compiled as a regex, so metacharacters such
            // as "(" can throw PatternSyntaxException. Each event counts at most once.
            if (exact && messageContents.equals(event.getMessage())) {
                count++;
            } else if (matchesEvent(event, messageContents)) {
                count++;
            }
        }
        return count;
    }


    /**
     * Count messages of a given or higher logging level.
     *
     * @param messageContents The exact message, or a regex to look for in log messages. this will
     *                        match the entire log message.
     *                        If you need to match substrings, prepend/append .* around your regex to
     *                        match
     * @param exact           also count messages that are equal to messageContents
     * @param maxLevel        logging level to match against
     */
    public synchronized int count(final String messageContents, boolean exact,
            final Level maxLevel) {
        int count = 0;
        for (final LoggingEvent event : events) {
            // Despite the name, maxLevel acts as a floor: with WARN, WARN, ERROR and FATAL events
            // count, while INFO and DEBUG do not.
            if (event.getLevel().isGreaterOrEqual(maxLevel)) {
                if (exact && messageContents.equals(event.getMessage())) {
                    count++;
                } else if (matchesEvent(event, messageContents)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * A regex hit needs String.matches to cover the whole message or a whole line of the
     * throwable's printed stack trace; a non-String message never matches.
     */
    private boolean matchesEvent(final LoggingEvent event, final String pattern) {
        if (event == null) {
            return false;
        }
        if (event.getMessage() == null) {
            return false;
        }
        if (!(event.getMessage() instanceof String)) {
            return false;
        }
        final String msg = (String) event.getMessage();
        if (msg.matches(pattern)) {
            return true;
        }
        if (event.getThrowableInformation() == null) {
            return false;
        }
        for (final String tmp : event.getThrowableInformation().getThrowableStrRep()) {
            if (tmp != null && tmp.matches(pattern)) {
                return true;
            }
        }
        return false;
    }


    public synchronized int getWarningCount() {
        int count = 0;
        for (final LoggingEvent event : events) {
            // Only WARN itself is counted; ERROR events are not included.
            if (event.getLevel().equals(Level.WARN)) {
                count++;
            }
        }
        return count;
    }

    public synchronized int getErrorCount() {
        int count = 0;
        for (final LoggingEvent event : events) {
            if (event.getLevel().equals(Level.ERROR)) {
                count++;
            }
        }
        return count;
    }

    public List<String> getMessages() {
        return getMessages(null);
    }

    public synchronized List<String> getMessages(final Level level) {
        final List<String> list = new ArrayList<String>();
        for (final LoggingEvent event : events) {
            // A null level returns every message in logging order.
            if (level != null && !event.getLevel().equals(level)) {
                continue;
            }
            list.add(event.getMessage().toString());
        }
        return list;
    }

    public synchronized List<String> getMessagesWithMaxLevel(final Level maxLevel) {
        final List<String> list = new ArrayList<String>();
        for (final LoggingEvent event : events) {
            if (maxLevel != null && !event.getLevel().isGreaterOrEqual(maxLevel)) {
                continue;
            }
            list.add(event.getMessage().toString());
        }
        return list;
    }

    private LoggingEvent newEvent(final Level level, final String msg, final Object... params) {
        return newEvent(level, null, msg, params);
    }

    private LoggingEvent newEvent(final Level level, final Throwable t, final String msg, final Object... params) {
        // Every message goes through String.format even without params, so a literal percent sign
        // must be written as %%. Logger and category are null; the time and thread name are
        // captured when the call is made.
        return new LoggingEvent(null, null, System.currentTimeMillis(), level, String.format(msg, params),
                        Thread.currentThread().getName(), t == null ? null : new ThrowableInformation(t), null, null, null);
    }

    @Override
    public synchronized void trace(String msg, Object... params) {
        events.add(newEvent(Level.TRACE, msg, params));
    }

    @Override
    public synchronized void debug(String msg, Object... params) {
        events.add(newEvent(Level.DEBUG, msg, params));
    }

    @Override
    public synchronized void debug(Throwable t, String msg, Object... params) {
        events.add(newEvent(Level.DEBUG, t, msg, params));
    }

    @Override
    public synchronized void info(String msg, Object... params) {
        events.add(newEvent(Level.INFO, msg, params));
    }

    @Override
    public synchronized void warn(ErrorCode logMessageType, Throwable t, String msg, Object... params) {
        events.add(newEvent(Level.WARN, t, msg, params));
    }

    @Override
    public synchronized void warn(ErrorCode logMessageType, String msg, Object... params) {
        events.add(newEvent(Level.WARN, msg, params));
    }

    @Override
    public synchronized void error(ErrorCode logMessageType, String msg, Object... params) {
        events.add(newEvent(Level.ERROR, msg, params));
    }

    @Override
    public synchronized void error(ErrorCode logMessageType, Throwable t, String msg, Object... params) {
        events.add(newEvent(Level.ERROR, t, msg, params));
    }

    @Override
    public synchronized boolean isTraceEnabled() {
        return false;
    }

    @Override
    public synchronized boolean isInfoEnabled() {
        return false;
    }

    @Override
    public synchronized boolean isDebugEnabled() {
        return false;
    }
}
