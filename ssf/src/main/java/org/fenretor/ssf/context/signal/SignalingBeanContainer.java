/*
 * Serializable box around one bean that can be replaced in place; serializing it needs a
 * serializable bean.
 */
package org.fenretor.ssf.context.signal;

import java.io.Serializable;

/**
 * Holds one session scoped bean.
 */
public class SignalingBeanContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object bean;

	public Object getBean() {
		return bean;
	}

	public void setBean(Object bean) {
		this.bean = bean;
	}
}
