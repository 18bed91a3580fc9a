package com.salesforce.monitoring.opentelemetry.example;

import com.salesforce.monitoring.opentelemetry.agent.api.SalesforceAgent;
import com.salesforce.monitoring.opentelemetry.api.SfdcOpenTelemetry;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;
import io.opentelemetry.exporter.logging.otlp.OtlpJsonLoggingLogRecordExporter;
import io.opentelemetry.exporter.logging.otlp.OtlpJsonLoggingSpanExporter;
import io.opentelemetry.sdk.logs.SdkLoggerProvider;
import io.opentelemetry.sdk.logs.export.SimpleLogRecordProcessor;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;

import java.util.Map;

/**
 * The application's part: sets up an SDK whose providers print what they export, installs
 * SfdcOpenTelemetry with it and calls each SalesforceAgent job once inside a current span.
 */
public class Example {
    public static void main(String[] args) {
        SdkTracerProvider tracerProvider = SdkTracerProvider.builder()
                .addSpanProcessor(SimpleSpanProcessor.create(OtlpJsonLoggingSpanExporter.create()))
                .build();
        SdkLoggerProvider loggerProvider = SdkLoggerProvider.builder()
                .addLogRecordProcessor(SimpleLogRecordProcessor.create(OtlpJsonLoggingLogRecordExporter.create()))
                .build();
        SfdcOpenTelemetry openTelemetry = SfdcOpenTelemetry.builder()
                .setTracerProvider(tracerProvider)
                .setLoggerProvider(loggerProvider)
                .buildSingleton();

        Span span = openTelemetry.getTracer("example").spanBuilder("checkout").startSpan();
        try (Scope ignored = span.makeCurrent()) {
            SalesforceAgent.setTransactionName("checkout");
            SalesforceAgent.setInsightPoint();
            SalesforceAgent.addMetricCustomTags(Map.of("region", "emea"));
            SalesforceAgent.addCustomParameter("cached", true);
            SalesforceAgent.addCustomParameter("user", "alice");
            SalesforceAgent.addCustomParameter("items", 3);
            SalesforceAgent.setTransactionErrorType("Timeout");
            SalesforceAgent.recordCustomEvent("OrderPlaced", Map.of("orderId", "42", "amount", 9.5d));
        } finally {
            span.end();
        }
        tracerProvider.close();
        loggerProvider.close();
    }
}
