// Stand-in for the platform's kd.bos.threads.ThreadPools: runs the task at once on the caller's thread, so a run
// (and a test) sees its work done when the call returns; as on a pool thread, an exception the task throws is
// logged and does not reach the caller.
package kd.bos.threads;

import kd.bos.logging.LogFactory;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LogFactory.getLog(ThreadPools.class).error(name, e);
        }
    }
}
