package com.salesforce.monitoring.opentelemetry.agent.api;

import java.util.Set;

/**
 * Attribute names that the agent API writes on every custom event.
 */
public class EventConstants {

    //reserved for internal use
    public static final Set<String> CORE_EVENT_ATTRIBUTE_NAMES = Set.of(
            "custom.event.type.attribute",
            "event.timestamp.attribute");
}
