// Stand-in for the platform's kd.bos.trace.TraceSpan: a trace span, closed by try-with-resources.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}
