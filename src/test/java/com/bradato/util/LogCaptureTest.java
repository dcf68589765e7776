/*
 * Tests two log recorders that answer the same queries: CapturingLog4jAppender, attached to a
 * named log4j logger, and MockAieLogger. count takes a text and a flag; with true the text is
 * matched as written, and with false it is a regular expression over the whole message. An
 * optional level keeps only messages at that level or more severe. getMessagesWithMaxLevel(WARN)
 * likewise returns the WARN and ERROR messages in order.
 */
package com.bradato.util;

import static org.junit.Assert.assertEquals;

import com.bradato.test.MockAieLogger;
import com.bradato.util.TestErrorCode;

import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Test;

public class LogCaptureTest {

  private static final String LOGGER = "com.bradato.util.LogCaptureTest.logger";

  @After
  public void uninstall() {
    // Runs after every test, so an appender left by a failed test records nothing in the next one.
    CapturingLog4jAppender.uninstall(LOGGER);
  }

  @Test
  public void capturingAppenderCountsByTextPatternAndLevel() {
    // The DEBUG threshold lets the debug message be captured.
    CapturingLog4jAppender app = CapturingLog4jAppender.install(LOGGER, Level.DEBUG);
    Logger log = Logger.getLogger(LOGGER);
    log.debug("value [1]");
    log.warn("value [2]");
    log.error("failed", new IllegalStateException("broken disk"));

    assertEquals(1, app.count("value [1]", true));
    // As a regex, [1] matches the bare digit 1, so "value [1]" itself does not match.
    assertEquals(0, app.count("value [1]", false));
    assertEquals(2, app.count("value \\[\\d\\]", false));
    // With INFO, the DEBUG message drops out and only the WARN one counts.
    assertEquals(1, app.count("value \\[\\d\\]", false, Level.INFO));
    // The match succeeds only because the exception's text is part of what the regex sees.
    assertEquals(1, app.count(".*IllegalStateException: broken disk", false));
    assertEquals(1, app.getWarningCount());
    assertEquals(1, app.getErrorCount());
    assertEquals(Arrays.asList("value [2]"), app.getMessages(Level.WARN));
    assertEquals(Arrays.asList("value [2]", "failed"), app.getMessagesWithMaxLevel(Level.WARN));

    app.uninstallThis();
    log.error("not captured");
    // After uninstallThis the later error is not recorded, while the three earlier messages stay.
    assertEquals(3, app.getMessages().size());
  }

  @Test
  public void mockAieLoggerCountsByTextPatternAndLevel() {
    MockAieLogger log = new MockAieLogger();
    // Arguments are formatted into the message before it is stored, so counts see "started node1".
    log.info("started %s", "node1");
    log.warn(new TestErrorCode(), "slow %dms", 200);
    log.error(new TestErrorCode(), new RuntimeException(), "lost %s", "node2");

    assertEquals(1, log.count("started node1", true));
    assertEquals(2, log.count(".*node\\d", false));
    // Of the two node messages, only the ERROR one reaches WARN or above.
    assertEquals(1, log.count(".*node\\d", false, Level.WARN));
    assertEquals(1, log.getWarningCount());
    assertEquals(1, log.getErrorCount());
    assertEquals(Arrays.asList("slow 200ms", "lost node2"), log.getMessagesWithMaxLevel(Level.WARN));
    log.clear();
    // clear empties the recorded messages.
    assertEquals(0, log.getMessages().size());
  }
}
