/*
 * Static entry points that let application code annotate the current OpenTelemetry trace and emit
 * custom events. Most setters check their input, read Span.current(), and record the change as a
 * named event with one attribute on that span, rather than setting span attributes.
 * setInsightPoint is the exception: it writes a boolean attribute directly on a span.
 * addMetricCustomTags and recordCustomEvent both pass map values through putAttribute, which maps
 * Java value types onto attribute types. recordCustomEvent sends its attributes to the event
 * emitter from SfdcOpenTelemetry instead of to a span, and input that fails a check is logged and
 * the call returns without effect.
 */
package com.salesforce.monitoring.opentelemetry.agent.api;

import com.salesforce.monitoring.opentelemetry.api.SfdcOpenTelemetry;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.trace.Span;

import java.time.Clock;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceAgent {
    private static final Logger logger = LoggerFactory.getLogger(SalesforceAgent.class.getName());

    /**
     * Records the new name as a SET_TRANSACTION_NAME event that carries it under
     * SpanConstants.TRANSACTION_NAME; this method does not rename the span itself.
     */
    public static void setTransactionName(String transactionName) {

        if (StringUtils.isEmpty(transactionName)) {
            logger.error("Update transaction name request received with null/empty transactionName");
            return;
        }
        logger.debug("Update transaction name request received, new transaction name={}", transactionName);

        Span currentSpan = Span.current();
        if (currentSpan == null) {
            logger.error("current span is null, cannot update the transaction name");
            return;
        }

        Attributes attributes = Attributes.builder()
                .put(SpanConstants.TRANSACTION_NAME, transactionName)
                .build();

        currentSpan.addEvent(SpanEvent.SET_TRANSACTION_NAME.toString(), attributes);

        logger.debug("Added update transaction name event to the current span, new name= {}", transactionName);

        logger.debug("Updated transaction name to {}", transactionName);
    }

    /**
     * Sets SFDC_SPAN_TAG_INSIGHT_POINT to true directly as a span attribute; null or the invalid
     * placeholder span is rejected with an error log.
     */
    public static void setInsightPoint(Span span) {
        if (span == null || span.equals(Span.getInvalid())) {
            logger.error("No valid span available to mark as an Insight Point.");
            return;
        }
        span.setAttribute(SpanConstants.SFDC_SPAN_TAG_INSIGHT_POINT, true);

        logger.debug("Marked span as an Insight Point");
    }

    /**
     * Marks whichever span is current in the active context.
     */
    public static void setInsightPoint() {
        setInsightPoint(Span.current());
    }

    /**
     * Each non-empty key gets a prefix, so a tag region=us becomes the attribute
     * sfdc.metric.region=us. Values go through putAttribute, which drops unsupported types, and
     * all accepted tags land in one ADD_METRICS_CUSTOM_TAGS event.
     */
    public static void addMetricCustomTags(Map<String, Object> tags) {
        if (tags == null || tags.isEmpty()) {
            logger.debug("Skip adding empty tags.");
            return;
        }

        logger.debug("Add metric custom tags request received.");
        Span currentSpan = Span.current();
        if (currentSpan == null || currentSpan.equals(Span.getInvalid())) {
            logger.error("Current span is invalid, skip adding metric custom tags.");
            return;
        }

        AttributesBuilder attributesBuilder = Attributes.builder();
        for (Map.Entry<String, Object> e : tags.entrySet()) {
            if (StringUtils.isEmpty(e.getKey())) {
                logger.debug("Skip adding empty key.");
                continue;
            }
            String key = String.join(".", "sfdc.metric", e.getKey());
            putAttribute(attributesBuilder, key, e.getValue());
        }

        Attributes attributes = attributesBuilder.build();
        // If every entry was skipped, for example because of empty keys or null or unsupported
        // values, no event is added at all.
        if (attributes.isEmpty())
            return;

        currentSpan.addEvent(SpanEvent.ADD_METRICS_CUSTOM_TAGS.toString(), attributes);
        logger.debug("Added metrics custom tags event to the current span.");

    }

    /**
     * Boolean overload: a primitive value cannot be null, so only the key is checked.
     */
    public static void addCustomParameter(String key, boolean value) {

        if (StringUtils.isEmpty(key)) {
            logger.error("Add custom parameter request received with null/empty key");
            return;
        }

        logger.debug("Add custom parameter request received, key= {}, value= {}", key, value);

        Span currentSpan = Span.current();
        if (currentSpan == null) {
            logger.error("current span is null, cannot add a transaction param");
            return;
        }

        Attributes attributes = Attributes.builder()
                .put(key, value)
                .build();

        currentSpan.addEvent(SpanEvent.ADD_CUSTOM_PARAM.toString(), attributes);

        logger.debug("Added custom parameter event to the current span, key= {}, value= {}", key, value);
    }

    public static void addCustomParameter(String key, String value) {

        if (StringUtils.isEmpty(key)) {
            logger.error("Add custom parameter request received with null/empty key");
            return;
        }

        // Here an empty string value is rejected, whereas putAttribute on the map-based paths
        // accepts empty strings.
        if (StringUtils.isEmpty(value)) {
            logger.error("Add custom parameter request received with null/empty value");
            return;
        }

        logger.debug("Add custom parameter request received, key= {}, value= {}", key, value);

        Span currentSpan = Span.current();
        if (currentSpan == null) {
            logger.error("current span is null, cannot add a transaction param");
            return;
        }

        Attributes attributes = Attributes.builder()
                .put(key, value)
                .build();

        currentSpan.addEvent(SpanEvent.ADD_CUSTOM_PARAM.toString(), attributes);

        logger.debug("Added custom parameter event to the current span, key= {}, value= {}", key, value);
    }

    /**
     * Only Long, Double and Integer values are accepted. Any other Number subtype, such as a Float
     * 1.5f or a BigDecimal, leaves attributes null and is dropped with a warning.
     */
    public static void addCustomParameter(String key, Number value) {

        if (StringUtils.isEmpty(key)) {
            logger.error("Add custom parameter request received with null/empty key");
            return;
        }

        if (value == null) {
            logger.error("Add custom parameter request received with null value");
            return;
        }

        logger.debug("Add custom parameter request received, key= {}, value= {}", key, value);

        Span currentSpan = Span.current();
        if (currentSpan == null) {
            logger.error("current span is null, cannot add a transaction param");
            return;
        }

        Attributes attributes = null;
        if (value instanceof Long) {
            attributes = Attributes.builder()
                .put(key, (Long) value)
                .build();
        } else if (value instanceof Double) {
            attributes = Attributes.builder()
                    .put(key, (Double) value)
                    .build();
        } else if (value instanceof Integer) {
            attributes = Attributes.builder()
                        .put(key, (Integer) value)
                        .build();
        }

        if (attributes == null) {
            logger.warn("Unsupported type, cannot add custom parameter event to the current span, key= {}, value= {}", key, value);
            return;
        }

        currentSpan.addEvent(SpanEvent.ADD_CUSTOM_PARAM.toString(), attributes);

        logger.debug("Added custom parameter event to the current span, param key= {}, value= {}", key, value);
    }

    /**
     * Stores the error type under SpanConstants.ERROR_TYPE in a SET_ERROR_TYPE event on the
     * current span.
     */
    public static void setTransactionErrorType(String errorType) {

        if (StringUtils.isEmpty(errorType)) {
            logger.error("set error type request received with null/empty errorType");
            return;
        }

        logger.debug("set error type request received with errorType= {}", errorType);

        Span currentSpan = Span.current();
        if (currentSpan == null) {
            logger.error("current span is null, cannot set the error type");
            return;
        }

        Attributes attributes = Attributes.builder()
                .put(SpanConstants.ERROR_TYPE, errorType)
                .build();

        currentSpan.addEvent(SpanEvent.SET_ERROR_TYPE.toString(), attributes);

        logger.debug("Added set error type event to the current span, error type= {}", errorType);
    }

    /**
     * Builds one attribute set and hands it to the emitter returned by
     * SfdcOpenTelemetry.getEventEmitter(). An empty map is allowed, and the event then carries
     * only the type and timestamp attributes.
     */
    public static void recordCustomEvent(String eventType, Map<String, Object> attributes) {
        if (StringUtils.isEmpty(eventType) || attributes == null) {
            logger.error("Record custom event request received with null/empty eventType or attributes.");
            return;
        }
        AttributesBuilder attributesBuilder = Attributes.builder();
        // The fixed attributes go in first: the event type and the current UTC time in epoch
        // milliseconds.
        attributesBuilder.put("custom.event.type.attribute", eventType);
        attributesBuilder.put("event.timestamp.attribute", Clock.systemUTC().millis());
        for (Map.Entry<String, Object> e : attributes.entrySet()) {
            // A null key becomes the empty string, which putAttribute then rejects, so that entry
            // is dropped.
            String key = e.getKey() == null ? "" : e.getKey();
            // A reserved name is only logged at debug level; the entry is still added below.
            if (EventConstants.CORE_EVENT_ATTRIBUTE_NAMES.contains(key)) {
                logger.debug("Attribute {}: The name is reserved for internal use.", key);
            }
            if (e.getValue() == null) {
                logger.debug("Skipped attribute {}: Invalid value.", key);
                continue;
            }
            putAttribute(attributesBuilder, key, e.getValue());
        }

        SfdcOpenTelemetry.getEventEmitter().emit(eventType, attributesBuilder.build());

        logger.debug("Processed custom event {}.", eventType);
    }

    /**
     * Checks the runtime type in the order String, Integer, Long, Float, Double, Boolean and calls
     * the matching typed put. Any other type, such as a Character or a List, is logged and not
     * added.
     */
    private static void putAttribute(AttributesBuilder attributesBuilder, String key, Object value) {
        if (attributesBuilder == null || value == null || StringUtils.isEmpty(key)) {
            logger.warn("Skip adding attributes of null/empty values.");
            return;
        }

        if (value instanceof String)
            attributesBuilder.put(key, (String) value);
        else if (value instanceof Integer)
            attributesBuilder.put(key, (Integer) value);
        else if (value instanceof Long)
            attributesBuilder.put(key, (Long) value);
        else if (value instanceof Float)
            attributesBuilder.put(key, (Float) value);
        else if (value instanceof Double)
            attributesBuilder.put(key, (Double) value);
        else if (value instanceof Boolean)
            attributesBuilder.put(key, (Boolean) value);
        else
            logger.warn("Attribute must be of these types: String, Double, Float, Long, Integer, or Boolean.");
        logger.debug("Added attribute {}={}", key, value);
    }

    /**
     * Repeats the argument checks and then delegates to the two-argument recordCustomEvent.
     */
    @Deprecated
    public static void recordCustomEvent(String eventType, String eventName, Map<String, Object> attributes) {
        if (StringUtils.isEmpty(eventType) || attributes == null) {
            logger.error("Record custom event request received with null/empty eventType or attributes.");
            return;
        }
        logger.debug("Calling deprecated recordCustomEvent method.");
        recordCustomEvent(eventType, attributes);
    }
}
