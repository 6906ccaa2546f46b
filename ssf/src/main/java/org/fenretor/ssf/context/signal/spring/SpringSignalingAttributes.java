/*
 * Stores and reads scoped attributes for a SIP signaling flow. Message-scope values go on the
 * current SipServletMessage and application-session values on the SipApplicationSession.
 * Session-scope values go through a SignalingStateHolder stored as an application-session
 * attribute keyed by the flow id. Subclasses supply the current message and sessions. Session and
 * application-session reads are recorded in two maps so that messageCompleted can run the pending
 * message-scope destruction callbacks and then write the same objects back. Destruction callbacks
 * for the two session scopes are stored as listener attributes that run the callback when unbound.
 */
package org.fenretor.ssf.context.signal.spring;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipApplicationSessionBindingEvent;
import javax.servlet.sip.SipApplicationSessionBindingListener;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.SipSessionBindingEvent;
import javax.servlet.sip.SipSessionBindingListener;

import org.fenretor.ssf.bind.SignalingResult;
import org.fenretor.ssf.bind.support.SimpleSignalingResult;
import org.fenretor.ssf.context.SignalingAttributes;
import org.fenretor.ssf.context.signal.SignalingBeanContainer;
import org.fenretor.ssf.context.signal.SignalingBeanContainerFactory;
import org.fenretor.ssf.context.signal.SignalingStateHolder;
import org.fenretor.ssf.internal.ResourceMessage;
import org.fenretor.ssf.util.AssertUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * {@link SignalingAttributes} implementation that subclasses must override to adapt to
 * a particular environment.
 */
 public abstract class SpringSignalingAttributes implements SignalingAttributes {
    
    //-------------------------------------------------------------------------
    // Classes
    //------------------------------------------------------------------------- 
    private static class DestructionCallbackListener 
    implements Serializable, SipSessionBindingListener, SipApplicationSessionBindingListener{

        private static final long serialVersionUID = 1L;
        /**
         * Shared by both listener interfaces, so the same callback runs whether the wrapper sits
         * in a SipSession or a SipApplicationSession.
         */
        private final Runnable callback;

        public DestructionCallbackListener(Runnable callback) {
            this.callback = callback;
        }

        /**
         * Binding is ignored; only the unbind notifications below trigger the callback.
         */
        public void valueBound(SipApplicationSessionBindingEvent event) {
        }

        public void valueBound(SipSessionBindingEvent event) {
        }

        /**
         * Called by the container when this listener stops being an attribute, for example after
         * removeAttribute with its prefixed name.
         */
        public void valueUnbound(SipApplicationSessionBindingEvent event) {
            callback.run();
        }

        public void valueUnbound(SipSessionBindingEvent event) {
            callback.run();                
        }
    }
    
    //-------------------------------------------------------------------------
    // Instance fields
    //------------------------------------------------------------------------- 
    /** The name of the SipServletMessage reference : {@value} */
    public static final String REFERENCE_SIP_MESSAGE = "sipMessage"; 
    /** The name of the SipServletRequest reference : {@value} */
    public static final String REFERENCE_SIP_REQUEST = "sipRequest";  
    /** The name of the SipServletResponse reference : {@value} */
    public static final String REFERENCE_SIP_RESPONSE = "sipResponse";    
    /** The name of the SipSession reference : {@value} */
    public static final String REFERENCE_SIP_SESSION = "sipSession";
    /** The name of the SipApplicationSession reference : {@value} */
    public static final String REFERENCE_SIP_APPLICATION_SESSION = "sipApplicationSession";
    /** Context name for the DESTRUCTION_CALLBACK attribute : {@value} */   
    private static final String DESTRUCTION_CALLBACK_NAME_PREFIX = 
        SignalingAttributes.class.getName() + ".DESTRUCTION_CALLBACK.";   
    /**
     * Uses the runtime class, so log entries carry the concrete subclass name.
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Only setAttribute with SIP_SESSION scope uses this factory, so it must be set before that
     * call.
     */
    private SignalingBeanContainerFactory signalingBeancontainerFactory;
    /**
     * Message-scope callbacks keyed by attribute name. The LinkedHashMap keeps registration order,
     * so messageCompleted runs them in that order. Registering the same name again replaces the
     * callback but keeps its first position.
     */
    protected final Map<String, Runnable> messageDestructionCallbacks =
        new LinkedHashMap<String, Runnable>();
    /**
     * Attribute name to the bean object last returned by a SIP_SESSION read; the write-back
     * compares against these objects and then clears the map.
     */
    protected final Map<String, Object> updateAccessedSessionAttributes =
        new LinkedHashMap<String, Object>();   
    /**
     * Attribute name to the value last returned by a SIP_APPLICATION_SESSION read, used by
     * updateAccessedAppSessionAttributes for the write-back.
     */
    protected final Map<String, Object> updateAccessedAppSessionAttributes =
        new LinkedHashMap<String, Object>();    
    /**
     * Built lazily by getSignalingResult and reused for the rest of this instance's life.
     */
    private SignalingResult result = null;
    private ApplicationContext ctx = null;
    /**
     * Suffix of the state-holder attribute name, so each flow id gets its own holder within one
     * application session; a null id yields the suffix "_null".
     */
    private String flowId;

    //-------------------------------------------------------------------------
    // Public Methods 
    //------------------------------------------------------------------------- 
    /**
     * {@inheritDoc}
     */      
    public String getApplicationSessionId() {
        // Returns null when no application session is available instead of throwing.
        SipApplicationSession appSession = getSipApplicationSession();
        if (appSession==null) {
            return null;
        }
        return appSession.getId();
    }   
    
    /**
     * {@inheritDoc}
     */    
    public Object getAttribute(String name, ScopeType scope) {

        Object value = null;
        // A scope without a case here, such as SIP_FLOW, leaves value null and only the debug line
        // runs.
        switch(scope) {
            case SIP_MESSAGE:
                
                SipServletMessage msg = getSipServletMessage();            
                // A missing message is only logged and answered with null here, whereas
                // setAttribute throws in the same situation.
                if (msg==null) {
                    logger.warn(ResourceMessage.getMessage(401, name, scope, this) );
                    return null;
                }
                value = msg.getAttribute(name);
            break;
            case SIP_SESSION:
                SipSession session = getSipSession();
                // Looking up the holder may create one and store it in the application session as
                // a side effect.
                SignalingStateHolder holder = getSignalingStateHolder();

                if (holder==null) {
                    logger.warn(ResourceMessage.getMessage(401, name, scope, this) );
                    return null;
                }

                SignalingBeanContainer container = holder.getBean(name, session);
                if (container!=null) {
                    // Recorded only when a container exists, so a later write-back can detect
                    // whether the container was given a different object in the meantime.
                    updateAccessedSessionAttributes.put(name, container.getBean()); // to copy back on updateAccessedAttributes
                    value = container.getBean();
                }
                
            break;             
            case SIP_APPLICATION_SESSION:
                
                SipApplicationSession appSession = getSipApplicationSession();            
                if (appSession==null) {
                    logger.warn(ResourceMessage.getMessage(401, name, scope, this) );
                    return null;
                }
                
                value = appSession.getAttribute(name);
                // Null results are not recorded, so absent attributes are never written back.
                if (value!=null) {
                    updateAccessedAppSessionAttributes.put(name, value); // to copy back on updateAccessedAttributes
                }

            break;
        }

        // The guard avoids formatting the resource message when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug(ResourceMessage.getMessage(9401, name, scope, value) );
        }
        
        return value;        
    }  
    
    /**
     * {@inheritDoc}
     */    
    public abstract Object getOriginalEvent();

    /**
     * {@inheritDoc}
     */  
    public String getSessionId() {
        SipSession session = getSipSession();
        if (session==null) {
            return null;
        }
        return session.getId();
    }

    /**
     * {@inheritDoc}
     */    
    public String getSignalingName(Object obj) {
        // Returns null when there is no application session or the holder lookup failed on an
        // invalid session.
        SignalingStateHolder holder = getSignalingStateHolder();
        if (holder!=null) {
            return holder.getSignalingName(obj);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getSignalingState(Object obj) {
        
        SignalingStateHolder holder = getSignalingStateHolder();
        if (holder!=null) {
            return holder.getStateName(obj);
        }
        return null;
    }
    
    /**
     * {@inheritDoc}
     */  
    public SipSession getSipSession(String name) {
        // Resolves a named SipSession through the holder of the current application session.
        SignalingStateHolder holder = getSignalingStateHolder();
        if (holder!=null) {
            return holder.getSipSession(getSipApplicationSession(), name);
        }
        return null;
    }     
    
    /**
     * {@inheritDoc}
     */  
    public void messageCompleted() {

        // execute destruction callback
        executeMessageDestructionCallback();
        
        // copy back accessed attributes
        updateAccessedAttributes();    
    }     
        
    /**
     * {@inheritDoc}
     */  
    public void registerDestructionCallback(String name, Runnable callback, ScopeType scope) {
        // Routes the callback to the store for its scope: message callbacks go to an in-memory
        // map, session ones become listener attributes.
        switch (scope) {
            
            case SIP_MESSAGE:
                registerMessageDestructionCallback(name, callback);
            break;
            case SIP_SESSION:
                registerSessionDestructionCallback(name, callback);
                break;            
            case SIP_APPLICATION_SESSION:
                registerApplicationSessionDestructionCallback(name, callback);
                break;                           
            // SIP_FLOW is accepted but no callback is stored, so nothing will run for it.
            case SIP_FLOW:
                break;
                
            // Any scope not listed fails fast with IllegalStateException.
            default:
                throw new IllegalStateException("Cannot register destruction callback."
                        + "[unknown scope:" + scope + ",name:" + name + "]");  
        }
    }
    
    /**
     * {@inheritDoc}
     */  
    public void removeAttribute(String name, ScopeType scope) {
        switch(scope) {
            case SIP_MESSAGE:
                SipServletMessage msg = getSipServletMessage();
                if (msg==null) {
                    logger.warn(ResourceMessage.getMessage(402, name, scope, this) );
                    return;
                }
                msg.removeAttribute(name);
                // Also drops the pending callback, so messageCompleted will not run it for an
                // attribute that no longer exists.
                messageDestructionCallbacks.remove(name);                   
            break;
                
            case SIP_SESSION:
                SipSession session = getSipSession();
                // Session scope throws when no session is present, while the message and
                // application-session cases only log and return.
                if (session==null) {
                    throw new IllegalStateException(ResourceMessage.getMessage(402, name, scope, this));
                }
                SignalingStateHolder holder = getSignalingStateHolder();
                // Forgets the recorded read so the write-back cannot restore the removed bean.
                updateAccessedSessionAttributes.remove(name);
                holder.removeBean(name, session);
                // Removing the prefixed listener attribute makes the container call valueUnbound,
                // which runs the registered destruction callback.
                session.removeAttribute(DESTRUCTION_CALLBACK_NAME_PREFIX + name);  
            break;
            case SIP_APPLICATION_SESSION:
                SipApplicationSession appSession = getSipApplicationSession();            
                if (appSession==null) {
                    logger.warn(ResourceMessage.getMessage(402, name, scope, this) );
                    return;
                }
                updateAccessedAppSessionAttributes.remove(name);
                appSession.removeAttribute(name);
                // As above, removing the listener attribute runs the application-session
                // destruction callback.
                appSession.removeAttribute(DESTRUCTION_CALLBACK_NAME_PREFIX + name);                
            break;              
            
            default:
                throw new IllegalArgumentException("Unknown scope:" + scope);
        }
        if (logger.isTraceEnabled()) {
            logger.trace(ResourceMessage.getMessage(9402, name, scope) );
        }        
    }

    /**
     * {@inheritDoc}
     */  
    public void setAttribute(String name, Object value, ScopeType scope) {
        switch(scope) {
            case SIP_MESSAGE:
                SipServletMessage msg = getSipServletMessage();
                if (msg==null) {
                    // Unlike getAttribute, a missing message here is an error rather than a
                    // warning.
                    throw new IllegalStateException(ResourceMessage.getMessage(403, name, scope, this) );
                }
                msg.setAttribute(name, value);                
            break;            
            case SIP_SESSION:
                SipSession session = getSipSession();
                if (session==null) {
                    throw new IllegalStateException(ResourceMessage.getMessage(403, name, scope, this));
                }        		
                SignalingStateHolder holder = getSignalingStateHolder();   
                // Drops any recorded read first; otherwise the write-back would see a different
                // object and simply skip it, but clearing keeps the map in step with the new
                // value.
                updateAccessedSessionAttributes.remove(name);
                SignalingBeanContainer container = 
                    signalingBeancontainerFactory.createContainer(name, value);                    
                holder.setBean(name, container, session);              
           break;
            case SIP_APPLICATION_SESSION:
                
                SipApplicationSession appSession = getSipApplicationSession();            
                if (appSession==null) {
                    throw new IllegalStateException(ResourceMessage.getMessage(403, name, scope, this) );
                }
                // Dropping the recorded read keeps the write-back from acting on the value that
                // was read before this set.
                updateAccessedAppSessionAttributes.remove(name);
                appSession.setAttribute(name, value);
                
            break;
 
            default:        
                throw new IllegalArgumentException("Unknown scope:" + scope);
        }
        if (logger.isTraceEnabled()) {
            logger.trace(ResourceMessage.getMessage(9403, name, scope, value) );
        } 
    }
    
    /**
     * {@inheritDoc}
     */  
    public void setSignalingName(Object obj, String name) {
        
        SignalingStateHolder holder = getSignalingStateHolder();
        if (holder!=null) { 
            holder.setSignalingName(obj, name);
        }
    }

    /**
     * {@inheritDoc}
     */  
    public void setStateName(Object obj, String name) {
        
        SignalingStateHolder holder = getSignalingStateHolder();
        if (holder!=null) {
            holder.setStateName(obj, name);
        }
    }
    
    //-------------------------------------------------------------------------
    // Public Methods (setter) 
    //------------------------------------------------------------------------- 
    /**
     * Sets the factory that creates the containers for session scoped beans.
     * @param factory
     */    
    public void setSignalingBeanContainerFactory(SignalingBeanContainerFactory factory) {
        this.signalingBeancontainerFactory = factory;
    }    
    
    /**
     * copy values to the application session, if present.
     */
    public void updateAccessedAppSessionAttributes() {

        // Declared outside the try block so the catch block can tell whether a session was
        // obtained before logging.
        SipApplicationSession appSession = null;
        try {
            appSession = getSipApplicationSession();
            for (Map.Entry<String, Object> entry : updateAccessedAppSessionAttributes.entrySet()) {
                String name = entry.getKey();
                Object newValue = entry.getValue();
                Object oldValue = appSession.getAttribute(name);
                // Identity check: if bean A was read and another call later stored B under the
                // same name, oldValue is B, not A, so B is kept and A is not written over it.
                if (oldValue==newValue) { // copy back only if the attribute still holds the accessed object
                    appSession.setAttribute(name, newValue);
                }
            }
        } catch (IllegalStateException e) {
            // An IllegalStateException from an invalidated session ends the loop; it is logged
            // only if a session reference was obtained.
            if (appSession!=null) {
                logger.warn(ResourceMessage.getMessage(404, appSession), e);
            }
        }            
    }        

    /**
     * copy values to the session and the application session, if present.
     */
    public void updateAccessedAttributes() {
        // Session beans are written back before application-session values.
        updateAccessedSessionAttributes();
        updateAccessedAppSessionAttributes();
    }

    /**
     * copy values to the session, if present.
     */
    public void updateAccessedSessionAttributes() {

        SipSession session = null;
        try {
            session = getSipSession();
            for (Map.Entry<String, Object> entry : updateAccessedSessionAttributes.entrySet()) {
                String name = entry.getKey();
                Object newValue = entry.getValue();
                // Looked up for each entry because the application session can become invalid
                // during the loop; a null holder stops the write-back.
                SignalingStateHolder holder = getSignalingStateHolder();
                if (holder==null) { // the application session is no longer valid
                    break;
                }
                SignalingBeanContainer container = 
                    holder.getBean(name, session);
                Object oldValue = container.getBean();
                // Same identity rule as for the application session: the container is written back
                // only while it still holds the object that was read.
                if (oldValue==newValue) { // copy back only if the container still holds the accessed object
                    container.setBean(newValue);
                    holder.setBean(name, container, session);
                }
            }
        } catch (IllegalStateException e) { // not a live object
            if (session!=null) {
                logger.warn(ResourceMessage.getMessage(404, session), e);
            }
        }
        // Cleared after the loop even when it ended by exception, so recorded reads never carry
        // over into the next message.
        updateAccessedSessionAttributes.clear();   
    }
    
    //-------------------------------------------------------------------------
    // Private Methods
    //------------------------------------------------------------------------- 
    private void executeMessageDestructionCallback() {
  
        // Runs callbacks in registration order and clears them afterwards, so each runs at most
        // once per message. If one throws, the later ones do not run and the map is not cleared.
        for (Runnable callback : messageDestructionCallbacks.values()) {
            callback.run();
        }
        messageDestructionCallbacks.clear();
    }
    
    /**
     * Finds the holder for the current flow id, creating it on first use; returns null when there
     * is no application session or it is no longer usable.
     */
    private SignalingStateHolder getSignalingStateHolder() {
        
        SipApplicationSession appSession = getSipApplicationSession();            
        try {
            if (appSession==null) {
                return null;
            }
            SignalingStateHolder holder = 
                (SignalingStateHolder) appSession.getAttribute(SignalingStateHolder.STATE_HOLDER + "_" + flowId);
            if (holder==null) {
                // First access in an application session creates an empty holder and stores it, so
                // even read paths such as getAttribute can add this attribute.
                holder = new SignalingStateHolder();      
                appSession.setAttribute(SignalingStateHolder.STATE_HOLDER + "_" + flowId, holder);
            }
            return holder;
        } catch (IllegalStateException e) { // not a live object
            logger.error("appSession:" + appSession, e);
            return null;
        }
    }
    
    /**
     * The callback is wrapped in a serializable listener and stored under the prefixed name, so
     * removing that attribute later runs it.
     */
    private void registerApplicationSessionDestructionCallback(String name, Runnable callback) {
        SipApplicationSession appSession = getSipApplicationSession();
        if (appSession==null) {
            logger.warn(ResourceMessage.getMessage(405, "SipApplicationSession", name, callback));
            return;
        }
        appSession.setAttribute(DESTRUCTION_CALLBACK_NAME_PREFIX + name, new DestructionCallbackListener(callback));    
    }
    
    /**
     * A missing message only logs and skips registration; the null checks on name and callback
     * come after that check.
     */
    private void registerMessageDestructionCallback(String name, Runnable callback) {
        SipServletMessage msg = getSipServletMessage();
        if (msg==null) {
            logger.warn(ResourceMessage.getMessage(405, "SipServletMessage", name, callback));
            return;
        }   	    	
    	AssertUtils.notNull(name, "Name must not be null.");
        AssertUtils.notNull(callback, "Callback must not be null.");
        this.messageDestructionCallbacks.put(name, callback);            
    }

    /**
     * Same pattern as the application-session variant, but the listener is stored on the current
     * SipSession.
     */
    private void registerSessionDestructionCallback(String name, Runnable callback) {

        SipSession session = getSipSession();
        if (session==null) {
            logger.warn(ResourceMessage.getMessage(405, "SipSession", name, callback));
            return;
        }
        session.setAttribute(DESTRUCTION_CALLBACK_NAME_PREFIX + name, new DestructionCallbackListener(callback));
    }
    
    /**
     * Created once with the application context current at first call; a later
     * setApplicationContext does not affect an existing result.
     */
    public SignalingResult getSignalingResult() {
        
        if (result==null) {
            result = new SimpleSignalingResult(this, getApplicationContext());
        }
        return result;
    }
    
    public void setApplicationContext(ApplicationContext ctx) {
        this.ctx = ctx;
    }

    public ApplicationContext getApplicationContext() {
        return ctx;
    }
    
    /**
     * Must be set before any session-scope access, because it selects which holder attribute is
     * read or created.
     */
    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    /**
     * Resolves a reference name to the current SIP message, request, response,
     * session or application session.
     */
    public Object resolveReference(String key) {        
        // An unknown key returns null. The request and response keys return the current message
        // only if it has that subtype; otherwise they fall through to null.
        if (REFERENCE_SIP_MESSAGE.equals(key)) {
            return getSipServletMessage();
        } else if (REFERENCE_SIP_REQUEST.equals(key)) {
            SipServletMessage msg = getSipServletMessage();
            if (msg instanceof SipServletRequest) {
                return msg;
            }
        } else if (REFERENCE_SIP_RESPONSE.equals(key)) {
            SipServletMessage msg = getSipServletMessage();
            if (msg instanceof SipServletResponse) {
                return msg;
            }
        } else if (REFERENCE_SIP_SESSION.equals(key)) {
            return getSipSession();
        } else if (REFERENCE_SIP_APPLICATION_SESSION.equals(key)) {
            return getSipApplicationSession();  
        }
        return null;
    }
}
