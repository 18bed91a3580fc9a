package com.salesforce.monitoring.opentelemetry.agent.api;

/**
 * Names of the span events that the agent API adds; each event is named by its constant's toString().
 */
public enum SpanEvent {
    SET_TRANSACTION_NAME,
    ADD_METRICS_CUSTOM_TAGS,
    ADD_CUSTOM_PARAM,
    SET_ERROR_TYPE
}
