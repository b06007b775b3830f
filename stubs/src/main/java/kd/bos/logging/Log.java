/*
 * Stand-in for the host platform's logger interface.
 */
package kd.bos.logging;

/**
 * A logger. Each {} in a message is filled with the next argument; a Throwable as the last
 * argument also has its stack trace printed.
 */
public interface Log {

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);

    /**
     * Logs t with its stack trace.
     */
    void error(Throwable t);
}
