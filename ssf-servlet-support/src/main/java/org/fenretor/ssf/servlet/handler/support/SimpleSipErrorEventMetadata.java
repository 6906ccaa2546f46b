package org.fenretor.ssf.servlet.handler.support;

/**
 * The plain mapping of SipErrorEvent events.
 */
public class SimpleSipErrorEventMetadata extends SimpleMappingMetadata {
}
