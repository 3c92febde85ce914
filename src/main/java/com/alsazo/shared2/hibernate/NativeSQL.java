package com.alsazo.shared2.hibernate;

import org.hibernate.type.Type;

/**
 * SQL text with its positional ("?") parameter values and their Hibernate types, in order.
 */
public class NativeSQL {

	private final String sql;
	private final Object[] values;
	private final Type[] types;
	
	public NativeSQL(String sql, Object[] values, Type[] types) {
		this.sql = sql;
		this.values = values;
		this.types = types;
	}
	
	public String getSql() {
		return sql;
	}
	
	public Object[] getValues() {
		return values;
	}
	
	public Type[] getTypes() {
		return types;
	}
	
}
