/*
 * Attribute keys that the agent API writes on spans and span events, such as the transaction name
 * and the insight-point flag.
 */
package com.salesforce.monitoring.opentelemetry.agent.api;

public class SpanConstants {

    //span attributes
    public static final String TRANSACTION_NAME = "name";
    public static final String ERROR_TYPE = "errorType";
    public static final String ERROR_CODE = "errorCode";
    public static final String SFDC_SPAN_TAG_INSIGHT_POINT = "sfdc.insight.point";
}
