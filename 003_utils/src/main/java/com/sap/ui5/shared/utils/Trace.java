package com.sap.ui5.shared.utils;

import java.io.PrintStream;
import java.util.logging.Logger;

/**
 * A simple interface that resembles various types of trace support to be used in
 * the build tooling.
 * <p>
 * Various implementations can be created when more functionality is needed.
 */
public class Trace {

  public enum Level {
    ERROR,
    WARNING,
    INFO,
    VERBOSE,
    DEBUG
  }

  private final PrintStream out;

  public Trace() {
    this(System.out);
  }

  public Trace(PrintStream out) {
    this.out = out;
  }

  protected void log(Level level, String message, Object... parameters) {
    // The message is used as a format string even when no parameters are given, so a literal
    // percent sign in it must be written as two percent signs. The level is padded to nine
    // characters, which makes "[INFO     ]" align with "[WARNING  ]".
    out.printf("[%-9s] %s%n", level, String.format(message, parameters));
  }

  private String section = null;

  private void ensureSectionHeader() {
    if ( section != null ) {
      // the section text is already formatted, so it must not be used as a format string again
      log(Level.INFO, "%s", section);
      section = null;
    }
  }

  /**
   * Only the last pending header is kept: a second call before any message replaces the first one
   * unformatted.
   */
  public void beginSection(String message, Object... parameters) {
    // the section header is only written together with the next message
    this.section = String.format(message, parameters);
  }

  /**
   * A pending header is discarded, but a header that was already written stays in the output.
   */
  public void endSection() {
    // a section without any message produces no output
    this.section = null;
  }

  /**
   * Returns true if {@link #trace(String, Object...)} will create output. Can
   * be used to decide if an expensive argument calculation is needed or not.
   */
  public boolean isTrace() {
    // The base class writes every level, so all level checks answer true.
    return true;
  }

  /**
   * Returns true if {@link #info(String, Object...)} will create output. Can
   * be used to decide if an expensive argument calculation is needed or not.
   */
  public boolean isInfo() {
    return true;
  }

  /**
   * Returns true if {@link #debug(String, Object...)} will create output. Can
   * be used to decide if an expensive argument calculation is needed or not.
   */
  public boolean isDebug() {
    return true;
  }

  /**
   * Traces a finest-level message. Format is as for {@link String#format}.
   * @param message
   * @param parameters
   */
  public void trace(String message, Object... parameters) {
    // Unlike verbose, this does not flush a pending section header, so trace output can appear
    // before the header of its section.
    log(Level.VERBOSE, message, parameters);
  }

  /**
   * Traces a fine-level message. Format is as for {@link String#format}.
   * @param message
   * @param parameters
   */
  public void debug(String message, Object... parameters) {
    // Does not flush a pending section header either.
    log(Level.DEBUG, message, parameters);
  }

  /**
   * Traces a fine-level message. Format is as for {@link String#format}.
   * @param message
   * @param parameters
   */
  public void verbose(String message, Object... parameters) {
    // a pending section header is written before the first message of the section
    ensureSectionHeader();
    log(Level.VERBOSE, message, parameters);
  }

  /**
   * Traces an important information. Format is as for
   * {@link String#format}.
   * @param message
   * @param parameters
   */
  public void info(String message, Object... parameters) {
    // a pending section header is written before the first message of the section
    ensureSectionHeader();
    log(Level.INFO, message, parameters);
  }

  /**
   * Traces a warning. Format is as for
   * {@link String#format}.
   * @param message
   * @param parameters
   */
  public void warning(String message, Object... parameters) {
    // a pending section header is written before the first message of the section
    ensureSectionHeader();
    log(Level.WARNING, message, parameters);
  }

  /**
   * Traces an important information about an error or exception. Format is as
   * for {@link String#format}.
   * @param message
   * @param parameters
   */
  public void error(String message, Object... parameters) {
    // a pending section header is written before the first message of the section
    ensureSectionHeader();
    log(Level.ERROR, message, parameters);
  }

  /**
   * A no-op trace object.
   */
  public static final Trace NONE = new Trace() {
    @Override
    protected void log(Level level, String message, Object... parameters) {
    }
    @Override
    public boolean isTrace() {
      return false;
    }
    @Override
    public boolean isInfo() {
      return false;
    }
    @Override
    public boolean isDebug() {
      return false;
    }
  };

  /**
   * Creates a new trace object delegating all traces to the given
   * java.util.logging logger. Trace levels are mapped as follows:
   * <ul>
   * <li>ERROR -&gt; severe</li>
   * <li>WARNING -&gt; warning</li>
   * <li>INFO -&gt; info</li>
   * <li>VERBOSE -&gt; fine</li>
   * <li>DEBUG -&gt; fine</li>
   * </ul>
   */
  public static Trace getInstance(final Logger log) {
    // Section headers still go through log, so they reach the logger at INFO level.
    return new Trace() {
      @Override
      protected void log(Level level, String message, Object... parameters) {
        switch (level) {
          case ERROR:
            // ERROR and WARNING are formatted without a level check, so the formatting cost is
            // paid even when the logger filters them out.
            log.severe(String.format(message, parameters)); break;
          case WARNING:
            log.warning(String.format(message, parameters)); break;
          case INFO:
            // avoid formatting the message when it won't be logged
            if ( log.isLoggable(java.util.logging.Level.INFO) ) {
              log.info(String.format(message, parameters));
            }
          break;
          case VERBOSE:
          case DEBUG:
            if ( log.isLoggable(java.util.logging.Level.FINE) ) {
              log.fine(String.format(message, parameters));
            }
            break;
        }
      }
      @Override
      public boolean isTrace() {
        return log.isLoggable(java.util.logging.Level.FINE);
      }
      @Override
      public boolean isInfo() {
        return log.isLoggable(java.util.logging.Level.INFO);
      }
      @Override
      public boolean isDebug() {
        return log.isLoggable(java.util.logging.Level.FINE);
      }
    };
  }

}
