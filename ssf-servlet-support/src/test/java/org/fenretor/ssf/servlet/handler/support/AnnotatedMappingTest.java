/*
 * Checks the annotated mappings that send events to handler beans. With no event types set, a
 * mapping asks the bean's @SipValidator method for the event's type, filling that method's
 * parameters from context beans and with null where none fits. Once event types are set, the type
 * alone decides. Handler beans are looked up by bean name or by class name.
 * AnnotatedSipHandlerWrapper calls the method of each added mapping, passing the event, its type
 * and context beans as arguments.
 */
package org.fenretor.ssf.servlet.handler.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.sip.SipServletRequest;

import org.fenretor.ssf.annotations.SipValidator;
import org.fenretor.ssf.event.Event;
import org.fenretor.ssf.event.EventType;
import org.fenretor.ssf.servlet.handler.MappingMetadata;
import org.fenretor.ssf.stubs.SipContainerStub;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;

public class AnnotatedMappingTest {

	/**
	 * Shared bean: accept sets what validateRequest returns, and calls records, in order, the
	 * handler methods that ran.
	 */
	public static class Config {
		public boolean accept;
		public final List<String> calls = new ArrayList<String>();
	}

	public interface Missing {
	}

	public static class Handler {
		/**
		 * No bean implements Missing, so that parameter gets null, which shows up as "request
		 * validator:null" in calls.
		 */
		@SipValidator(eventType = EventType.SIP_SERVLET_REQUEST)
		public boolean validateRequest(Missing missing, Config config) {
			config.calls.add("request validator:" + missing);
			return config.accept;
		}

		/**
		 * Validator for session events; no test here sends a session event to Handler.
		 */
		@SipValidator(eventType = EventType.SIP_SESSION)
		public Boolean validateSession(Config config) {
			config.calls.add("session validator");
			return Boolean.FALSE;
		}

		/**
		 * Expects the INVITE as the request and the event type as well; a result such as
		 * "SIP_SERVLET_REQUEST:INVITE" shows that both arrived.
		 */
		public String onRequest(SipServletRequest request, EventType type, Config config) {
			config.calls.add("onRequest");
			return type + ":" + request.getMethod();
		}

		/**
		 * Every event is an Object, so the event itself lands here, while Missing gets null,
		 * giving "any:null".
		 */
		public String onAny(Object event, Missing missing) {
			return "any:" + missing;
		}

		/**
		 * Throws an unchecked exception so the test can check that it reaches the caller
		 * unwrapped.
		 */
		public void broken() {
			throw new IllegalStateException("broken");
		}
	}

	/**
	 * One validator returning true for each remaining event type and none for requests, so each
	 * mapping below accepts only its own type.
	 */
	public static class AllKinds {
		@SipValidator(eventType = EventType.SIP_SERVLET_RESPONSE)
		public boolean response() {
			return true;
		}

		@SipValidator(eventType = EventType.SIP_SESSION)
		public boolean session() {
			return true;
		}

		@SipValidator(eventType = EventType.SIP_APPLICATION_SESSION)
		public boolean applicationSession() {
			return true;
		}

		@SipValidator(eventType = EventType.SIP_ERROR_EVENT)
		public boolean errorEvent() {
			return true;
		}
	}

	/**
	 * Its validator returns String, which SipValidatorInvoker rejects with
	 * IllegalArgumentException.
	 */
	public static class Bad {
		@SipValidator(eventType = EventType.SIP_SERVLET_REQUEST)
		public String validate() {
			return "yes";
		}
	}

	private final StaticApplicationContext context = new StaticApplicationContext();
	private final Config config = new Config();
	private SipServletRequest invite;
	private Event event;

	/**
	 * Each test gets a fresh INVITE from the stub container and the three beans registered by
	 * name; handler stays the only Handler bean unless a test adds another.
	 */
	@Before
	public void setUp() throws Exception {
		SipContainerStub container = new SipContainerStub();
		invite = container.getSipFactory().createRequest(
				container.getSipFactory().createApplicationSession(), "INVITE", "sip:a@example.com", "sip:b@example.com");
		event = new Event(EventType.SIP_SERVLET_REQUEST, invite);
		context.getBeanFactory().registerSingleton("config", config);
		context.getBeanFactory().registerSingleton("handler", new Handler());
		context.getBeanFactory().registerSingleton("allKinds", new AllKinds());
	}

	@Test
	public void requestMappingByBeanName() {
		AnnotatedSipServletRequestMetadata mapping = new AnnotatedSipServletRequestMetadata();
		// No event types are set, so the validator decides: accept is false and Missing gets null.
		assertFalse(mapping.matchByBeanName(context, event, "handler"));
		assertEquals(Arrays.asList("request validator:null"), config.calls);
		config.accept = true;
		assertTrue(mapping.matchByBeanName(context, event, "handler"));

		config.accept = false;
		// With event types set, the type alone decides, so the result is true even though accept
		// is false.
		mapping.setEventTypes(EnumSet.of(EventType.SIP_SERVLET_REQUEST));
		assertTrue(mapping.matchByBeanName(context, event, "handler"));

		config.calls.clear();
		// An application session event is not in the set, so the result is false, and calls stays
		// empty because the validator is not asked.
		assertFalse(mapping.matchByBeanName(context, new Event(EventType.SIP_APPLICATION_SESSION, invite), "handler"));
		assertTrue(config.calls.isEmpty());
	}

	@Test
	public void requestMappingByClassName() {
		config.accept = true;
		// Exactly one Handler bean exists, so the class name finds a single bean, and its
		// validator accepts.
		assertTrue(new AnnotatedSipServletRequestMetadata().matchByClassName(context, event, Handler.class.getName()));
		// A type with no bean and a class that does not exist both fail with
		// IllegalArgumentException.
		for (String className : Arrays.asList(Missing.class.getName(), "no.such.Handler")) {
			try {
				new AnnotatedSipServletRequestMetadata().matchByClassName(context, event, className);
				fail(className);
			} catch (IllegalArgumentException expected) {
			}
		}
		// Two Handler beans make the class name ambiguous, which also fails.
		context.getBeanFactory().registerSingleton("second", new Handler());
		try {
			new AnnotatedSipServletRequestMetadata().matchByClassName(context, event, Handler.class.getName());
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			new SipValidatorInvoker(Bad.class, "bad");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void otherKindsMatchThroughTheirValidators() {
		// Mappings and types pair by index: each mapping rejects the request event and accepts an
		// event of its own type through the AllKinds validator.
		List<MappingMetadata> mappings = Arrays.<MappingMetadata>asList(new AnnotatedSipServletResponseMetadata(),
				new AnnotatedSipSessionMetadata(), new AnnotatedSipApplicationSessionMetadata(),
				new AnnotatedSipErrorEventMetadata());
		List<EventType> types = Arrays.asList(EventType.SIP_SERVLET_RESPONSE, EventType.SIP_SESSION,
				EventType.SIP_APPLICATION_SESSION, EventType.SIP_ERROR_EVENT);
		for (int i = 0; i < mappings.size(); i++) {
			assertFalse(mappings.get(i).matchByBeanName(context, event, "allKinds"));
			assertTrue(mappings.get(i).matchByBeanName(context, new Event(types.get(i), invite), "allKinds"));
		}
	}

	@Test
	public void wrapperCallsEveryMappedMethod() throws Exception {
		AnnotatedSipServletRequestMetadata request = new AnnotatedSipServletRequestMetadata();
		request.setHandlerName("handler");
		request.setMethod(Handler.class.getMethod("onRequest", SipServletRequest.class, EventType.class, Config.class));
		AnnotatedDispatcherMetadata any = new AnnotatedDispatcherMetadata();
		any.setHandlerName("handler");
		any.setMethod(Handler.class.getMethod("onAny", Object.class, Missing.class));
		// handle runs every added mapping in order and returns the result of the last one: after
		// any is added, onRequest still runs, yet the answer is "any:null".
		AnnotatedSipHandlerWrapper wrapper = new AnnotatedSipHandlerWrapper(context);

		wrapper.addMappingMetadata(request);
		assertEquals("SIP_SERVLET_REQUEST:INVITE", wrapper.handle(invite, EventType.SIP_SERVLET_REQUEST));
		wrapper.addMappingMetadata(any);
		assertEquals("any:null", wrapper.handle(invite, EventType.SIP_SERVLET_REQUEST));
		assertEquals(Arrays.asList("onRequest", "onRequest"), config.calls);

		// A timer event reaches the broken method; its IllegalStateException must come out with
		// its own message, not wrapped.
		AnnotatedServletTimerMetadata broken = new AnnotatedServletTimerMetadata();
		broken.setHandlerName("handler");
		broken.setMethod(Handler.class.getMethod("broken"));
		wrapper.addMappingMetadata(broken);
		try {
			wrapper.handle(invite, EventType.SERVLET_TIMER);
			fail();
		} catch (IllegalStateException expected) {
			assertEquals("broken", expected.getMessage());
		}
	}
}
