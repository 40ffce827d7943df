// Stand-in for the host platform's class: starts tracing spans (no-op here).
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
