/*
 * Holds the attributes and application context given to the constructor and returns those same
 * references; the final fields never change, and null arguments are kept as given.
 */
package org.fenretor.ssf.bind.support;

import org.fenretor.ssf.bind.SignalingResult;
import org.fenretor.ssf.context.SignalingAttributes;
import org.springframework.context.ApplicationContext;

/**
 * SignalingResult that keeps what it was created with.
 */
public class SimpleSignalingResult implements SignalingResult {

	private final SignalingAttributes attributes;
	private final ApplicationContext context;

	public SimpleSignalingResult(SignalingAttributes attributes, ApplicationContext context) {
		this.attributes = attributes;
		this.context = context;
	}

	public SignalingAttributes getSignalingAttributes() {
		return attributes;
	}

	public ApplicationContext getApplicationContext() {
		return context;
	}
}
