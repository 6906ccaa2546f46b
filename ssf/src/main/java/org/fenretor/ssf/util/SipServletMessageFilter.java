/*
 * Hooks applied to a SIP message when it is sent or received.
 */
package org.fenretor.ssf.util;

import javax.servlet.sip.SipServletMessage;

public interface SipServletMessageFilter {
	
    public void filterSend(SipServletMessage msg) throws Exception;

    public void filterReceive(SipServletMessage msg) throws Exception;
    
}
