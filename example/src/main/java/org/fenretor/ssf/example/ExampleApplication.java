package org.fenretor.ssf.example;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipSession;

import org.fenretor.ssf.annotations.SipValidator;
import org.fenretor.ssf.context.SignalingAttributes.ScopeType;
import org.fenretor.ssf.context.signal.SignalingBeanContainerFactory;
import org.fenretor.ssf.context.signal.spring.SpringSignalingAttributes;
import org.fenretor.ssf.event.Event;
import org.fenretor.ssf.event.EventType;
import org.fenretor.ssf.flow.engine.support.PojoAction;
import org.fenretor.ssf.flow.engine.support.PojoEvaluate;
import org.fenretor.ssf.flow.event.SipFlowEvent;
import org.fenretor.ssf.flow.servlet.LocalSipFlowContext;
import org.fenretor.ssf.servlet.handler.support.AnnotatedSipHandlerWrapper;
import org.fenretor.ssf.servlet.handler.support.AnnotatedSipServletRequestMetadata;
import org.fenretor.ssf.stubs.SipContainerStub;
import org.fenretor.ssf.util.MessageQueue;
import org.fenretor.ssf.util.SipServletMessageFilter;
import org.springframework.context.support.StaticApplicationContext;

/**
 * A SIP application as the library's callers write one, run on the container stand-in: an INVITE
 * is matched to its handler, which keeps a session value, names its session and queues a
 * response; a flow's evaluate and action pick their transitions; the queued response is sent at
 * the end of the message.
 */
public class ExampleApplication {

	/** The caller's adapter of the signaling attributes to the current request. */
	public static class RequestAttributes extends SpringSignalingAttributes {
		private final SipServletRequest request;

		public RequestAttributes(SipServletRequest request) {
			this.request = request;
			setFlowId("call");
			setSignalingBeanContainerFactory(new SignalingBeanContainerFactory());
		}

		public Object getOriginalEvent() {
			return request;
		}

		public SipServletMessage getSipServletMessage() {
			return request;
		}

		public SipSession getSipSession() {
			return request.getSession();
		}

		public SipApplicationSession getSipApplicationSession() {
			return request.getApplicationSession();
		}
	}

	/** The handler bean: its validator takes INVITEs, its handler method answers them. */
	public static class CallHandler {
		@SipValidator(eventType = EventType.SIP_SERVLET_REQUEST)
		public boolean isInvite(RequestAttributes signaling) {
			return "INVITE".equals(((SipServletRequest) signaling.getSipServletMessage()).getMethod());
		}

		public String onInvite(SipServletRequest request, RequestAttributes signaling) {
			signaling.setAttribute("greeting", "hello", ScopeType.SIP_SESSION);
			signaling.setSignalingName(request, "caller");
			MessageQueue.send(request.createResponse(180));
			return "ringing";
		}
	}

	/** The flow's evaluate object. */
	public static class CallScreen {
		public String evaluate(SipServletRequest request) {
			return "INVITE".equals(request.getMethod()) ? "call" : "other";
		}
	}

	/** The flow's action object. */
	public static class Greeter {
		public String execute(SipSession session) {
			return "greet";
		}
	}

	public static void main(String[] args) throws Exception {
		SipContainerStub container = new SipContainerStub();
		StaticApplicationContext application = new StaticApplicationContext();
		application.getBeanFactory().registerSingleton("logFilter", new SipServletMessageFilter() {
			public void filterSend(SipServletMessage msg) {
				System.out.println("filter: " + msg);
			}

			public void filterReceive(SipServletMessage msg) {
			}
		});
		application.getBeanFactory().registerSingleton("callHandler", new CallHandler());
		application.getBeanFactory().registerSingleton("callScreen", new CallScreen());
		application.getBeanFactory().registerSingleton("greeter", new Greeter());
		application.refresh();

		// The container hands an INVITE in a new application session to the application.
		SipFactory factory = container.getSipFactory();
		SipServletRequest invite = factory.createRequest(factory.createApplicationSession(), "INVITE",
				"sip:alice@example.com", "sip:bob@example.com");

		// The dispatcher's part: the adapter for this request, in a context of its own.
		RequestAttributes signaling = new RequestAttributes(invite);
		StaticApplicationContext request = new StaticApplicationContext(application);
		request.getBeanFactory().registerSingleton("signaling", signaling);
		request.refresh();

		AnnotatedSipServletRequestMetadata mapping = new AnnotatedSipServletRequestMetadata();
		mapping.setHandlerName("callHandler");
		mapping.setMethod(CallHandler.class.getMethod("onInvite", SipServletRequest.class, RequestAttributes.class));
		Event event = new Event(EventType.SIP_SERVLET_REQUEST, invite);
		boolean match = mapping.matchByBeanName(request, event, "callHandler");
		System.out.println("match: " + invite + " goes to callHandler: " + match);

		AnnotatedSipHandlerWrapper wrapper = new AnnotatedSipHandlerWrapper(request);
		wrapper.addMappingMetadata(mapping);
		System.out.println("handler: " + wrapper.handle(invite, event.type));

		// A flow runs its evaluate and action, configured as a flow file would.
		LocalSipFlowContext flow = new LocalSipFlowContext(request, new SipFlowEvent("INVITE", invite));
		PojoEvaluate evaluate = new PojoEvaluate();
		evaluate.addProperty("objectRef", "callScreen");
		evaluate.addProperty("transitions", "call, other");
		evaluate.addProperty("session-name", "caller");
		System.out.println("evaluate: " + evaluate.evaluate(flow).getTransition());
		PojoAction action = new PojoAction();
		action.addProperty("objectRef", "greeter");
		System.out.println("action: " + action.execute(flow).getTransition());

		System.out.println("session: " + signaling.getSignalingName(invite) + ", greeting="
				+ signaling.getAttribute("greeting", ScopeType.SIP_SESSION));

		signaling.messageCompleted();
		MessageQueue.flush(request);
		System.out.println("sent: " + container.getSentMessages());
	}
}
