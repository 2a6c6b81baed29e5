// Stand-in for the sibling module's kd.mpscmm.msbd.business.service.TrackLogService: the trace of a service call,
// written to the platform log of the calling class.
package kd.mpscmm.msbd.business.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TrackLogService {
    private final Log log;
    private final String app;

    public TrackLogService(Class<?> cls, String app) {
        this.log = LogFactory.getLog(cls);
        this.app = app;
    }

    public void startInfo(String msg) {
        log.info("[" + app + "] start: " + msg);
    }

    public void info(String msg) {
        log.info("[" + app + "] " + msg);
    }

    public void endInfo(String msg) {
        log.info("[" + app + "] end: " + msg);
    }
}
