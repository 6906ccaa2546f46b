/*
 * Stand-in for the SIP servlet container. The container is the host that runs the library's
 * callers and is not rebuilt here: this class only plays the plain part of it that the library,
 * its tests and the example call, so that the project's code can run outside a server.
 */
package org.fenretor.ssf.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipApplicationSessionBindingEvent;
import javax.servlet.sip.SipApplicationSessionBindingListener;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.SipSessionBindingEvent;
import javax.servlet.sip.SipSessionBindingListener;

/**
 * Stand-in for the SIP servlet container.
 * <p>
 * Application sessions, SIP sessions, requests and responses are {@link Proxy} objects: the
 * members that the project calls answer from what was created and set here, any other member
 * throws {@link UnsupportedOperationException}. Nothing goes on the network: a sent message is
 * committed and recorded, in order, in {@link #getSentMessages()}.
 */
public class SipContainerStub {

	/** Session lifetime of a new application session, the container default of three minutes. */
	private static final long SESSION_LIFETIME = 3 * 60 * 1000L;

	private final AtomicLong ids = new AtomicLong();
	private final List<SipServletMessage> sent = new ArrayList<SipServletMessage>();
	private final SipFactory factory = proxy(SipFactory.class, new FactoryHandler());

	/**
	 * @return the factory the container hands to an application.
	 */
	public SipFactory getSipFactory() {
		return factory;
	}

	/**
	 * @return the messages sent so far, in the order they were sent.
	 */
	public List<SipServletMessage> getSentMessages() {
		return sent;
	}

	/**
	 * @return true if the message was sent with sendReliably.
	 */
	public boolean isSentReliably(SipServletMessage msg) {
		return ((MessageHandler) Proxy.getInvocationHandler(msg)).reliable;
	}

	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
	}

	private static Object unsupported(Method method) {
		throw new UnsupportedOperationException("Not in the container stand-in: " + method);
	}

	private class FactoryHandler implements InvocationHandler {

		public Object invoke(Object proxy, Method method, Object[] args) {
			String name = method.getName();
			if ("createApplicationSession".equals(name)) {
				return new AppSessionHandler().self;
			}
			// createRequest(appSession, method, from, to): a new SIP session in the application
			// session, and the request in it.
			if ("createRequest".equals(name) && args.length == 4 && args[2] instanceof String) {
				AppSessionHandler appSession = (AppSessionHandler) Proxy.getInvocationHandler(args[0]);
				appSession.check();
				return new SessionHandler(appSession).createRequest((String) args[1]);
			}
			if ("toString".equals(name)) {
				return "SipFactory stand-in";
			}
			return unsupported(method);
		}
	}

	/**
	 * What all stand-in objects share: an id, attributes, and the Object members.
	 */
	private abstract class Handler implements InvocationHandler {

		final String id = String.valueOf(ids.incrementAndGet());
		final long creationTime = System.currentTimeMillis();
		final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		boolean valid = true;
		Object self;

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			if ("toString".equals(name)) {
				return describe();
			} else if ("hashCode".equals(name)) {
				return System.identityHashCode(proxy);
			} else if ("equals".equals(name)) {
				return proxy == args[0];
			} else if ("isValid".equals(name)) {
				return valid;
			}
			check();
			if ("getId".equals(name)) {
				return id;
			} else if ("getCreationTime".equals(name)) {
				return creationTime;
			} else if ("getAttribute".equals(name)) {
				return attributes.get(args[0]);
			} else if ("getAttributeNames".equals(name)) {
				List<String> names = new ArrayList<String>(attributes.keySet());
				return method.getReturnType() == Iterator.class ? names.iterator() : Collections.enumeration(names);
			} else if ("setAttribute".equals(name)) {
				Object old = attributes.put((String) args[0], args[1]);
				bound((String) args[0], args[1]);
				if (old != null && old != args[1]) {
					unbound((String) args[0], old);
				}
				return null;
			} else if ("removeAttribute".equals(name)) {
				Object old = attributes.remove(args[0]);
				if (old != null) {
					unbound((String) args[0], old);
				}
				return null;
			} else if ("invalidate".equals(name)) {
				invalidate();
				return null;
			}
			return call(method, args);
		}

		void check() {
			if (!valid) {
				throw new IllegalStateException("Invalidated: " + describe());
			}
		}

		/**
		 * Unbinds every attribute, then refuses every later call.
		 */
		void invalidate() {
			for (String name : new ArrayList<String>(attributes.keySet())) {
				unbound(name, attributes.remove(name));
			}
			valid = false;
		}

		void bound(String name, Object value) {
		}

		void unbound(String name, Object value) {
		}

		abstract String describe();

		abstract Object call(Method method, Object[] args) throws Exception;
	}

	private class AppSessionHandler extends Handler {

		final List<SessionHandler> sessions = new ArrayList<SessionHandler>();

		AppSessionHandler() {
			self = proxy(SipApplicationSession.class, this);
		}

		@Override
		Object call(Method method, Object[] args) {
			String name = method.getName();
			if ("getExpirationTime".equals(name)) {
				return creationTime + SESSION_LIFETIME;
			} else if ("getSessions".equals(name)) {
				List<Object> list = new ArrayList<Object>();
				if (args == null || "SIP".equals(args[0])) {
					for (SessionHandler session : sessions) {
						list.add(session.self);
					}
				}
				return list.iterator();
			} else if ("getSipSession".equals(name)) {
				for (SessionHandler session : sessions) {
					if (session.id.equals(args[0])) {
						return session.self;
					}
				}
				return null;
			}
			return unsupported(method);
		}

		@Override
		void invalidate() {
			for (SessionHandler session : sessions) {
				if (session.valid) {
					session.invalidate();
				}
			}
			super.invalidate();
		}

		@Override
		void bound(String name, Object value) {
			if (value instanceof SipApplicationSessionBindingListener) {
				((SipApplicationSessionBindingListener) value).valueBound(
						new SipApplicationSessionBindingEvent((SipApplicationSession) self, name));
			}
		}

		@Override
		void unbound(String name, Object value) {
			if (value instanceof SipApplicationSessionBindingListener) {
				((SipApplicationSessionBindingListener) value).valueUnbound(
						new SipApplicationSessionBindingEvent((SipApplicationSession) self, name));
			}
		}

		@Override
		String describe() {
			return "SipApplicationSession[" + id + "]";
		}
	}

	private class SessionHandler extends Handler {

		final AppSessionHandler appSession;

		SessionHandler(AppSessionHandler appSession) {
			this.appSession = appSession;
			appSession.sessions.add(this);
			self = proxy(SipSession.class, this);
		}

		Object createRequest(String method) {
			return new MessageHandler(this, method, null, 0).self;
		}

		@Override
		Object call(Method method, Object[] args) {
			String name = method.getName();
			if ("getApplicationSession".equals(name)) {
				return appSession.self;
			} else if ("createRequest".equals(name)) {
				return createRequest((String) args[0]);
			}
			return unsupported(method);
		}

		@Override
		void bound(String name, Object value) {
			if (value instanceof SipSessionBindingListener) {
				((SipSessionBindingListener) value).valueBound(new SipSessionBindingEvent((SipSession) self, name));
			}
		}

		@Override
		void unbound(String name, Object value) {
			if (value instanceof SipSessionBindingListener) {
				((SipSessionBindingListener) value).valueUnbound(new SipSessionBindingEvent((SipSession) self, name));
			}
		}

		@Override
		String describe() {
			return "SipSession[" + id + "]";
		}
	}

	/**
	 * A request (no request of its own) or a response to one.
	 */
	private class MessageHandler extends Handler {

		final SessionHandler session;
		final String method;
		final MessageHandler request;
		final int status;
		boolean committed;
		boolean reliable;

		MessageHandler(SessionHandler session, String method, MessageHandler request, int status) {
			this.session = session;
			this.method = method;
			this.request = request;
			this.status = status;
			self = request == null ? proxy(SipServletRequest.class, this) : proxy(SipServletResponse.class, this);
		}

		@Override
		Object call(Method m, Object[] args) throws Exception {
			String name = m.getName();
			if ("getMethod".equals(name)) {
				return method;
			} else if ("getSession".equals(name)) {
				return session.self;
			} else if ("getApplicationSession".equals(name)) {
				return session.appSession.self;
			} else if ("isCommitted".equals(name)) {
				return committed;
			} else if ("send".equals(name) || "sendReliably".equals(name)) {
				if (committed) {
					throw new IllegalStateException("Already committed: " + describe());
				}
				committed = true;
				reliable = "sendReliably".equals(name);
				sent.add((SipServletMessage) self);
				return null;
			} else if ("createResponse".equals(name) && request == null && args.length == 1) {
				return new MessageHandler(session, method, this, (Integer) args[0]).self;
			} else if ("getStatus".equals(name) && request != null) {
				return status;
			} else if ("getRequest".equals(name) && request != null) {
				return request.self;
			}
			return unsupported(m);
		}

		@Override
		String describe() {
			return request == null ? method + " request[" + id + "]" : status + " response to " + method + "[" + id + "]";
		}
	}
}
