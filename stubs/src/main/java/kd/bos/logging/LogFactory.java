// Stand-in for the platform's kd.bos.logging.LogFactory: info is dropped, errors go to stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        String name = cls.getName();
        return new Log() {
            private void print(String msg, Throwable t) {
                System.err.println("ERROR [" + name + "] " + msg);
                if (t != null) {
                    t.printStackTrace();
                }
            }

            public void info(String msg) {
            }

            public void info(String msg, Object... args) {
            }

            public void error(String msg) {
                print(msg, null);
            }

            public void error(Throwable t) {
                print(String.valueOf(t), t);
            }

            public void error(String msg, Throwable t) {
                print(msg, t);
            }

            // Always false here and both info methods print nothing, whereas the platform's log
            // follows its configured level.
            public boolean isInfoEnabled() {
                return false;
            }
        };
    }
}
