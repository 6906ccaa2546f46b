/*
 * Holds outgoing SIP messages in a per-thread list so they are sent later in one batch. send and
 * sendReliably append to the calling thread's list. flush passes each entry through every
 * registered filter bean and sends it, in insertion order. cancel empties the list. State lives in
 * a ThreadLocal, so messages must be queued and flushed on the same thread.
 */
package org.fenretor.ssf.util;

import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;

public abstract class MessageQueue {
	
	private static Logger logger = LoggerFactory.getLogger(MessageQueue.class);

	/**
	 * Each thread gets one list, created on first use by getQueue; flush and cancel clear it but
	 * never remove it from the thread.
	 */
	private static ThreadLocal<LinkedList<MessageContainer>> local = new ThreadLocal<LinkedList<MessageContainer>>();
	
	public static void cancel() {
		getQueue().clear();
	}
	
	public static void send(SipServletMessage msg) {
		if (logger.isDebugEnabled()) {
			logger.debug("push:" + msg);
		}
		// A committed message is rejected here, so the error reaches the caller of send rather
		// than surfacing later in flush.
		if (msg.isCommitted()) {
			throw new IllegalStateException("This message is already commited." + msg);
		}
		LinkedList<MessageContainer> queue = getQueue();
		queue.add(new MessageContainer(msg, false));
	}
	
	public static void sendReliably(SipServletResponse res) {
		if (logger.isDebugEnabled()) {
			logger.debug("push:" + res);
		}
		if (res.isCommitted()) {
			throw new IllegalStateException("This message is already commited." + res);
		}
		LinkedList<MessageContainer> queue = getQueue();
		// The true flag makes flush call sendReliably instead of send.
		queue.add(new MessageContainer(res, true));
	}
	
	public static void flush(ApplicationContext ctx) throws Exception {
		LinkedList<MessageContainer> queue = getQueue();
		if (logger.isDebugEnabled()) {
			logger.debug("flush:[queue=" + queue + "]");
		}
		for (MessageContainer c : queue) {
			try {
				SipServletMessage msg = c.getMessage();
				boolean isReliable = c.isReliable();
				
				// filter before send
				filter(ctx, msg);
				
				// send
				if (isReliable) {
					((SipServletResponse) msg).sendReliably();
				} else {
					msg.send();
				}
			} catch (Exception e) {
				// A filter or send failure is logged and rethrown, which ends the loop and skips
				// the clear, so every entry stays queued, including those already sent.
				logger.error("CAN NOT send the message.[" + "msg=" + c.msg + "]", e);
				throw e;
			}
		}
		queue.clear();
	}
	
	private static void filter(ApplicationContext ctx, SipServletMessage msg) throws IllegalArgumentException {
		// Finds filter beans in this context and its ancestors, including non-singletons but
		// without eager initialisation; this lookup runs again for every message.
		Map matchedBeans = BeanFactoryUtils.beansOfTypeIncludingAncestors(ctx, SipServletMessageFilter.class, true, false);
		if (matchedBeans.isEmpty()) {
			return;
        }
		
		Set<Map.Entry> entries = matchedBeans.entrySet();
		for (Map.Entry entry : entries) {
			Object key = entry.getKey();
			Object value = entry.getValue();
			if (logger.isDebugEnabled()) {
				logger.debug("filter:[key=" + key + "][fiter=" + value + "]");
			}
			SipServletMessageFilter filter = (SipServletMessageFilter) value;
			// The first filter that throws stops the remaining filters and the send.
			try {
				filter.filterSend(msg);
			} catch (Exception e) {				
				throw new IllegalArgumentException("Filter error.[" + "filter=" + filter + "][" + msg + "]", e);
			}
		}
	}
	
	private static LinkedList<MessageContainer> getQueue() {
		LinkedList<MessageContainer> queue = local.get();
		if (queue == null) {
			queue = new LinkedList<MessageContainer>();
			local.set(queue);
		}
		return queue;
	}
	
	private static class MessageContainer {
		
		private SipServletMessage msg;
		private boolean isReliable;
		
		private MessageContainer(SipServletMessage msg, boolean isReliable) {
			this.msg = msg;
			this.isReliable = isReliable;
		}
		
		public SipServletMessage getMessage() {
			return msg;
		}
		
		public boolean isReliable() {
			return isReliable;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("msg=" + msg);
			sb.append(",isReliable=" + isReliable);
			return sb.toString();
		}
	}
}
