package com.alsazo.shared2.hibernate;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of (property, direction) pairs. Names are plain property paths, so they can be
 * appended to HQL safely; anything else is refused.
 */
public class OrderSpec implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public enum OrderType {
		Ascending,
		Descending
	}
	
	private final List<Map.Entry<String, OrderType>> orders = new ArrayList<Map.Entry<String, OrderType>>();
	
	private OrderSpec() {}
	
	public static OrderSpec create(String name, OrderType type) {
		return new OrderSpec().add(name, type);
	}
	
	public OrderSpec add(String name, OrderType type) {
		if (name == null || !name.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")) {
			throw new IllegalArgumentException("Invalid order name: " + name);
		}
		orders.add(new AbstractMap.SimpleImmutableEntry<String, OrderType>(name, type != null ? type : OrderType.Ascending));
		return this;
	}
	
	public List<Map.Entry<String, OrderType>> getOrders() {
		return orders;
	}
	
}
