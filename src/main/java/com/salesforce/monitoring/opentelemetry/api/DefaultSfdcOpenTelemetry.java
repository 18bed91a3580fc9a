package com.salesforce.monitoring.opentelemetry.api;

import io.opentelemetry.api.logs.LoggerProvider;
import io.opentelemetry.api.metrics.MeterProvider;
import io.opentelemetry.api.trace.TracerProvider;
import io.opentelemetry.context.propagation.ContextPropagators;

/**
 * Instance made of no-op components, installed until an application installs its own.
 */
class DefaultSfdcOpenTelemetry extends SfdcOpenTelemetry {

    private DefaultSfdcOpenTelemetry() {
        super(TracerProvider.noop(), MeterProvider.noop(), LoggerProvider.noop(), ContextPropagators.noop(),
                DefaultSfdcEventEmitter.getInstance());
    }

    static SfdcOpenTelemetry getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Created on first use rather than in this class's initialiser: the JVM initialises
     * SfdcOpenTelemetry, the superclass, before this class, and its INSTANCE asks getInstance()
     * while this class is still being initialised. The holder makes that call see the instance,
     * never null, whichever of the two classes is loaded first.
     */
    private static class Holder {
        static final SfdcOpenTelemetry INSTANCE = new DefaultSfdcOpenTelemetry();
    }
}
