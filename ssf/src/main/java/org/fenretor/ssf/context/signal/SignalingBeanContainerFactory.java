package org.fenretor.ssf.context.signal;

/**
 * Creates the containers that hold session scoped beans.
 */
public class SignalingBeanContainerFactory {

	/**
	 * Create a container holding the value.
	 * @param name bean name.
	 * @param value bean to hold.
	 * @return the container.
	 */
	public SignalingBeanContainer createContainer(String name, Object value) {
		SignalingBeanContainer container = new SignalingBeanContainer();
		container.setBean(value);
		return container;
	}
}
