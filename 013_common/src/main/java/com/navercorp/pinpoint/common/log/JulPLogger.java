/*
 * Stand-in: a PLogger over java.util.logging; "{}" in a message is replaced by the arguments in turn,
 * and a last Throwable argument is logged with its stack trace.
 */
package com.navercorp.pinpoint.common.log;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maps the PLogger levels to java.util.logging: trace to FINEST, debug to FINE, info to INFO, warn
 * to WARNING and error to SEVERE.
 */
public class JulPLogger implements PLogger {

    private final Logger logger;

    public JulPLogger(String name) {
        this.logger = Logger.getLogger(name);
    }

    /**
     * Walks the message left to right and fills one {} per argument. Placeholders beyond the
     * arguments stay literal, surplus arguments are ignored, and a null argument prints as null.
     * For example, "a {} b {}" with [1] gives "a 1 b {}", and with [1,2,3] gives "a 1 b 2".
     */
    static String format(String msg, Object[] args) {
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        int at;
        while (i < args.length && (at = msg.indexOf("{}", from)) >= 0) {
            sb.append(msg, from, at).append(args[i++]);
            from = at + 2;
        }
        return sb.append(msg.substring(from)).toString();
    }

    private void log(Level level, String msg, Object[] args) {
        // Checked first, so formatting is skipped when the level is off.
        if (!logger.isLoggable(level)) {
            return;
        }
        // Only the last argument is taken as the throwable, and it still fills a {} if one is left
        // for it.
        Throwable t = args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        logger.log(level, format(msg, args), t);
    }

    @Override public boolean isDebugEnabled() { return logger.isLoggable(Level.FINE); }
    @Override public boolean isInfoEnabled() { return logger.isLoggable(Level.INFO); }
    @Override public boolean isWarnEnabled() { return logger.isLoggable(Level.WARNING); }
    @Override public boolean isErrorEnabled() { return logger.isLoggable(Level.SEVERE); }

    @Override public void trace(String msg, Object... args) { log(Level.FINEST, msg, args); }
    /**
     * The single-argument and Throwable forms skip formatting, so a {} in msg is written as is.
     */
    @Override public void debug(String msg) { logger.fine(msg); }
    @Override public void debug(String msg, Object... args) { log(Level.FINE, msg, args); }
    @Override public void debug(String msg, Throwable t) { logger.log(Level.FINE, msg, t); }
    @Override public void info(String msg) { logger.info(msg); }
    @Override public void info(String msg, Object... args) { log(Level.INFO, msg, args); }
    @Override public void info(String msg, Throwable t) { logger.log(Level.INFO, msg, t); }
    @Override public void warn(String msg) { logger.warning(msg); }
    @Override public void warn(String msg, Object... args) { log(Level.WARNING, msg, args); }
    @Override public void warn(String msg, Throwable t) { logger.log(Level.WARNING, msg, t); }
    @Override public void error(String msg) { logger.severe(msg); }
    @Override public void error(String msg, Object... args) { log(Level.SEVERE, msg, args); }
    @Override public void error(String msg, Throwable t) { logger.log(Level.SEVERE, msg, t); }

    @Override
    public void beforeInterceptor(Object target, Object[] args) {
        // Logs at FINE the target's class name, or null, followed by the arguments via
        // Arrays.toString.
        debug("BEFORE {} args:{}", target == null ? null : target.getClass().getName(), Arrays.toString(args));
    }

    @Override
    public void afterInterceptor(Object target, Object[] args) {
        debug("AFTER {} args:{}", target == null ? null : target.getClass().getName(), Arrays.toString(args));
    }

    @Override
    public void afterInterceptor(Object target, Object[] args, Object result, Throwable throwable) {
        // String.valueOf prints a null throwable as null. It also turns the last argument into a
        // String, so log does not attach it as a stack trace.
        debug("AFTER {} args:{} result:{} throwable:{}", target == null ? null : target.getClass().getName(),
                Arrays.toString(args), result, String.valueOf(throwable));
    }
}
