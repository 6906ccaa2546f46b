/*
 * Tests SpringSignalingAttributes through MessageAttributes, which fixes the current message, SIP
 * session and application session, taken either from a stub INVITE or all set to null. The tests
 * cover where each scope stores its values and how session scope values are kept apart per flow
 * id. They also cover copying read session beans back when a message completes, behaviour when a
 * target is null or invalidated, and when destruction callbacks run. Signaling names and states,
 * reference names and the signaling result are checked last.
 */
package org.fenretor.ssf.context.signal.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;

import org.fenretor.ssf.context.SignalingAttributes.ScopeType;
import org.fenretor.ssf.context.signal.SignalingBeanContainer;
import org.fenretor.ssf.context.signal.SignalingBeanContainerFactory;
import org.fenretor.ssf.stubs.SipContainerStub;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;

public class SpringSignalingAttributesTest {

	/** The caller's adapter: attributes for one message, its session and application session. */
	static class MessageAttributes extends SpringSignalingAttributes {
		private final SipServletMessage msg;
		private final SipSession session;
		private final SipApplicationSession appSession;

		/**
		 * The factory is set here because session scope values go into containers it creates; the
		 * copy-back test swaps it to watch those writes.
		 */
		MessageAttributes(SipServletMessage msg, SipSession session, SipApplicationSession appSession) {
			this.msg = msg;
			this.session = session;
			this.appSession = appSession;
			setSignalingBeanContainerFactory(new SignalingBeanContainerFactory());
		}

		public Object getOriginalEvent() {
			return msg;
		}

		public SipServletMessage getSipServletMessage() {
			return msg;
		}

		public SipSession getSipSession() {
			return session;
		}

		public SipApplicationSession getSipApplicationSession() {
			return appSession;
		}
	}

	private final List<String> ran = new ArrayList<String>();
	private SipServletRequest invite;
	private MessageAttributes attributes;
	/**
	 * All targets are null, for the cases with no message, session or application session.
	 */
	private final MessageAttributes empty = new MessageAttributes(null, null, null);

	@Before
	public void setUp() throws Exception {
		SipContainerStub container = new SipContainerStub();
		invite = container.getSipFactory().createRequest(
				container.getSipFactory().createApplicationSession(), "INVITE", "sip:a@example.com", "sip:b@example.com");
		attributes = new MessageAttributes(invite, invite.getSession(), invite.getApplicationSession());
	}

	/**
	 * Callback that records its name in ran, so the tests can see which callbacks ran and in what
	 * order.
	 */
	private Runnable callback(final String name) {
		return new Runnable() {
			public void run() {
				ran.add(name);
			}
		};
	}

	@Test
	public void attributesInTheThreeScopes() {
		// Message values go onto the INVITE and application values onto its application session;
		// the asserts below read them back from those objects directly.
		attributes.setAttribute("m", "message", ScopeType.SIP_MESSAGE);
		attributes.setAttribute("a", "application", ScopeType.SIP_APPLICATION_SESSION);
		// Session values are kept per flow id: flow2 cannot see the "s" of flow1 and gets its own,
		// and neither is a plain attribute of the SIP session.
		attributes.setFlowId("flow1");
		attributes.setAttribute("s", "one", ScopeType.SIP_SESSION);
		attributes.setFlowId("flow2");
		assertNull(attributes.getAttribute("s", ScopeType.SIP_SESSION));
		attributes.setAttribute("s", "two", ScopeType.SIP_SESSION);

		assertEquals("message", invite.getAttribute("m"));
		assertEquals("message", attributes.getAttribute("m", ScopeType.SIP_MESSAGE));
		assertEquals("application", invite.getApplicationSession().getAttribute("a"));
		assertEquals("application", attributes.getAttribute("a", ScopeType.SIP_APPLICATION_SESSION));
		assertEquals("two", attributes.getAttribute("s", ScopeType.SIP_SESSION));
		assertNull(invite.getSession().getAttribute("s"));
		attributes.setFlowId("flow1");
		assertEquals("one", attributes.getAttribute("s", ScopeType.SIP_SESSION));

		// The flow id is flow1 here, so removing "s" drops only the value of flow1; flow2 still
		// reads "two".
		attributes.removeAttribute("m", ScopeType.SIP_MESSAGE);
		attributes.removeAttribute("s", ScopeType.SIP_SESSION);
		attributes.removeAttribute("a", ScopeType.SIP_APPLICATION_SESSION);
		assertNull(attributes.getAttribute("m", ScopeType.SIP_MESSAGE));
		assertNull(attributes.getAttribute("s", ScopeType.SIP_SESSION));
		assertNull(attributes.getAttribute("a", ScopeType.SIP_APPLICATION_SESSION));
		attributes.setFlowId("flow2");
		assertEquals("two", attributes.getAttribute("s", ScopeType.SIP_SESSION));
	}

	@Test
	public void readSessionBeanIsCopiedBackAtMessageEnd() {
		final List<Object> written = new ArrayList<Object>();
		// Wraps each created container so that every setBean call is recorded in written.
		attributes.setSignalingBeanContainerFactory(new SignalingBeanContainerFactory() {
			@Override
			public SignalingBeanContainer createContainer(String name, Object value) {
				SignalingBeanContainer container = new SignalingBeanContainer() {
					@Override
					public void setBean(Object bean) {
						written.add(bean);
						super.setBean(bean);
					}
				};
				container.setBean(value);
				return container;
			}
		});
		// First write: creating the container stores "bean".
		attributes.setAttribute("s", "bean", ScopeType.SIP_SESSION);
		assertEquals("bean", attributes.getAttribute("s", ScopeType.SIP_SESSION));
		// Reading "s" marked it as accessed, so completing the message writes it back once more,
		// which makes two writes.
		attributes.messageCompleted();
		assertEquals(Arrays.asList("bean", "bean"), written);
	}

	@Test
	public void invalidatedApplicationSessionHasNoState() {
		attributes.setAttribute("s", "bean", ScopeType.SIP_SESSION);
		assertEquals("bean", attributes.getAttribute("s", ScopeType.SIP_SESSION));
		// Once the application session is invalidated, states and session values read as null, and
		// messageCompleted must not throw.
		invite.getApplicationSession().invalidate();
		assertNull(attributes.getSignalingState(invite));
		assertNull(attributes.getAttribute("s", ScopeType.SIP_SESSION));
		attributes.messageCompleted();
	}

	@Test
	public void missingTargetsAndUnknownScope() {
		// With every target null, reads give null but writes fail with IllegalStateException.
		for (ScopeType scope : Arrays.asList(ScopeType.SIP_MESSAGE, ScopeType.SIP_SESSION, ScopeType.SIP_APPLICATION_SESSION)) {
			assertNull(empty.getAttribute("x", scope));
			try {
				empty.setAttribute("x", "value", scope);
				fail(scope.toString());
			} catch (IllegalStateException expected) {
			}
		}
		// SIP_FLOW is refused by setAttribute and removeAttribute with IllegalArgumentException,
		// even with every target present.
		try {
			attributes.setAttribute("x", "value", ScopeType.SIP_FLOW);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			attributes.removeAttribute("x", ScopeType.SIP_FLOW);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void destructionCallbacks() {
		// Registering runs nothing; each callback then runs once when its scope ends: message on
		// messageCompleted, session on removal, application on invalidation.
		attributes.registerDestructionCallback("m", callback("message"), ScopeType.SIP_MESSAGE);
		attributes.registerDestructionCallback("s", callback("session"), ScopeType.SIP_SESSION);
		attributes.registerDestructionCallback("a", callback("application"), ScopeType.SIP_APPLICATION_SESSION);
		assertEquals(0, ran.size());

		attributes.messageCompleted();
		assertEquals(Arrays.asList("message"), ran);
		attributes.removeAttribute("s", ScopeType.SIP_SESSION);
		assertEquals(Arrays.asList("message", "session"), ran);
		invite.getApplicationSession().invalidate();
		assertEquals(Arrays.asList("message", "session", "application"), ran);
		// A second messageCompleted runs nothing again, so the count stays at three.
		attributes.messageCompleted();
		assertEquals(3, ran.size());
	}

	@Test
	public void sessionCallbackRunsWhenSessionIsInvalidated() {
		// Invalidating the SIP session itself also runs the session callback.
		attributes.registerDestructionCallback("s", callback("session"), ScopeType.SIP_SESSION);
		invite.getSession().invalidate();
		assertEquals(Arrays.asList("session"), ran);
	}

	@Test
	public void signalingNamesAndStates() {
		// The name is set through the message and the state through its session; both read back
		// either way, since a message stands for its session.
		attributes.setSignalingName(invite, "caller");
		attributes.setStateName(invite.getSession(), "ringing");

		assertSame(invite.getSession(), attributes.getSipSession("caller"));
		assertNull(attributes.getSipSession("callee"));
		assertEquals("caller", attributes.getSignalingName(invite.getSession()));
		assertEquals("ringing", attributes.getSignalingState(invite));

		// Without an application session, setting a name is ignored without error, and every
		// lookup gives null.
		empty.setSignalingName(invite, "caller");
		assertNull(empty.getSipSession("caller"));
		assertNull(empty.getSignalingName(invite));
		assertNull(empty.getSignalingState(invite));
	}

	@Test
	public void referencesAndResult() {
		// A 200 response to the INVITE, so request and response references can be tried from each
		// side.
		SipServletResponse ok = invite.createResponse(200);
		MessageAttributes forResponse = new MessageAttributes(ok, ok.getSession(), ok.getApplicationSession());
		// The message reference resolves for either kind, the request reference only for a request
		// and the response reference only for a response; unknown names give null.
		assertSame(invite, attributes.resolveReference(SpringSignalingAttributes.REFERENCE_SIP_MESSAGE));
		assertSame(invite, attributes.resolveReference(SpringSignalingAttributes.REFERENCE_SIP_REQUEST));
		assertNull(attributes.resolveReference(SpringSignalingAttributes.REFERENCE_SIP_RESPONSE));
		assertSame(ok, forResponse.resolveReference(SpringSignalingAttributes.REFERENCE_SIP_RESPONSE));
		assertNull(forResponse.resolveReference(SpringSignalingAttributes.REFERENCE_SIP_REQUEST));
		assertSame(invite.getSession(), attributes.resolveReference(SpringSignalingAttributes.REFERENCE_SIP_SESSION));
		assertSame(invite.getApplicationSession(),
				attributes.resolveReference(SpringSignalingAttributes.REFERENCE_SIP_APPLICATION_SESSION));
		assertNull(attributes.resolveReference("unknown"));

		// The result holds these same attributes and keeps the first context set; setting another
		// one afterwards does not change it.
		StaticApplicationContext first = new StaticApplicationContext();
		attributes.setApplicationContext(first);
		assertSame(attributes, attributes.getSignalingResult().getSignalingAttributes());
		attributes.setApplicationContext(new StaticApplicationContext());
		assertSame(first, attributes.getSignalingResult().getApplicationContext());
	}
}
