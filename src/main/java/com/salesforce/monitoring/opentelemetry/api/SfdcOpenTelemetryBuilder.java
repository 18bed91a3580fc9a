/*
 * Collects tracer, meter and logger providers and context propagators for a new SfdcOpenTelemetry,
 * with setters that return the builder for chaining. build fills any provider still unset from
 * GlobalOpenTelemetry and creates a fresh instance on each call. buildSingleton also tries to
 * publish that instance as the shared SfdcOpenTelemetry.INSTANCE. Only the first publish that
 * replaces the default instance takes effect, and later calls return the instance already
 * installed.
 */
package com.salesforce.monitoring.opentelemetry.api;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.logs.LoggerProvider;
import io.opentelemetry.api.metrics.MeterProvider;
import io.opentelemetry.api.trace.TracerProvider;
import io.opentelemetry.context.propagation.ContextPropagators;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SfdcOpenTelemetryBuilder {

    private static final Logger logger = LoggerFactory.getLogger(SfdcOpenTelemetryBuilder.class.getName());

    /**
     * Each provider stays null until set, and build replaces a null provider with the global one.
     */
    private TracerProvider tracerProvider;
    private MeterProvider meterProvider;
    private LoggerProvider loggerProvider;
    private ContextPropagators propagators;

    /**
     * The constructor is package-private, so instances are created from within this package.
     * Propagators start as the no-op set, so build falls back to the global propagators only after
     * setPropagators(null).
     */
    SfdcOpenTelemetryBuilder() {
        propagators = ContextPropagators.noop();
    }

    public SfdcOpenTelemetryBuilder setTracerProvider(TracerProvider tracerProvider) {
        logger.debug("Setting tracerProvider.");
        this.tracerProvider = tracerProvider;
        return this;
    }

    public SfdcOpenTelemetryBuilder setMeterProvider(MeterProvider meterProvider) {
        logger.debug("Setting meterProvider.");
        this.meterProvider = meterProvider;
        return this;
    }

    public SfdcOpenTelemetryBuilder setLoggerProvider(LoggerProvider loggerProvider) {
        logger.debug("Setting loggerProvider.");
        this.loggerProvider = loggerProvider;
        return this;
    }

    public SfdcOpenTelemetryBuilder setPropagators(ContextPropagators propagators) {
        logger.debug("Setting propagators.");
        this.propagators = propagators;
        return this;
    }

    public SfdcOpenTelemetry build() {
        logger.debug("Building SfdcOpenTelemetry object.");
        // Each provider still unset falls back to the matching component of the global instance,
        // which is read only then, so a build that needs no fallback leaves the global unset.
        if (this.propagators == null) {
            logger.debug("Fallback to GlobalOpenTelemetry.getPropagators()");
            this.propagators = GlobalOpenTelemetry.get().getPropagators();
        }
        if (this.tracerProvider == null) {
            logger.debug("Fallback to GlobalOpenTelemetry.getTracerProvider()");
            this.tracerProvider = GlobalOpenTelemetry.get().getTracerProvider();
        }
        if (this.meterProvider == null) {
            logger.debug("Fallback to GlobalOpenTelemetry.getMeterProvider()");
            this.meterProvider = GlobalOpenTelemetry.get().getMeterProvider();
        }
        if (this.loggerProvider == null) {
            logger.debug("Fallback to GlobalOpenTelemetry.getLogsBridge()");
            this.loggerProvider = GlobalOpenTelemetry.get().getLogsBridge();
        }

        return new SfdcOpenTelemetry(tracerProvider, meterProvider, loggerProvider, propagators);
    }

    /**
     * The compare-and-set succeeds only while INSTANCE still holds the default. A later call
     * therefore logs a warning and returns the first published instance, not the one it just
     * built, so callers should use the returned value.
     */
    public SfdcOpenTelemetry buildSingleton() {
        SfdcOpenTelemetry sfdcOpenTelemetry = build();
        boolean changed = SfdcOpenTelemetry.INSTANCE.compareAndSet(DefaultSfdcOpenTelemetry.getInstance(), sfdcOpenTelemetry);
        if (!changed && sfdcOpenTelemetry != DefaultSfdcOpenTelemetry.getInstance()) {
            logger.warn("SfdcOpenTelemetry has already been initialized. The new instance is discarded.");
        }
        return SfdcOpenTelemetry.INSTANCE.get();
    }
}
