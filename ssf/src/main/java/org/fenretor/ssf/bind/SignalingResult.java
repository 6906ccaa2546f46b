package org.fenretor.ssf.bind;

import org.fenretor.ssf.context.SignalingAttributes;
import org.springframework.context.ApplicationContext;

/**
 * The outcome of processing a signaling: its attributes and the application context it ran in.
 */
public interface SignalingResult {

	SignalingAttributes getSignalingAttributes();

	ApplicationContext getApplicationContext();
}
