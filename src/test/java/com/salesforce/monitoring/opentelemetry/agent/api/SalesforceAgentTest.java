package com.salesforce.monitoring.opentelemetry.agent.api;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.salesforce.monitoring.opentelemetry.api.SfdcOpenTelemetry;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Scope;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.data.EventData;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SalesforceAgentTest {
    private final InMemorySpanExporter exporter = InMemorySpanExporter.create();
    private final Tracer tracer = SfdcOpenTelemetry.builder()
            .setTracerProvider(SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(exporter)).build())
            .build()
            .getTracer("test");

    /** Runs the calls inside a current span and returns that span as exported. */
    private SpanData inSpan(Runnable calls) {
        Span span = tracer.spanBuilder("request").startSpan();
        try (Scope ignored = span.makeCurrent()) {
            calls.run();
        } finally {
            span.end();
        }
        List<SpanData> spans = exporter.getFinishedSpanItems();
        return spans.get(spans.size() - 1);
    }

    private static void assertEvents(SpanData span, SpanEvent name, Attributes... attributes) {
        List<EventData> events = span.getEvents();
        assertEquals(attributes.length, events.size());
        for (int i = 0; i < attributes.length; i++) {
            assertEquals(name.toString(), events.get(i).getName());
            assertEquals(attributes[i], events.get(i).getAttributes());
        }
    }

    @Test
    void setTransactionNameAddsEventAndSkipsEmptyName() {
        SpanData span = inSpan(() -> {
            SalesforceAgent.setTransactionName("checkout");
            SalesforceAgent.setTransactionName("");
        });
        assertEvents(span, SpanEvent.SET_TRANSACTION_NAME, Attributes.of(AttributeKey.stringKey("name"), "checkout"));
        assertEquals("request", span.getName());
    }

    @Test
    void setInsightPointMarksGivenOrCurrentSpanAndRefusesInvalidSpan() {
        AttributeKey<Boolean> insightPoint = AttributeKey.booleanKey("sfdc.insight.point");
        assertTrue(inSpan(SalesforceAgent::setInsightPoint).getAttributes().get(insightPoint));

        Span given = tracer.spanBuilder("given").startSpan();
        SalesforceAgent.setInsightPoint(given);
        given.end();
        assertTrue(exporter.getFinishedSpanItems().get(1).getAttributes().get(insightPoint));

        assertDoesNotThrow(() -> SalesforceAgent.setInsightPoint());
        assertDoesNotThrow(() -> SalesforceAgent.setInsightPoint(null));
    }

    @Test
    void addMetricCustomTagsPrefixesKeysAndDropsEmptyKeysAndOtherTypes() {
        Map<String, Object> tags = new HashMap<>();
        tags.put("region", "emea");
        tags.put("retries", 3);
        tags.put("ratio", 0.5f);
        tags.put("", "no key");
        tags.put("list", List.of(1));
        Map<String, Object> nothingLeft = new HashMap<>();
        nothingLeft.put("", "no key");
        nothingLeft.put("object", new Object());

        SpanData span = inSpan(() -> {
            SalesforceAgent.addMetricCustomTags(tags);
            SalesforceAgent.addMetricCustomTags(nothingLeft);
        });
        assertEvents(span, SpanEvent.ADD_METRICS_CUSTOM_TAGS, Attributes.builder()
                .put("sfdc.metric.region", "emea")
                .put("sfdc.metric.retries", 3L)
                .put("sfdc.metric.ratio", 0.5d)
                .build());
    }

    @Test
    void addCustomParameterAcceptsBooleanStringLongDoubleIntegerOnly() {
        SpanData span = inSpan(() -> {
            SalesforceAgent.addCustomParameter("cached", true);
            SalesforceAgent.addCustomParameter("user", "alice");
            SalesforceAgent.addCustomParameter("bytes", 10L);
            SalesforceAgent.addCustomParameter("load", 0.25d);
            SalesforceAgent.addCustomParameter("items", 7);
            SalesforceAgent.addCustomParameter("ratio", 0.5f);
            SalesforceAgent.addCustomParameter("user", "");
            SalesforceAgent.addCustomParameter("", "alice");
        });
        assertEvents(span, SpanEvent.ADD_CUSTOM_PARAM,
                Attributes.of(AttributeKey.booleanKey("cached"), true),
                Attributes.of(AttributeKey.stringKey("user"), "alice"),
                Attributes.of(AttributeKey.longKey("bytes"), 10L),
                Attributes.of(AttributeKey.doubleKey("load"), 0.25d),
                Attributes.of(AttributeKey.longKey("items"), 7L));
    }

    @Test
    void setTransactionErrorTypeAddsEvent() {
        SpanData span = inSpan(() -> SalesforceAgent.setTransactionErrorType("Timeout"));
        assertEvents(span, SpanEvent.SET_ERROR_TYPE, Attributes.of(AttributeKey.stringKey("errorType"), "Timeout"));
    }
}
