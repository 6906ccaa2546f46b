package org.fenretor.ssf.servlet.handler.support;

/**
 * The plain mapping of SipServletRequest events.
 */
public class SimpleSipServletRequestMetadata extends SimpleMappingMetadata {
}
