/*
 * Runs the flow components against a LocalSipFlowContext built over a Spring context and an INVITE
 * from the container stub. The components are PojoAction, AnnotatedPojoAction, PojoEvaluate,
 * AnnotatedPojoEvaluate, PatternEvaluate and AbstractFlowRouter. JUnit creates a new instance for
 * each test, so every test gets a fresh context holding a "counter" bean. setUp also gives each
 * test a fresh INVITE whose session is named "caller" through a SignalingStateHolder on its
 * application session. The evaluate and action helpers add name and value properties the way a
 * flow file would, and each test checks the transition, match or cause that results.
 */
package org.fenretor.ssf.flow.engine.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;

import org.fenretor.ssf.context.signal.SignalingStateHolder;
import org.fenretor.ssf.flow.annotation.Action;
import org.fenretor.ssf.flow.annotation.Evaluate;
import org.fenretor.ssf.flow.definition.FlowDefinition;
import org.fenretor.ssf.flow.definition.StateDefinition;
import org.fenretor.ssf.flow.engine.ActionResult;
import org.fenretor.ssf.flow.engine.EvaluateResult;
import org.fenretor.ssf.flow.engine.UnknowTransitionException;
import org.fenretor.ssf.flow.event.SipFlowEvent;
import org.fenretor.ssf.flow.pattern.Operator;
import org.fenretor.ssf.flow.servlet.LocalSipFlowContext;
import org.fenretor.ssf.stubs.SipContainerStub;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.StaticApplicationContext;

public class FlowComponentsTest {

	/**
	 * increment returns the new count, so the first call on a fresh bean gives 1.
	 * pojoActionCallsConfiguredMethod checks this value, and Worker relies on it.
	 */
	public static class Counter {
		public int count;

		public Integer increment() {
			return ++count;
		}
	}

	public static class Caller {
		/**
		 * AnnotationUtil fills each parameter by type from the context: the INVITE as target
		 * event, its SipSession, and the ApplicationContext. The expected result is therefore
		 * "INVITE:true:true".
		 */
		public String call(SipServletRequest request, SipSession session, ApplicationContext context) {
			return request.getMethod() + ":" + (session == request.getSession()) + ":" + (context != null);
		}
	}

	public static class Worker {
		@Resource
		private SipSession session;
		@Resource
		private Counter counter;
		@Resource(name = "counter")
		private Counter named;

		/**
		 * No SipServletResponse can be found for an INVITE event. With skip set, AnnotationUtil
		 * returns METHOD_CALL_INTERRUPTED instead of throwing, and the test expects work's result
		 * to be the one that counts.
		 */
		@Action(skip = true)
		public String answer(SipServletResponse response) {
			return "response";
		}

		@Action
		public String work(SipServletRequest request) {
			// "worked" requires the message's session, the same Counter bean in both fields, and a
			// first increment giving 1; any difference gives "wrong".
			return session == request.getSession() && named == counter && counter.increment() == 1 ? "worked" : "wrong";
		}
	}

	public static class Failing {
		/**
		 * nullable passes null for the response the context cannot fill, so the thrown message is
		 * "failed with null".
		 */
		@Action(nullable = true)
		public void fail(SipServletResponse none) {
			throw new IllegalStateException("failed with " + none);
		}
	}

	public static class Answer {
		public Object answer;

		public Answer() {
		}

		public Answer(Object answer) {
			this.answer = answer;
		}

		public Object evaluate(SipServletRequest request) {
			return answer;
		}

		@Evaluate
		public boolean isInvite(SipServletRequest request) {
			return "INVITE".equals(request.getMethod());
		}
	}

	private final StaticApplicationContext context = new StaticApplicationContext();
	private SipServletRequest invite;

	@Before
	public void setUp() throws Exception {
		SipContainerStub container = new SipContainerStub();
		invite = container.getSipFactory().createRequest(
				container.getSipFactory().createApplicationSession(), "INVITE", "sip:a@example.com", "sip:b@example.com");
		// SipFlowUtil.getSessionName scans every attribute value of the application session for a
		// SignalingStateHolder, so this holder's name "caller" is found under this key.
		SignalingStateHolder holder = new SignalingStateHolder();
		holder.setSignalingName(invite, "caller");
		invite.getApplicationSession().setAttribute(SignalingStateHolder.STATE_HOLDER + "_flow", holder);
		context.getBeanFactory().registerSingleton("counter", new Counter());
	}

	private LocalSipFlowContext flowContext(String eventId) {
		return new LocalSipFlowContext(context, new SipFlowEvent(eventId, invite));
	}

	/**
	 * Properties alternate name and value. An odd count makes properties[i + 1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static <T extends org.fenretor.ssf.flow.engine.Evaluate> T evaluate(T component, String... properties) {
		for (int i = 0; i < properties.length; i += 2) {
			component.addProperty(properties[i], properties[i + 1]);
		}
		return component;
	}

	/**
	 * This duplicates evaluate() because the engine's Action and Evaluate share no common base
	 * type with addProperty.
	 */
	private static <T extends org.fenretor.ssf.flow.engine.Action> T action(T component, String... properties) {
		for (int i = 0; i < properties.length; i += 2) {
			component.addProperty(properties[i], properties[i + 1]);
		}
		return component;
	}

	@Test
	public void pojoActionCallsConfiguredMethod() {
		// Without a "success" property, the test expects the method's return value to become the
		// transition.
		ActionResult result = action(new PojoAction(), "objectClass", Caller.class.getName(), "method", "call")
				.execute(flowContext("INVITE"));
		assertTrue(result.isSuccess());
		assertEquals("INVITE:true:true", result.getTransition());

		// "success" sets the transition, while the value keeps what increment returned, 1 for the
		// fresh bean.
		result = action(new PojoAction(), "objectRef", "counter", "method", "increment", "success", "done")
				.execute(flowContext("INVITE"));
		assertEquals("done", result.getTransition());
		assertEquals(1, result.getValue());

		// A method name that does not exist gives an error result: the transition comes from
		// "error", and the cause is an IllegalArgumentException.
		result = action(new PojoAction(), "objectRef", "counter", "method", "missing", "error", "failed")
				.execute(flowContext("INVITE"));
		assertFalse(result.isSuccess());
		assertEquals("failed", result.getTransition());
		assertTrue(result.getCause() instanceof IllegalArgumentException);
	}

	@Test
	public void annotatedPojoActionFromObjectClass() {
		ActionResult result = action(new AnnotatedPojoAction(), "objectClass", Worker.class.getName())
				.execute(flowContext("INVITE"));
		assertTrue(result.toString(), result.isSuccess());
		assertEquals("worked", result.getTransition());
	}

	@Test
	public void annotatedPojoActionErrorTransition() {
		context.getBeanFactory().registerSingleton("failing", new Failing());
		ActionResult result = action(new AnnotatedPojoAction(), "objectRef", "failing", "error", "failed")
				.execute(flowContext("INVITE"));
		assertFalse(result.isSuccess());
		assertEquals("failed", result.getTransition());
		assertEquals("failed with null", result.getCause().getMessage());

		// With neither objectRef nor objectClass set, the "error" transition is still expected.
		result = action(new AnnotatedPojoAction(), "error", "failed").execute(flowContext("INVITE"));
		assertEquals("failed", result.getTransition());
	}

	@Test
	public void pojoEvaluateResults() {
		context.getBeanFactory().registerSingleton("yes", new Answer(true));
		context.getBeanFactory().registerSingleton("no", new Answer(false));
		context.getBeanFactory().registerSingleton("other", new Answer("other"));
		// Boolean true selects the onMatch transition and false gives no match. A returned name
		// missing from "busy, free" fails with UnknowTransitionException as the cause.
		assertEquals("accept", evaluate(new PojoEvaluate(), "onMatch", "accept", "objectRef", "yes")
				.evaluate(flowContext("INVITE")).getTransition());
		assertFalse(evaluate(new PojoEvaluate(), "objectRef", "no").evaluate(flowContext("INVITE")).isMatched());
		EvaluateResult result = evaluate(new PojoEvaluate(), "transitions", "busy, free", "objectRef", "other")
				.evaluate(flowContext("INVITE"));
		assertFalse(result.isMatched());
		assertTrue(result.getCause() instanceof UnknowTransitionException);

		PojoEvaluate nested = evaluate(new PojoEvaluate(), "transitions", "busy", "objectRef", "other");
		// When nested in an evaluate state with the id "other", the returned "other" is expected
		// as the transition, although "transitions" lists only "busy".
		nested.setParentEvaluateStateId("other");
		assertEquals("other", nested.evaluate(flowContext("INVITE")).getTransition());
	}

	@Test
	public void pojoEvaluateUsesSingleBeanOfClassAndFilters() {
		context.getBeanFactory().registerSingleton("busy", new Answer("busy"));
		String type = Answer.class.getName();
		// The only Answer bean returns "busy". This shows that a space-separated transitions list
		// is accepted too. session-name "caller" matches setUp's name and targetEvent "INVITE"
		// matches the event id, so isSession is true.
		EvaluateResult result = evaluate(new PojoEvaluate(), "objectClass", type, "transitions", "busy free",
				"session-name", "caller", "targetEvent", "INVITE").evaluate(flowContext("INVITE"));
		assertTrue(result.isMatched());
		assertTrue(result.isSession());
		assertEquals("busy", result.getTransition());

		// A targetEvent of "BYE" differs from the event id "INVITE", so the evaluate must not
		// match.
		assertFalse(evaluate(new PojoEvaluate(), "objectClass", type, "transitions", "busy", "targetEvent", "BYE")
				.evaluate(flowContext("INVITE")).isMatched());
		assertFalse(evaluate(new PojoEvaluate(), "objectClass", type, "transitions", "busy", "session-name", "callee")
				.evaluate(flowContext("INVITE")).isMatched());
	}

	@Test
	public void annotatedPojoEvaluateAndSessionName() {
		context.getBeanFactory().registerSingleton("answer", new Answer());
		// "Caller" matches the stored "caller" because SipFlowUtil.isMatch compares trimmed names
		// ignoring case.
		EvaluateResult result = evaluate(new AnnotatedPojoEvaluate(), "objectRef", "answer", "onMatch", "invite",
				"session-name", "Caller").evaluate(flowContext("INVITE"));
		assertTrue(result.isMatched());
		assertEquals("invite", result.getTransition());
		assertFalse(evaluate(new AnnotatedPojoEvaluate(), "objectRef", "answer", "session-name", "callee")
				.evaluate(flowContext("INVITE")).isMatched());
	}

	@Test
	public void patternEvaluate() {
		PatternEvaluate pattern = evaluate(new PatternEvaluate(), "onMatch", "invite");
		// The operator alone decides here, since no session-name is set yet.
		pattern.setOperator(new Operator() {
			public boolean match(Object event) {
				return "INVITE".equals(((SipServletRequest) event).getMethod());
			}
		});
		assertEquals("invite", pattern.evaluate(flowContext("INVITE")).getTransition());
		// The properties map is a LinkedHashMap, so each addProperty replaces the previous
		// session-name rather than adding a second one.
		pattern.addProperty("session-name", "callee");
		assertFalse(pattern.evaluate(flowContext("INVITE")).isMatched());
		pattern.addProperty("session-name", "caller");
		assertTrue(pattern.evaluate(flowContext("INVITE")).isMatched());

		pattern.setOperator(new Operator() {
			public boolean match(Object event) {
				return false;
			}
		});
		assertFalse(pattern.evaluate(flowContext("INVITE")).isMatched());
	}

	@Test
	public void flowRouter() {
		final List<String> deployed = new ArrayList<String>();
		// The subclass calls super before updating its own list, and routes only deployed ids. For
		// example, "INVITE" maps to "invite-flow" while deployed and to null after undeploy.
		AbstractFlowRouter router = new AbstractFlowRouter() {
			@Override
			public String getTargetFlowId(SipFlowEvent event) {
				return deployed.contains(event.getId()) ? event.getId().toLowerCase() + "-flow" : null;
			}

			@Override
			public void flowDeployed(FlowDefinition definition) {
				super.flowDeployed(definition);
				deployed.add(definition.getId());
			}

			@Override
			public void flowUndeployed(FlowDefinition definition) {
				super.flowUndeployed(definition);
				deployed.remove(definition.getId());
			}
		};
		FlowDefinition flow = new FlowDefinition("INVITE", new StateDefinition("start"));
		router.flowDeployed(flow);
		assertEquals("invite-flow", router.getTargetFlowId(new SipFlowEvent("INVITE", invite)));
		router.flowUndeployed(flow);
		assertEquals(null, router.getTargetFlowId(new SipFlowEvent("INVITE", invite)));
	}
}
