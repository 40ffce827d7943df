// Stand-in for the host platform's class: a tracing span (no-op here).
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    @Override
    public void close() {
    }
}
