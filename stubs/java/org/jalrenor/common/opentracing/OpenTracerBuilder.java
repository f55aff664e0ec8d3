/* Stand-in for the maker's common library (org.jalrenor.common.opentracing): a Jaeger tracer that samples every span and reports nowhere. */
package org.jalrenor.common.opentracing;

import io.jaegertracing.internal.JaegerTracer;
import io.jaegertracing.internal.reporters.NoopReporter;
import io.jaegertracing.internal.samplers.ConstSampler;

public final class OpenTracerBuilder {
    private OpenTracerBuilder() {
    }

    public static JaegerTracer getQuietJaegerTracer(String serviceName) {
        return new JaegerTracer.Builder(serviceName)
                .withReporter(new NoopReporter())
                .withSampler(new ConstSampler(true))
                .build();
    }
}
