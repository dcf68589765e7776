package com.bradato.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A Log4j appender that will capture the logging events requested and allow
 * you to interrogate what was captured.  This is useful in unit tests in particular.
 */
public class CapturingLog4jAppender extends AppenderSkeleton {
	/**
	 * Kept in arrival order and guarded by this instance's lock. Every reader is synchronized on
	 * it.
	 */
	private final List<LoggingEvent> events = new ArrayList<LoggingEvent>();

	/**
	 * Recorded at install so uninstallThis removes the appender from the same logger. Null means
	 * the root logger.
	 */
	private String classBeingLogged = null;
	
	@Override
	protected synchronized void append(LoggingEvent event) {
		this.events.add(event);
	}

	@Override
	public synchronized void close() {
		this.events.clear();
	}

	@Override
	public boolean requiresLayout() {
		// Events are stored raw and never formatted, so no layout is needed.
		return false;
	}
	
	/**
	 * Clear out all log events that have been captured so far.
	 */
	public synchronized void clear() {
		this.events.clear();
	}
	
	/**
	 * Tell how many times a log event was captured with the specified contents.  This method 
	 * will search for the contents in either the main log message or in any throwable that may
	 * be logged with the message.
	 * @param messageContents the message to search for
	 * @param exact true if an exact match should be tried first; otherwise the contents are matched as a regular expression
	 * @return the number of matches
	 */
	public synchronized int count(final String messageContents, final boolean exact) {
		int count = 0;
		for (final LoggingEvent event : this.events) {
			// With exact true, an equal message counts, and otherwise regex matching is still
			// tried. Each event is counted at most once.
			if (exact && messageContents.equals(event.getMessage())) {
				count++;
			} else if (matchesEvent(event, messageContents)) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Tell how many times a log event was captured with the specified contents at or above the
	 * specified level.  This method will search for the contents in either the main log message or 
	 * in any throwable that may be logged with the message.
	 * @param messageContents the message to search for
	 * @param exact true if an exact match should be tried first; otherwise the contents are matched as a regular expression
	 * @param maxLevel the lowest level to match
	 * @return the number of matches
	 */
	public synchronized int count(final String messageContents, final boolean exact, final Level maxLevel) {
		int count = 0;
		for (final LoggingEvent event : this.events) {
			// Despite its name, maxLevel acts as a minimum: with WARN, WARN, ERROR and FATAL
			// events count but INFO does not.
			if( event.getLevel().isGreaterOrEqual(maxLevel) ) {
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
	 * Checks whether a given logging event matches a pattern
	 * @param event the Log4j event to check
	 * @param pattern the regular expression to check for
	 * @return true if it matches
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
		final String msg = (String)event.getMessage();
		// String.matches must match the whole message, so search for a substring with ".*text.*".
		// Non-String messages never match.
		if (msg.matches(pattern)) {
			return true;
		} else if (event.getThrowableInformation() == null) {
			return false;
		} else {
			// Each line of the throwable's string form is tested on its own, so the pattern must
			// match one entire line.
			for (String tmp : event.getThrowableInformation().getThrowableStrRep()) {
				if (tmp != null) {
					if (tmp.matches(pattern)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Retrieve the total number of warnings found.
	 * @return the number of captured WARN events
	 */
	public synchronized int getWarningCount() {
		int count = 0;
		for (final LoggingEvent event : this.events) {
			// Exact level only, so ERROR events are not counted as warnings.
			if (event.getLevel().equals(Level.WARN)) {
				count++;
			}
		}
		return count;
		
	}
	
	/**
	 * Retrieve the total number of errors found.
	 * @return the number of captured ERROR events
	 */
	public synchronized int getErrorCount() {
		int count = 0;
		for (final LoggingEvent event : this.events) {
			if (event.getLevel().equals(Level.ERROR)) {
				count++;
			}
		}
		return count;
		
	}
	
	/**
	 * Retrieve a list of the messages seen by the appender.
	 * @return all captured messages
	 */
	public List<String> getMessages() {
		return this.getMessages(null);
	}
	
	/**
	 * Retrieve a list of the messages seen by the appender for the given level.
	 * @param level the level or null to indicate any level
	 * @return the captured messages at that level
	 */
	public synchronized List<String> getMessages(final Level level) {
		List<String> list = new ArrayList<String>();
		for (final LoggingEvent event : this.events) {
			if(level != null) {
				if(!event.getLevel().equals(level) ) {
					continue;
				}
			}
			list.add(event.getMessage().toString());
		}
		return list;
	}
	
	/**
	 * Retrieve a list of the messages seen by the appender at or above the given level.
	 * @param maxLevel the lowest level to include, or null to indicate any level
	 * @return all the messages found at or above that level
	 */
	public synchronized List<String> getMessagesWithMaxLevel(final Level maxLevel) {
		List<String> list = new ArrayList<String>();
		for (final LoggingEvent event : this.events) {
			if(maxLevel != null) {
				// Keeps events at or above maxLevel.
				if(!event.getLevel().isGreaterOrEqual(maxLevel) ) {
					continue;
				}
			}
			list.add(event.getMessage().toString());
		}
		return list;
	}
	
	
	
	// -- Static utilities for test cases --
	
	/**
	 * Install a CapturingLog4jAppender into the root logger.
	 * @return the installed appender
	 */
	public static CapturingLog4jAppender install() {
		return install((String)null);
	}
	
	/**
	 * Install a CapturingLog4jAppender into the logger associated with
	 * the given class.
	 * @param clazz the containing class
	 * @return the installed appender
	 */
	public static CapturingLog4jAppender install(final Class<?> clazz) {
		return install(clazz.getName());
	}

	/**
	 * Install a CapturingLog4jAppender into the logger associated with
	 * the given name.
	 * @param loggerName the logger name or null to use the root logger
	 * @return the installed appender
	 */
	public static CapturingLog4jAppender install(final String loggerName) {
		return install(loggerName, null);
	}
	
	/**
	 * Install a CapturingLog4jAppender into the logger associated with
	 * the given name and set the logger's level if requested.
	 * @param loggerName the logger name or null to use the root logger
	 * @param level the level to set the logger to or null to leave it unchanged
	 * @return the installed appender
	 */
	public static CapturingLog4jAppender install(final String loggerName, final Level level) {
		final Logger logger = getLoggerDefaultToRoot(loggerName);
		// The appender is named after this class, so a logger holds at most one. Installing again
		// reuses the existing appender.
		CapturingLog4jAppender app = (CapturingLog4jAppender) logger.getAppender(CapturingLog4jAppender.class.getName());
		if(app == null) {
			app = new CapturingLog4jAppender();
			app.setName(CapturingLog4jAppender.class.getName());
			logger.addAppender(app);
		}
		if(level != null) {
			// This level stays in force after uninstall, which does not restore it.
			logger.setLevel(level);
		}
		// Cleared even when reused, so each install starts with no captured events.
		app.clear();
		app.classBeingLogged = loggerName;
		return app;
	}
	
	/**
	 * Remove all installed CapturingLog4jAppenders from the root logger.
	 */
	public static void uninstall() {
		uninstall((String)null);
	}
	
	/**
	 * Remove all installed CapturingLog4jAppenders from the logger associated with
	 * the given class.
	 * @param clazz the class that was logged
	 */
	public static void uninstall(final Class<?> clazz) {
		uninstall(clazz.getName());
	}
	
	/**
	 * Uninstall this appender from the logger we captured it from.
	 */
	public void uninstallThis() {
		uninstall(classBeingLogged);
	}
	
	/**
	 * Remove all installed CapturingLog4jAppenders from the logger associated with
	 * the given name.
	 * @param loggerName the logger name or null to use the root logger
	 */
	public static void uninstall(final String loggerName) {
		final Logger logger = getLoggerDefaultToRoot(loggerName);
		// Removes the appender by its fixed name, leaving the logger's level unchanged.
		logger.removeAppender(CapturingLog4jAppender.class.getName());
	}

	private static Logger getLoggerDefaultToRoot(final String loggerName) {
		if(loggerName == null) {
			return Logger.getRootLogger();
		}
		return Logger.getLogger(loggerName);
	}
}
