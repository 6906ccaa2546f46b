package org.fenretor.ssf.servlet.handler.support;

/**
 * The plain mapping of SipApplicationSession events.
 */
public class SimpleSipApplicationSessionMetadata extends SimpleMappingMetadata {
}
