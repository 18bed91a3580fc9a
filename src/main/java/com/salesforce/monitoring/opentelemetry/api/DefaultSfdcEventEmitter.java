/*
 * Provides a shared EventEmitter that discards everything. emit does nothing, and builder returns
 * one builder whose timestamp setters return itself and whose emit also does nothing. The private
 * constructor and static INSTANCE keep a single emitter, which callers get through getInstance.
 */
package com.salesforce.monitoring.opentelemetry.api;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.events.EventBuilder;
import io.opentelemetry.api.events.EventEmitter;

import java.time.Instant;
import java.util.concurrent.TimeUnit;

class DefaultSfdcEventEmitter implements EventEmitter {
    private static final EventEmitter INSTANCE = new DefaultSfdcEventEmitter();

    private DefaultSfdcEventEmitter() {
        // exists to avoid instantiation
    }

    static EventEmitter getInstance() {
        return INSTANCE;
    }

    @Override
    public void emit(String event, Attributes attributes) {
        // no-op
    }

    @Override
    public EventBuilder builder(String event, Attributes attributes) {
        return NoOpEventBuilder.INSTANCE;
    }

    /**
     * A single shared instance is enough because the builder holds no state and ignores every
     * call.
     */
    private static class NoOpEventBuilder implements EventBuilder {
        public static final EventBuilder INSTANCE = new NoOpEventBuilder();

        @Override
        public EventBuilder setTimestamp(long timestamp, TimeUnit unit) {
            return this;
        }

        @Override
        public EventBuilder setTimestamp(Instant instant) {
            return this;
        }

        @Override
        public void emit() {
            // no-op
        }
    }
}
