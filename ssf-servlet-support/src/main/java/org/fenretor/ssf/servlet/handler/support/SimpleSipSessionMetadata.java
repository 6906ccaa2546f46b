package org.fenretor.ssf.servlet.handler.support;

/**
 * The plain mapping of SipSession events.
 */
public class SimpleSipSessionMetadata extends SimpleMappingMetadata {
}
