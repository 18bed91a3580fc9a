package com.salesforce.monitoring.opentelemetry.api;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.events.EventEmitter;
import io.opentelemetry.api.logs.LoggerProvider;
import io.opentelemetry.api.metrics.MeterProvider;
import io.opentelemetry.api.trace.TracerProvider;
import io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.sdk.logs.internal.SdkEventEmitterProvider;

import java.util.concurrent.atomic.AtomicReference;

/**
 * OpenTelemetry instance built by {@link SfdcOpenTelemetryBuilder}, with an event emitter that carries
 * custom events out as log records of its logger provider.
 */
public class SfdcOpenTelemetry implements OpenTelemetry {
    private static final String INSTRUMENTATION_SCOPE_NAME = "com.salesforce.monitoring.opentelemetry";

    /**
     * The installed instance. It holds the default instance, whose emitter does nothing, until
     * buildSingleton installs a built one.
     */
    static final AtomicReference<SfdcOpenTelemetry> INSTANCE =
            new AtomicReference<>(DefaultSfdcOpenTelemetry.getInstance());

    private final TracerProvider tracerProvider;
    private final MeterProvider meterProvider;
    private final LoggerProvider loggerProvider;
    private final ContextPropagators propagators;
    private final EventEmitter eventEmitter;

    SfdcOpenTelemetry(TracerProvider tracerProvider, MeterProvider meterProvider,
            LoggerProvider loggerProvider, ContextPropagators propagators) {
        this(tracerProvider, meterProvider, loggerProvider, propagators,
                SdkEventEmitterProvider.create(loggerProvider).get(INSTRUMENTATION_SCOPE_NAME));
    }

    SfdcOpenTelemetry(TracerProvider tracerProvider, MeterProvider meterProvider,
            LoggerProvider loggerProvider, ContextPropagators propagators, EventEmitter eventEmitter) {
        this.tracerProvider = tracerProvider;
        this.meterProvider = meterProvider;
        this.loggerProvider = loggerProvider;
        this.propagators = propagators;
        this.eventEmitter = eventEmitter;
    }

    public static SfdcOpenTelemetryBuilder builder() {
        return new SfdcOpenTelemetryBuilder();
    }

    /**
     * The event emitter of the instance installed now.
     */
    public static EventEmitter getEventEmitter() {
        return INSTANCE.get().eventEmitter;
    }

    @Override
    public TracerProvider getTracerProvider() {
        return tracerProvider;
    }

    @Override
    public MeterProvider getMeterProvider() {
        return meterProvider;
    }

    @Override
    public LoggerProvider getLogsBridge() {
        return loggerProvider;
    }

    @Override
    public ContextPropagators getPropagators() {
        return propagators;
    }
}
