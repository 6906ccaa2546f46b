package org.fenretor.ssf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;

import org.fenretor.ssf.stubs.SipContainerStub;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;

public class MessageQueueTest {

	private final SipContainerStub container = new SipContainerStub();
	private final List<String> log = new ArrayList<String>();
	private SipServletRequest invite;

	/** Records each message it sees, and throws for the method named in fail. */
	private class RecordingFilter implements SipServletMessageFilter {
		private final String name;
		private final String fail;

		RecordingFilter(String name, String fail) {
			this.name = name;
			this.fail = fail;
		}

		public void filterSend(SipServletMessage msg) throws Exception {
			// The committed suffix lets the assertions show that a filter saw the message before
			// it was sent.
			log.add(name + ":" + msg + (msg.isCommitted() ? " committed" : ""));
			// The child filter gets null, which never equals a method name, so only the parent can
			// refuse.
			if (msg.getMethod().equals(fail)) {
				throw new Exception("refused");
			}
		}

		public void filterReceive(SipServletMessage msg) {
		}
	}

	@Before
	public void setUp() throws Exception {
		invite = container.getSipFactory().createRequest(
				container.getSipFactory().createApplicationSession(), "INVITE", "sip:a@example.com", "sip:b@example.com");
	}

	@After
	public void tearDown() {
		MessageQueue.cancel();
	}

	/**
	 * Only the child context is returned, so the parent's filter is reached through the context
	 * hierarchy.
	 */
	private StaticApplicationContext contexts(String fail) {
		StaticApplicationContext parent = new StaticApplicationContext();
		parent.getBeanFactory().registerSingleton("parentFilter", new RecordingFilter("parent", fail));
		parent.refresh();
		StaticApplicationContext child = new StaticApplicationContext(parent);
		child.getBeanFactory().registerSingleton("childFilter", new RecordingFilter("child", null));
		child.refresh();
		return child;
	}

	@Test
	public void flushSendsInOrderAfterEveryFilter() throws Exception {
		SipServletResponse ringing = invite.createResponse(180);
		MessageQueue.send(invite);
		MessageQueue.sendReliably(ringing);
		assertTrue(container.getSentMessages().isEmpty());

		MessageQueue.flush(contexts(null));

		assertEquals(Arrays.asList(invite, ringing), container.getSentMessages());
		assertFalse(container.isSentReliably(invite));
		assertTrue(container.isSentReliably(ringing));
		// Two messages times two filters gives four entries, none marked committed.
		assertEquals(4, log.size());
		assertTrue(log.containsAll(Arrays.asList("child:" + invite, "parent:" + invite, "child:" + ringing, "parent:" + ringing)));
		// Both filters see the INVITE before either sees the 180, though their order against each
		// other is not fixed.
		assertTrue(log.subList(0, 2).containsAll(Arrays.asList("child:" + invite, "parent:" + invite)));
	}

	@Test
	public void committedMessageIsRefused() throws Exception {
		invite.send();
		try {
			MessageQueue.send(invite);
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void throwingFilterStopsFlushAndCancelDropsQueue() throws Exception {
		SipServletRequest bye = invite.getSession().createRequest("BYE");
		SipServletRequest info = invite.getSession().createRequest("INFO");
		MessageQueue.send(invite);
		MessageQueue.send(bye);
		MessageQueue.send(info);
		try {
			MessageQueue.flush(contexts("BYE"));
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// The parent refuses BYE, so INVITE goes out but BYE and the INFO behind it stay unsent.
		assertEquals(Arrays.asList(invite), container.getSentMessages());
		assertFalse(bye.isCommitted());
		assertFalse(info.isCommitted());

		MessageQueue.cancel();
		// After cancel the queue is empty, so a flush that would pass everything sends nothing
		// more.
		MessageQueue.flush(contexts(null));
		assertEquals(Arrays.asList(invite), container.getSentMessages());
	}
}
