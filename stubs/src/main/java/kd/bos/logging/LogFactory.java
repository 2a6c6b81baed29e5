// Stand-in for the platform's kd.bos.logging.LogFactory: info and debug are dropped, warnings and errors go to stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void print(String level, String msg, Throwable t) {
                System.err.println(level + " [" + name + "] " + msg);
                if (t != null) {
                    t.printStackTrace();
                }
            }

            public void info(String msg) {
            }

            public void info(String msg, Object... args) {
            }

            public void warn(String msg) {
                print("WARN", msg, null);
            }

            public void warn(String msg, Throwable t) {
                print("WARN", msg, t);
            }

            public void error(String msg) {
                print("ERROR", msg, null);
            }

            public void error(Throwable t) {
                print("ERROR", String.valueOf(t), t);
            }

            public void error(String msg, Throwable t) {
                print("ERROR", msg, t);
            }

            public void error(String msg, Object... args) {
                print("ERROR", msg + " " + java.util.Arrays.toString(args), null);
            }

            public void debug(String msg) {
            }

            public boolean isInfoEnabled() {
                return false;
            }

            public boolean isDebugEnabled() {
                return false;
            }
        };
    }
}
