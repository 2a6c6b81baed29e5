// Stand-in for the platform's kd.bos.logging.Log.
package kd.bos.logging;

/**
 * Only the info and error levels are declared here, while the platform's Log also offers debug and
 * warn.
 */
public interface Log {
    void info(String msg);

    void info(String msg, Object... args);

    void error(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);

    boolean isInfoEnabled();
}
