package org.fenretor.ssf.servlet.handler.support;

/**
 * The plain mapping of SipServletResponse events.
 */
public class SimpleSipServletResponseMetadata extends SimpleMappingMetadata {
}
