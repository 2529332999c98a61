// Stand-in for the host platform's class of this name: a logger.
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void debug(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void error(Throwable e);

    boolean isInfoEnabled();

    boolean isDebugEnabled();
}
