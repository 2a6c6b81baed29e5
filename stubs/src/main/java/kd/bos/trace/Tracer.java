// Stand-in for the platform's kd.bos.trace.Tracer: opens a trace span (which records nothing here).
package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
